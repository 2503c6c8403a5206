/*
 * A Hashtable whose get ignores its stored entries and reads the named state variable live from
 * the wrapped control unit.
 */
package com.branemex.xgw2000.impl.homebus.admin;

import java.util.Hashtable;

import org.mbs.services.cu.ControlUnit;

class CUHashtable extends Hashtable {

  protected ControlUnit controlUnit;

  public CUHashtable(ControlUnit cu) {
    super(10);
    this.controlUnit = cu;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.util.Hashtable#get(java.lang.Object)
   */
  public synchronized Object get(Object stateVar) {
    // The key must be a String. A null state value throws IllegalArgumentException instead of
    // being returned.
    Object value = this.controlUnit.queryStateVariable((String) stateVar);
    if (value == null) {
      throw new IllegalArgumentException("Undefined state variable called " + stateVar);
    }
    Settings.dump("Filter Params actualValues: " + stateVar + " = " + value);
    return value;
  }
}
