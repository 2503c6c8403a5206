/*
 * Creates a WMW2889Model for each device, choosing the 2889 or 3889 type from the software version
 * found in the device's extended identification. Construction and everything else are left to
 * BranemexDeviceDriver.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.wmw2889;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;

import org.mbs.services.device.abstractdriver.AbstractDeviceModel;
import org.mbs.services.ehs.EHSDevice;
import org.osgi.framework.BundleContext;

public class WMW2889Driver extends BranemexDeviceDriver implements WMW2889Constants {

   //---------------------------------------------------------------
   // constructor
   //---------------------------------------------------------------
   
   public WMW2889Driver(BundleContext bc, Class model_class, Class controller_class, String deviceType, String driverId) throws Exception {
      super(bc, model_class, controller_class, deviceType, driverId);
   }

   //---------------------------------------------------------------
   // getModel
   //---------------------------------------------------------------

   protected AbstractDeviceModel getModel(Object device) {
      EHSDevice ehs = (EHSDevice) device;
      org.mbs.services.ehs.ExtendedIdentification extendedID = ehs.getEHSDeviceProperties().getExtendedIdentification();
      // getSoftwareVersion is inherited and reads the version from the extended identification.
      int version = getSoftwareVersion(extendedID);

      // Only versions 1064 and 1150 select TYPE_2889; every other value, including the RC
      // versions, falls to TYPE_3889.
      if(version == SOFTWARE_NOT_RC_1_VERSION || version == SOFTWARE_NOT_RC_2_VERSION)
      {
         // Both branches build the control unit id with the inherited generateControlUnitID from
         // the same device object.
         return new WMW2889Model(this, ehs, WMW2889DriverActivator.TYPE_2889, generateControlUnitID(device));
      }
      else
      {
         return new WMW2889Model(this, ehs, WMW2889DriverActivator.TYPE_3889, generateControlUnitID(device));
	   }      
   }
}
