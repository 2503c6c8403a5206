/*
 * Describes the RWE configuration page to the gateway web application: a title looked up through
 * SmartGridActivator.getResource, plus fixed alias, help path and ID strings.
 */
package com.branemex.xgw2000.rwe.impl.gateway.smartgrid;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;

public class RWEApplicationSubpage implements ApplicationSubpage {


    public String getPageName() {
        // While no ResourceProvider is tracked, this returns the key "rwe.config" unchanged.
        return SmartGridActivator.getResource("rwe.config");
    }

    public String getPageAlias() {
        return "rwe.html";
    }

    public String getHelpResource() {
        return "help/sg/sg_automatic";
    }

    public String getID() {
        return "smart.grid.rwe";
    }
}
