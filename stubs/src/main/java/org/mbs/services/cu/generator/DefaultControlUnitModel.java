/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.cu.generator;

import java.util.Dictionary;
import java.util.Hashtable;

import org.mbs.services.cu.StateVariableListener;
import org.mbs.services.cu.spi.CUAdminCallback;

/**
 * The state-variable model of a control unit: values by variable id, filled from
 * getModelInitValues while the model is constructed. A changed value is stored and published to
 * the unit's callback.
 */
public abstract class DefaultControlUnitModel {

	protected String type;
	protected String id;
	protected Hashtable stateVarValues;
	private volatile CUAdminCallback callback;

	public DefaultControlUnitModel(String type, String id) {
		this.type = type;
		this.id = id;
		stateVarValues = new Hashtable();
		stateVarValues = getModelInitValues(stateVarValues);
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public Object queryStateVariable(String varId) {
		return stateVarValues.get(varId);
	}

	public Dictionary getStateVariableValues() {
		return stateVarValues;
	}

	public void setControlUnitCallback(CUAdminCallback callback) {
		this.callback = callback;
	}

	public void updateSV(String varId, Object value) {
		if (value == null) {
			stateVarValues.remove(varId);
		} else if (value.equals(stateVarValues.put(varId, value))) {
			return;
		}
		CUAdminCallback cb = callback;
		if (cb != null) {
			((StateVariableListener) cb).stateVariableChanged(getType(), getId(), varId, value);
		}
	}

	protected Hashtable getModelInitValues(Hashtable values) {
		return values;
	}

	public void release() {
	}
}
