// Stands in for the platform: the packet a backend Message arrived in.
package com.zalnoren.mprm.net.message;

public interface Packet {
}
