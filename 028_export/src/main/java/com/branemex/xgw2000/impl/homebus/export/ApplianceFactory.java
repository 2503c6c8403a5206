/*
 * Base factory that registers itself in the HomebusAdmin singleton under every control-unit type
 * name in cuTypes, and builds a DefinitionAppliance for each control unit it is asked about.
 * registerFactory and destroy walk the same vector, so destroy undoes exactly the registrations
 * made, and it must run before cuTypes is cleared.
 */
package com.branemex.xgw2000.impl.homebus.export;

import java.util.Vector;

import org.mbs.services.cu.ControlUnit;
import org.osgi.framework.BundleContext;

public class ApplianceFactory {
    protected Vector cuTypes;
    protected BundleContext context;
    protected boolean initted = false;
    protected String[] resourceTypes;

    public ApplianceFactory(BundleContext bc, Vector cuTypes, String[] resourceTypes) {
        this.cuTypes = cuTypes;
        this.resourceTypes = resourceTypes;
        this.context = bc;
    }

    protected void registerFactory() {
        HomebusAdmin hbadmin = HomebusAdmin.getInstance();
        int size = this.cuTypes.size();
        for (int i = 0; i < size; ++i) {
            String type = (String)this.cuTypes.elementAt(i);
            hbadmin.addAppliancesFactory(type, this);
        }
    }

    protected void init() {
        this.initted = true;
    }

    public void destroy() {
        // If the admin singleton is already gone, unregistering is skipped, but cuTypes and
        // context are still cleared.
        HomebusAdmin hbadmin = HomebusAdmin.getInstance();
        if (hbadmin != null) {
            int size = this.cuTypes.size();
            for (int i = 0; i < size; ++i) {
                String type = (String)this.cuTypes.elementAt(i);
                hbadmin.removeAppliancesFactory(type, this);
            }
        }
        this.cuTypes = null;
        this.context = null;
    }

    /**
     * Any failure in construction or init is printed and turned into a null return, so callers
     * must handle null.
     */
    public HomebusAppliance createDevice(ControlUnit controlUnit) {
        HomebusAppliance homebusAppliance = null;
        try {
            homebusAppliance = new DefinitionAppliance();
            homebusAppliance.init(controlUnit, this.context, this.resourceTypes);
        }
        catch (Throwable t) {
            t.printStackTrace();
            homebusAppliance = null;
        }
        return homebusAppliance;
    }
}
