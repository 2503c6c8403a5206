/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.cu.generator;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;

/**
 * Something that registers itself as a service.
 */
public interface ServiceObject {

	public void registerService(BundleContext bc, Dictionary props);

	public void unregisterService();
}
