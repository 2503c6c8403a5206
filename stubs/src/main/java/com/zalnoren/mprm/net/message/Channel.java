// Stands in for the platform: a channel of a backend Connection.
package com.zalnoren.mprm.net.message;

public interface Channel {
}
