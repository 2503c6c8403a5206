/*
 * Builds DefinitionAppliance objects for a set of control unit types, all sharing one definition
 * parsed from an XML resource of a bundle. The constructor resolves the resource, throwing
 * IllegalArgumentException if it is absent. It parses at once unless Settings.LAZY_INIT is on, in
 * which case createDevice parses on first use. Each created appliance gets the shared definition
 * and is then registered as a listener. destroy drops the definition after the superclass cleanup.
 */
package com.branemex.xgw2000.impl.homebus.admin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import org.mbs.services.cu.ControlUnit;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Factory for {@link DefinitionAppliance}, configured by XML file.
 * 
 *
 */
public class DefinitionApplianceFactory extends ApplianceFactory {
	
	private DefinitionXML definition;
	private URL url;
	private String xmlFileName;
	
	public DefinitionApplianceFactory( BundleContext context, Vector cuTypes, Bundle bundle, String xmlFileName, String[] resourceTypes) {

		super(context, cuTypes, resourceTypes);
		
		this.xmlFileName = xmlFileName;
		
		this.url = bundle.getResource(xmlFileName);
		if (url == null) {
			throw new IllegalArgumentException(new StringBuffer().append("Invalid xml location ").append(xmlFileName).toString());
		}
		if (!Settings.LAZY_INIT) {
			this.init();
			System.out.println("Initialized (not-lazy) Factory " + xmlFileName);
		}
		
	}
	
	protected void init() {
        try {
        	long t1 = System.currentTimeMillis();
			// Buffered with 10240 bytes so the parser reads the resource in large chunks.
			InputStream is = new BufferedInputStream(url.openStream(), 10240);
			try {
				DefinitionXMLParser xmlParser = DefinitionXMLParser.getInstance();
				// The parser receives the factory's cuTypes along with the stream.
				this.definition = xmlParser.getDefinitionAppliance(is, this.cuTypes);
			} finally {
				try {
					// Closing always runs, even when parsing fails, and a failure to close is
					// ignored.
					is.close();
				} catch (IOException ce) {
					// ignore close failure
				}
			}
			// The superclass init runs only after a successful parse.
			super.init();
			long t2 = System.currentTimeMillis();
			dump(new StringBuffer().append("homebus appliance factory inited for ").append(t2 - t1).append("ms, xmlFileName:").append(this.url).toString());
		} catch (IOException e) {
			// On an IOException the error is logged and super.init is skipped, so the definition
			// keeps its previous value.
			error(new StringBuffer().append("Cannot open xml location ").append(this.url).toString(), e);
		}
		
	}
	
	public HomebusAppliance createDevice(ControlUnit controlUnit) {
			
		// initted comes from the superclass and covers the lazy case.
		if (!initted) {
			// if loaded at runtime
			init();
		}
		
		// The cast relies on the superclass creating a DefinitionAppliance.
		DefinitionAppliance app = (DefinitionAppliance) super.createDevice(controlUnit);
		// take the right definition for this appliance type
		app.init(this.definition);
		app.register();
		return app;
	}

	public void destroy() {
		super.destroy();
		this.definition = null;
	}

	private void dump(String string) {
		Settings.dump(new StringBuffer().append("Factory: ").append(string).toString());		
	}

	
	public static void error(String message, Throwable e) {
		Settings.error(new StringBuffer().append("Factory: ").append(message).toString(), e);	
	}


}
