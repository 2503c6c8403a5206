/*
 * Driver for the OV_H4000 oven type that can tag a device with the BM type instead. Configuration
 * updates store a list of BM software versions. When a model is built for a device, the device's
 * software version is matched against that list to choose the type given to OvenH4000Model.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.ovh4000;

import com.branemex.xgw2000.services.gateway.driver.oven.BranemexOvenDriver;

import java.util.Dictionary;

import org.mbs.services.device.abstractdriver.AbstractDeviceModel;
import org.mbs.services.ehs.EHSDevice;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;

public class OvenH4000DeviceDriver extends BranemexOvenDriver {

    public static final String TYPE = "OV_H4000";
    public static final String TYPE_BM = "OV_H4680_BM";
    
    
    public static final String DRIVER_ID = "com.branemex.xgw2000.impl.gateway.drivers.ovh4000.pid";
    private static final String PROP_BM_SOFTWARE_VERSIONS = "bmSoftwareVersions";
    /**
     * Null until a configuration supplies the list, and reset to null when the configuration is
     * removed or cannot be read as a String array.
     */
    private String[] bmSoftwareVersions = null;

    
    public OvenH4000DeviceDriver(BundleContext bc) throws Exception {
        super(bc, TYPE, DRIVER_ID);
    }

    public void updated(Dictionary props) throws ConfigurationException {
        // The superclass gets the dictionary first, even when it is null, before this class takes
        // its own property.
        super.updated(props);
        if (props == null){
            bmSoftwareVersions = null;
            return;
        }
        try {
            // A value that is not a String array fails the cast and ends up in the catch below.
            bmSoftwareVersions = (String[]) props.get(PROP_BM_SOFTWARE_VERSIONS);
        }catch (Exception e){
            bmSoftwareVersions = null;
            if (log != null)
                log.logError(getDriverID(), 2, "Unable to get software versions for Oven BM devices from CM", e);
        }
    }

    protected AbstractDeviceModel getModel(Object device){
        EHSDevice ehs = (EHSDevice) device;
        return new OvenH4000Model(this, ehs, isOvenBM(ehs) ? TYPE_BM: TYPE, generateControlUnitID(device));
    }
    
    private boolean isOvenBM(EHSDevice ehs ){
        // With no configured versions, every device keeps the plain type.
        if(bmSoftwareVersions == null || bmSoftwareVersions.length == 0)
            return false;
        int version = getSoftwareVersion(ehs.getEHSDeviceProperties().getExtendedIdentification());
        for (int i = 0; i < bmSoftwareVersions.length; i++)
            try{
                if(matchInteger(version, bmSoftwareVersions[i]))
                    return true;
            }catch(NumberFormatException e){
                // An entry that fails to parse is nulled in place, and the loop moves on to the
                // next entry.
                bmSoftwareVersions[i] = null;
            }
        return false;
    }

}
