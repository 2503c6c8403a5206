package com.branemex.xgw2000.services.gateway.utils;

import com.branemex.xgw2000.services.gateway.GWLibActivator;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartGridService;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartStartDevice;

import org.mbs.services.cu.ControlUnit;

/**
 * <i><b>Description:</b>Provides static methods to access SmartGrid APIs.<br></i>
 */
public class SmartGridUtils
{

    private SmartGridUtils()
    {
        // nothing to do
    }
    
    /**
     * Returns the smart start value for the given control unit or -1 in case of an empty value, an error
     * or if the control unit is not a member of the smart grid. 
     * @param cu control unit for which the smart start value should be returned
     * @return smart start value
     */
    public static int getSmartStartTime(ControlUnit cu)
    {
        // -1 covers every failure: no service, no devices, no match, or any Throwable from the
        // lookup.
        SmartGridService sgs = GWLibActivator.smartGridService;
        
        // safety check
        if (sgs==null)
        {
            return -1;
        }
        
        try {
            SmartStartDevice[] devices = sgs.getCurrentDevices();
            if (devices==null || devices.length==0)
            {
                return -1;
            }
            
            // A null cu throws inside the try and so also yields -1.
            String type = cu.getType();
            String id = cu.getId();
            for (int i=0; i<devices.length; i++)
            {
                ControlUnit devCu = devices[i].getCu();
                // Both type and id must be equal. The first matching device's value is returned.
                if (devCu.getType().equals(type)&&devCu.getId().equals(id))
                {
                    return devices[i].getCurrentSmartStart();
                }
            }
            
        } catch (Throwable t) {
        }
        
        return -1;
    }
    
    
    /**
     * Returns the smart start value for a control unit of the given type/id.
     * @param type device type
     * @param id device ID
     * @return smart start value
     */
    public static int getSmartStartTime(String type, String id)
    {
        SmartGridService sgs = GWLibActivator.smartGridService;
        
        // safety check
        if (sgs==null)
        {
            return -1;
        }
        
        // Unlike the ControlUnit overload, null arguments are rejected before the device list is
        // read.
        if (type==null || id==null)
        {
            return -1;
        }
        
        try {
            SmartStartDevice[] devices = sgs.getCurrentDevices();
            if (devices==null || devices.length==0)
            {
                return -1;
            }
            
            for (int i=0; i<devices.length; i++)
            {
                ControlUnit devCu = devices[i].getCu();
                if (devCu.getType().equals(type)&&devCu.getId().equals(id))
                {
                    return devices[i].getCurrentSmartStart();
                }
            }
            
        } catch (Throwable t) {
        }
        
        return -1;
    }
}
