/*
 * Looks up an appliance by its type and id strings.
 */
package com.branemex.xgw2000.homebus;

public interface HomebusProvider {

  AbstractHomebusAppliance getAppliance(String type, String id);

} // HomebusProvider
