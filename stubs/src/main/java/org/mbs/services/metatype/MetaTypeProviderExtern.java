// Stands in for the platform: the metatype provider that MetaDataManager returns.
package org.mbs.services.metatype;

import org.osgi.service.metatype.MetaTypeProvider;

public interface MetaTypeProviderExtern extends MetaTypeProvider {
}
