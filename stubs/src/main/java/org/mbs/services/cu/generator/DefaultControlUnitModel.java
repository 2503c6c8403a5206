/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.cu.generator;

import java.util.Dictionary;
import java.util.Hashtable;

import org.mbs.services.cu.StateVariableListener;
import org.mbs.services.cu.spi.CUAdminCallback;

/**
 * The state-variable model of a control unit: values by variable id, starting from
 * getModelInitValues (called while the model is constructed). A changed value is stored and
 * published through the callback the ControlUnitAdmin handed to the unit.
 */
public abstract class DefaultControlUnitModel {

	protected String type;
	protected String id;
	protected Hashtable stateVarValues;
	private CUAdminCallback callback;

	public DefaultControlUnitModel(String type, String id) {
		this.type = type;
		this.id = id;
		stateVarValues = getModelInitValues(new Hashtable());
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

	/**
	 * Stores the value and publishes it when it differs from the stored one. A null value
	 * publishes what is stored now: an array changed in place, or null after the variable was
	 * removed.
	 */
	public void updateSV(String varId, Object value) {
		if (value == null) {
			value = stateVarValues.get(varId);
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
