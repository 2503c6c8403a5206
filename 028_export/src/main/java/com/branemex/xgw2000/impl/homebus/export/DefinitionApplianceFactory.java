package com.branemex.xgw2000.impl.homebus.export;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import org.mbs.services.cu.ControlUnit;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Creates DefinitionAppliance instances that all share one parsed definition XML from the bundle.
 */
public class DefinitionApplianceFactory extends ApplianceFactory {
	/** Parsed XML with devices' representations */
	private DefinitionXML definition;
	
	/** Device definition XML URL */
	private java.net.URL url;
	
	/** Device definition XML file name */
	private String xmlFileName;	
	
    /**
     * Creates appliance factory.
     * @param bc the bundle context
     * @param cuTypes vector of all supported CU types by this factory 
     * @param bundle the bundle from which this factory provides appliances
     * @param xmlFileName the name of the xml file that provides the appliance 
     * @param resourceTypes the type of localization resource bundles
     */
    public DefinitionApplianceFactory (BundleContext bc, Vector cuTypes, Bundle bundle, String xmlFileName, String[] resourceTypes) {
    	super(bc, cuTypes, resourceTypes);
    	this.xmlFileName = xmlFileName;
    	// A missing resource fails construction at once, not at first device creation.
    	this.url = bundle.getResource(xmlFileName);
    	if (this.url == null) 
    		throw new IllegalArgumentException(new StringBuffer().append("Invalid xml location ").append(xmlFileName).toString());
    	// With lazy initialization, parsing waits until the first createDevice call.
    	if (Settings.LAZY_INIT)
    		return;
    	init();
    	System.out.println(new StringBuffer().append("Initialized (not-lazy) Factory ").append(xmlFileName).toString());
    }

    /**
     * Parses the definition XML. With lazy initialization this is done
     * when the first device of this factory is created.
     */
    protected void init() {
        // An IOException is only logged. The definition then stays unparsed, and super.init() is
        // skipped.
        try {
        	long t1 = System.currentTimeMillis();
            InputStream is = new BufferedInputStream(this.url.openStream(), 10*1024);
            try {
                DefinitionXMLParser xmlParser = DefinitionXMLParser.getInstance();
                this.definition = xmlParser.getDefinitionAppliance(is, super.cuTypes);
            } finally {
                is.close();
            }
            super.init();
            long t2 = System.currentTimeMillis();
        	dump(new StringBuffer().append("homebus appliance factory inited for ").append(t2-t1).append("ms, xmlFileName:").append(this.url).toString());
        } catch (IOException e) {
        	error(new StringBuffer().append("Cannot open xml location ").append(this.url).toString(), e);
        }
    }
	
    /**
     * Creates appliance.
     * @param controlUnit the control unit the device is created for
     * @return the created appliance
     */
    public HomebusAppliance createDevice(ControlUnit controlUnit) {
    	// Parse on first use if this has not been initialized yet.
    	if (!this.initted) {
    		init();
    	}
    	if (this.definition == null)
    		throw new IllegalStateException(new StringBuffer().append("No definition loaded from ").append(this.xmlFileName).toString());
    	DefinitionAppliance app = (DefinitionAppliance)super.createDevice(controlUnit);    	
    	// The definition must be applied before register(), because state events arriving after
    	// registration read the fields.
    	app.init(this.definition);
    	app.register();
    	return app;
    }
    
    /**
     * Destroys this factory.
     */
    public void destroy() {
    	super.destroy();
    	this.definition = null;
    }
    
	private void dump(String message) {
		Settings.dump(new StringBuffer().append("Factory: ").append(message).toString());
	}
	
	public static void error(String message, Throwable e) {
		Settings.error(new StringBuffer().append("Factory: ").append(message).toString(), e);
	}
}
