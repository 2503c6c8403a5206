// Stands in for the platform: Base64 decoding, done by java.util.Base64.
package com.zalnoren.util.encode;

public class Base64 {

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
