/*
 * Provides an oven driver that registers under one fixed type and driver ID, and builds a model
 * for each device it handles. The model's type string is chosen per device: the BM variant when
 * the extended identification reports appliance type 13, otherwise the plain type. Devices with no
 * identification data, or data too short to read, get the plain type.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.ovh4680;

import com.branemex.xgw2000.services.gateway.driver.oven.BranemexOvenDriver;
import com.branemex.xgw2000.services.gateway.driver.oven.BranemexOvenModel;

import org.mbs.services.device.abstractdriver.AbstractDeviceModel;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.ExtendedIdentification;
import org.osgi.framework.BundleContext;

public class OvenH4680DeviceDriver extends BranemexOvenDriver {
    
    public static final String TYPE = "OV_H4680";
    public static final String TYPE_BM = "OV_H4680_BM";
    public static final String DRIVER_ID = "com.branemex.xgw2000.impl.gateway.drivers.ovh4680.pid";
    private static final int BM_OVEN_APPLIANCE_TYPE = 13;
    
    public OvenH4680DeviceDriver(BundleContext bc) throws Exception {
        // The driver always registers under the plain type; only the per-device model carries the
        // BM variant.
        super(bc, TYPE, DRIVER_ID);
    }

    @Override
    protected AbstractDeviceModel getModel(Object device) {
        EHSDevice ehs = (EHSDevice) device;
        // The control unit ID comes from the superclass, and only the type string depends on the
        // identification check.
        return new BranemexOvenModel(this, ehs,
                isOvenBM(ehs) ? TYPE_BM : TYPE, generateControlUnitID(device));
    }
    
    /**
     * Reads the appliance type (little-endian, bytes 1 and 2 of extended
     * identification entry 36) and checks it against the BM oven type.
     */
    private boolean isOvenBM(EHSDevice ehs) {
        ExtendedIdentification ident = ehs.getEHSDeviceProperties().getExtendedIdentification();
        if(ident != null) {
            byte[] data = ident.getId((byte) 36);
            // The length must exceed 2 because index 2 is read below; a missing entry leaves the
            // method returning false.
            if(data != null && data.length > 2) {
                // For example, data[1] = 0x0D and data[2] = 0x00 combine to 13, which selects the
                // BM type, while data[2] = 0x01 gives 269.
                int type = (data[1] & 0xff) | ((data[2] & 0xff) << 8);
                return type == BM_OVEN_APPLIANCE_TYPE;
            }
        }
        return false;
    }

}
