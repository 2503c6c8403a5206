package com.branemex.xgw2000.services.gateway.utils;

import com.branemex.xgw2000.services.gateway.GWLibActivator;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Locale;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.ControlUnitAdmin;
import org.osgi.framework.ServiceReference;

public class OvenNamesUtils
{
    /**
     * Slot 0 is set in a per-call copy in getAutomaticProgramName. Slots 1 and 2 are fixed
     * resource types that are always passed to the provider after it.
     */
    static String[] RESOURCES_TYPE = new String[] {"", "OV_H4000", "OV_H5000"};
    static Class controlUnitAdminClass;

    /**
     * Default constructor
     */
    private OvenNamesUtils()
    {
    }

    /**
     * Returns the name of the automatic program for the given oven type and ID.
     * @param cuType oven type
     * @param cuId oven ID
     * @return name of oven program
     */
    public static final String getAutomaticProgramName(ResourceProvider provider, String cuType, String cuId, String key, String version, Locale locale)
    {
        // OV_H5000 and ST_X5000 types are used as the resource type unchanged. Every other type
        // gets the version appended, e.g. "OV_H4000" with version "1.2" becomes "OV_H4000-1.2". A
        // null cuType throws here.
        String[] resourcesType = (String[]) RESOURCES_TYPE.clone();
        if (cuType.startsWith("OV_H5000") || cuType.startsWith("ST_X5000"))
            resourcesType[0] = cuType;
        else
            resourcesType[0] = cuType + "-" + version;

        return provider.getString(resourcesType, key, locale, null);
    }



    /**
     * Returns the name of own oven program.
     * @param cuType oven type
     * @param cuId oven ID
     * @return name of oven program
     */
    public static final String getOwnProgramName(String cuType, String cuId)
    {
        // look up the control unit admin service
        ControlUnitAdmin cuAdmin = null;
        // The admin class is resolved by name on first use and then cached in
        // controlUnitAdminClass.
        ServiceReference cuRef   = GWLibActivator.bc.getServiceReference((controlUnitAdminClass == null ? (controlUnitAdminClass = loadClass("org.mbs.services.cu.ControlUnitAdmin")) : controlUnitAdminClass).getName());
        
        if (cuRef!=null)
        {
            // The finally block releases the service reference on every path, including the early
            // return of the name.
            try
            {
                cuAdmin = (ControlUnitAdmin)GWLibActivator.bc.getService(cuRef);
                if (cuAdmin!=null)
                {
                    // get control unit by the given cuType and cuId
                    ControlUnit ownProgram = getOwnProgram(cuAdmin, cuType+"_PROGRAM", cuId);
                    if (ownProgram!=null)
                    {
                        // read name variable of the control unit and return it's value
                        return (String) ownProgram.queryStateVariable("name");
                    }
                }
            }
            finally
            {
                GWLibActivator.bc.ungetService(cuRef);
            }
        }

        // Reached when there is no admin service, no service object, or no matching program unit.
        return null;
    }

    /**
     * Finds the first program control unit of the given device.
     * @param cuAdmin control unit admin
     * @param deviceType device type
     * @param deviceId device ID
     * @return control unit found or null
     */
    private static ControlUnit getOwnProgram(ControlUnitAdmin cuAdmin, String deviceType, String deviceId) {
        String[] programIDs = null;
        ControlUnit ret = null;

        try {
                // Any Throwable from the lookup is treated as "no program" and gives null.
                programIDs = cuAdmin.findControlUnits(deviceType, null, null);
        } catch (Throwable exist) {
                return ret;
        }

        if (programIDs != null) {
                for (int i = 0; i < programIDs.length; i++) {
                        // Program IDs are the device ID, a dot and the slot; the first slot found
                        // wins. Device ID "OV_H4000.1" does not match "OV_H4000.12.1".
                        if (programIDs[i].startsWith(deviceId + ".")) {
                                ret = cuAdmin.getControlUnit(deviceType, programIDs[i] );
                                break;
                        }
                }
        }

        return ret;
    }

    /**
     * Loads the class with the given name
     * @param cuAdminClass name of the class to load
     * @return loaded class
     */
    static Class loadClass(String cuAdminClass) {
        try {
            return Class.forName(cuAdminClass);
        } catch (ClassNotFoundException exist) {
            // Rethrowing as an Error lets the lazy cache expression in getOwnProgramName avoid a
            // checked exception.
            throw new NoClassDefFoundError(exist.getMessage());
        }
    }
}
