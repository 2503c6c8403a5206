/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.cu.generator;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * The state-variable model of a control unit: values by variable id. A changed value is stored
 * and published to the model's listener.
 */
public abstract class DefaultControlUnitModel {

	protected String type;
	protected String id;
	protected Dictionary stateVarValues = new Hashtable();

	public DefaultControlUnitModel(String type, String id) {
		this.type = type;
		this.id = id;
	}

	public Object queryStateVariable(String varId) {
		return stateVarValues.get(varId);
	}

	public void updateSV(String varId, Object value) {
		if (value == null) {
			stateVarValues.remove(varId);
		} else {
			stateVarValues.put(varId, value);
		}
	}

	public Hashtable getModelInitValues(Hashtable values) {
		return values;
	}

	public void release() {
	}
}
