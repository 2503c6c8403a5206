// Stands in for the platform: an object-class definition holding nested ones (a control-unit
// type and its actions).
package org.mbs.services.metatype;

import org.osgi.service.metatype.ObjectClassDefinition;

public interface ObjectClassDefinitionEx extends ObjectClassDefinition {

	/** @return the nested definitions; for a control-unit type one per action, its id the action id */
	public ObjectClassDefinition[] getObjectClassDefinitions();
}
