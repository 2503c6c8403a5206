/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.ehs;

/**
 * The identity of an EHS device, as read at enrolment.
 */
public class EHSDeviceProperties {

	private final byte instanceId;
	private final short deviceDescriptor;
	private String deviceType;
	private int uniqueCode;
	private byte[] basicIdentification;
	private byte[] extendedIdentification;

	public EHSDeviceProperties(byte instanceId, short deviceDescriptor) {
		this.instanceId = instanceId;
		this.deviceDescriptor = deviceDescriptor;
	}

	public byte getInstanceId() {
		return instanceId;
	}

	public short getDeviceDescriptor() {
		return deviceDescriptor;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setUniqueCode(int uniqueCode) {
		this.uniqueCode = uniqueCode;
	}

	public long getDeviceUId() {
		return uniqueCode;
	}

	public byte[] getBasicIdentification() {
		return basicIdentification;
	}

	public void setBasicIdentification(byte[] data) {
		basicIdentification = data;
	}

	public void setExtendedIdentification(byte[] data) {
		extendedIdentification = data;
	}

	/**
	 * The extended identification as read at enrolment: its first byte names the table whose
	 * data follows.
	 */
	public ExtendedIdentification getExtendedIdentification() {
		final byte[] data = extendedIdentification;
		return new ExtendedIdentification() {
			public byte[] getId(byte idCode) {
				if (data == null || data.length == 0 || data[0] != idCode) {
					return null;
				}
				byte[] block = new byte[data.length - 1];
				System.arraycopy(data, 1, block, 0, block.length);
				return block;
			}
		};
	}
}
