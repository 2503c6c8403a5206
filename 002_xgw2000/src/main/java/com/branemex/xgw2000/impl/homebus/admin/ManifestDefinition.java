package com.branemex.xgw2000.impl.homebus.admin;

import java.util.Vector;

import org.osgi.framework.Bundle;

/**
 * ManifestDefinition holds the manifest data of a bundle.
 */
public class ManifestDefinition {
	/**
	 * Contains the vector of supported cu's. Each cu is defined by a name and a resource bundle
	 */
	Vector cuTypes;
	
	/**
	 *  The name of the object class definition xml file
	 */
	String xmlFile;
	
	/**
	 * The bundle to be converted
	 */
	Bundle bundle;
	
	/**
	 * Creates a manifest definition with the given parameters.
	 * 	@param cuTypes vector of supported cu's. Each cu is defined by a name and a resource bundle
	 *  @param xmlFile the name of the object class definition xml file
	 *  @param bundle the bundle to be converted
	 */
	public ManifestDefinition(Vector cuTypes, String xmlFile, Bundle bundle) {
		// The given references are stored as they are. The fields are package-private and are read
		// directly within this package.
		this.cuTypes = cuTypes;
		this.xmlFile = xmlFile;
		this.bundle = bundle;
	}
}
