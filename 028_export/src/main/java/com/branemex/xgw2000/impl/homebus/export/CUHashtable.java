/*
 * Hashtable whose get ignores stored entries and asks the control unit for the named state
 * variable, so every lookup returns the unit's current value.
 */
package com.branemex.xgw2000.impl.homebus.export;

import java.util.Hashtable;

import org.mbs.services.cu.ControlUnit;

/*
 * Resolves filter parameters by querying the state variables of a control unit.
 */
class CUHashtable
    extends Hashtable {

  protected ControlUnit controlUnit;

  public CUHashtable(ControlUnit cu) {
    super(10);
    this.controlUnit = cu;
  }

  public synchronized Object get(Object stateVar) {
    Object value = controlUnit.queryStateVariable( (String) stateVar);
    // An unknown variable throws instead of returning null as Hashtable would. The key must be a
    // String.
    if (value == null) {
      throw new IllegalArgumentException("Undefined state variable called " + stateVar);
    }

    Settings.dump("Filter Params actualValues: " + stateVar + " = " + value);
    return value;
  }
}
