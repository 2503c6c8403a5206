package com.branemex.xgw2000.gateway.remote;

import java.util.Map;

/**
 * This interface is used for getting resources.
 */
public interface XGWResource {
  /**
   * Gets the resource given the parameters.
   * @param Ids the ids of the resources to be returned.
   * @param resources the resources to be returned, in case of null a default resource should be returned.
   * @return the resources.
   */
  Map getResources(String[] Ids, String[] resources);
}
