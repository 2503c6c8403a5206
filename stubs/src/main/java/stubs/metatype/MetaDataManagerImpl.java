// Stands in for the platform: the MetaDataManager service. The metatype of the control-unit type
// T is the entry metatype/T.xml of the bundle that ships it (the driver bundle), in the element
// names of the OSGi metatype XML with the actions nested:
//   <OCD id="hood" name="Hood">
//     <AD id="deviceState" type="Integer"/>
//     <OCD id="setLighting"><AD id="number" type="Integer"/><AD id="level" type="Integer"/></OCD>
//   </OCD>
package stubs.metatype;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mbs.services.metatype.MetaDataManager;
import org.mbs.services.metatype.MetaTypeProviderExtern;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.w3c.dom.Element;

public class MetaDataManagerImpl implements MetaDataManager {

	private final BundleContext bc;

	MetaDataManagerImpl(BundleContext bc) {
		this.bc = bc;
	}

	public static void start(BundleContext bc) {
		bc.registerService(MetaDataManager.class.getName(), new MetaDataManagerImpl(bc), null);
	}

	/** The first bundle that has metatype/type.xml gives it; the file is read on every call. */
	public MetaTypeProviderExtern getAggregatedMetaTypeProvider(String type) throws IOException {
		Bundle[] bundles = bc.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			URL url = bundles[i].getEntry("metatype/" + type + ".xml");
			if (url != null) {
				final ObjectClassDefinition ocd = new Definition(read(url));
				return new MetaTypeProviderExtern() {
					public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
						return ocd.getID().equals(id) ? ocd : null;
					}

					public String[] getLocales() {
						return null;
					}
				};
			}
		}
		return null;
	}

	private static Element read(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Cannot read metatype " + url + ": " + e, e);
		} finally {
			in.close();
		}
	}
}
