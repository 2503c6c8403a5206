// Stands in for the platform: the service name of the platform's UPnP stack (no members are called).
package com.zalnoren.mbs.services.upnp;

/**
 * The platform's UPnP stack registers itself under this name; 030 looks it up to stop and restart
 * the stack's bundle around a network restart. The stand-in has no UPnP stack, so nothing
 * registers it.
 */
public interface PowerMan {
}
