// Stands in for the platform: the service that gives the metatype of a control-unit type.
package org.mbs.services.metatype;

import java.io.IOException;

public interface MetaDataManager {

	/**
	 * @return a provider whose object-class definition with the id type describes that
	 *         control-unit type, or null when no bundle defines it
	 * @throws IOException if a definition cannot be read
	 */
	public MetaTypeProviderExtern getAggregatedMetaTypeProvider(String type) throws IOException;
}
