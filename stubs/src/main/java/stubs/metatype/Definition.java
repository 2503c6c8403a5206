// Stands in for the platform: an object-class definition read from an OCD element; its AD
// children are the attributes, its OCD children the nested definitions.
package stubs.metatype;

import java.io.InputStream;
import java.util.ArrayList;

import org.mbs.services.metatype.ObjectClassDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Definition implements ObjectClassDefinitionEx {

	private final Element element;
	private final AttributeDefinition[] attributes;
	private final ObjectClassDefinition[] nested;

	Definition(Element element) {
		this.element = element;
		ArrayList ads = new ArrayList();
		ArrayList ocds = new ArrayList();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if ("AD".equals(n.getNodeName())) {
				ads.add(new Attribute((Element) n));
			} else if ("OCD".equals(n.getNodeName())) {
				ocds.add(new Definition((Element) n));
			}
		}
		attributes = ads.isEmpty() ? null : (AttributeDefinition[]) ads.toArray(new AttributeDefinition[ads.size()]);
		nested = (ObjectClassDefinition[]) ocds.toArray(new ObjectClassDefinition[ocds.size()]);
	}

	public String getID() {
		return element.getAttribute("id");
	}

	public String getName() {
		return element.getAttribute("name");
	}

	public String getDescription() {
		return null;
	}

	/** Every attribute counts as required; null when there are none, as the OSGi API says. */
	public AttributeDefinition[] getAttributeDefinitions(int filter) {
		return filter == OPTIONAL ? null : attributes;
	}

	public InputStream getIcon(int size) {
		return null;
	}

	public ObjectClassDefinition[] getObjectClassDefinitions() {
		return nested;
	}
}
