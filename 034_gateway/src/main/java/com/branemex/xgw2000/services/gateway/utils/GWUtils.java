package com.branemex.xgw2000.services.gateway.utils;

import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.branemex.xgw2000.services.gateway.GWLibActivator;
import com.zalnoren.util.hash.HashIntObjNS;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.generator.DefaultControlUnitModel;
import org.mbs.services.cu.spi.ManagedControlUnit;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSDeviceProperties;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class GWUtils {
	
	
	/**
	 * Time formats
	 */
	private static final SimpleDateFormat dateFormat12h = new SimpleDateFormat("h:mm");
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm");
	private static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	/**
	 * One Date is shared by all format methods. Each call sets it just before formatting.
	 */
	private static final Date dateFormatData = new Date();
	/**
	 * cuHash groups units by their adjusted deviceDescriptor, and each Vector is kept sorted by
	 * deviceUId. refToCu maps a service reference to its unit so removeCU can find it.
	 */
	private static HashIntObjNS cuHash = new HashIntObjNS(5);
	private static Hashtable refToCu = new Hashtable(5);

	
	private GWUtils() {
	}
	
	/**
	 * Read once, when the class loads.
	 */
	static final boolean IS_SIPRO = Boolean.getBoolean("ehs.sipro.modem");	
	
	static final String TIME_SEPARATOR = ":";
	
    /**
     * Update byte value of the specified state variable.
     */
	public static final void updateByteSV(DefaultControlUnitModel model, Dictionary values, String stateVarId, byte newValue) {
		// The model is updated only when the value is absent or has changed. A stored value must
		// be a Byte.
		Byte old = (Byte)values.get(stateVarId);
		if (old == null || old.byteValue() != newValue) {
			model.updateSV(stateVarId,new Byte(newValue));
		}
	}
	
	/**
	 * @return gateway version
	 */
	public static String getReleaseVersion(){
		return GWLibActivator.version;
	}

	public static int getBranemexId(ControlUnit cu) {
		// first check if there is such state variable
		try {
			// A branemexId state variable takes precedence. If it is missing or its query fails, the
			// deviceDescriptor is used instead.
			Number tmp =  (Number) cu.queryStateVariable("branemexId");
			if (tmp != null) {
				return tmp.intValue();
			}
		} catch (Throwable th) {
			// no such state variable in the ControlUnit
		}
		try {
			// Only the low 16 bits are matched. Unlisted values and any failure give -1. Two
			// descriptors map to the same id, 12.
			int dd = ((Number) cu.queryStateVariable("deviceDescriptor")).intValue() & 0x0000FFFF;
			switch (dd) {			
			case 0x5601:
				return 7;
			case 0x5602:
				return 2;
			case 0x5603:
				return 24;
			case 0x5604:
				return 1;
			case 0x5e01:
				return 12;
			case 0x5e02:
				return 28;
			case 0x5e03:
				return 14;
			case 0x5e04:
				return 18;
			case 0x5e05:
				return 16;
			case 0x5e06:
				return 12;
			case 0x5e07:
				return 10;
			case 0x5e08:
				return 15;
			case 0x5e09:
				return 27;
			case 0x6601:
				return 21;
			case 0x6602:
				return 20;
			case 0x6603:
				return 19;
			case 0x6604:
				return 32;
			default:
				return -1;				

			}
		} catch (Throwable th) {
			return -1;
		}
	}

	public static int getBranemexId(EHSDevice device) {
		EHSDeviceProperties props  =  device.getEHSDeviceProperties();
		try {
			// The extended identification wins if present. Only its first byte is used, read
			// unsigned (0..255).
			byte [] tmp =  props.getExtendedIdentification().getId((byte)0xFF);
			if (tmp != null && tmp.length > 0) {
				return tmp[0] & 0xFF; // if more then one byte is returned then consider only the first one 
			}
		} catch (Throwable th) {
			// do Nothing
		}
		// Same table as getBranemexId(ControlUnit), and the two must stay in step. Failures from here
		// on are not caught.
		int dd = props.getDeviceDescriptor() & 0x00FFFF;
		switch (dd) {			
		case 0x5601:
			return 7;
		case 0x5602:
			return 2;
		case 0x5603:
			return 24;
		case 0x5e01:
			return 12;
		case 0x5e02:
			return 28;
		case 0x5e03:
			return 14;
		case 0x5e04:
			return 18;
		case 0x5e05:
			return 16;
		case 0x5e06:
			return 12;
		case 0x5e07:
			return 10;
		case 0x5e08:
			return 15;
		case 0x5e09:
			return 27;
		case 0x6601:
			return 21;
		case 0x6602:
			return 20;
		case 0x6603:
			return 19;
		case 0x6604:
			return 32;
		case 0x5604:
			return 1;
		default:
			return -1;				

		}
	}
	
    /**
     * Update int value of the specified state variable.
     */
	public static final void updateIntSV(DefaultControlUnitModel model, Dictionary values, String stateVarId, int newValue) {
		// Same rule as updateByteSV, but the stored value must be an Integer.
		Integer old = (Integer)values.get(stateVarId);
		if (old == null || old.intValue() != newValue) {
			model.updateSV(stateVarId,new Integer(newValue));
		}
	}
	
	public static final synchronized String formatTime(long time) {
		// The 12-hour setting is re-read from the system property on every call.
		dateFormatData.setTime(time);
		return Boolean.getBoolean("branemex.time.12h") ? dateFormat12h.format(dateFormatData) : dateFormat.format(dateFormatData);
	}
	
	public static final synchronized String formatDate(long time){
		dateFormatData.setTime(time);
		return fullDateFormat.format(dateFormatData);
	}
	
	public static final synchronized String formatTime(long time,boolean dur){
		if (!IS_SIPRO && dur){
			// Converts milliseconds to whole minutes, truncating. 5400000 ms becomes 90 minutes,
			// formatted "1:30". 3660000 ms becomes 61 minutes, formatted "1:01".
			time /= 60000;
			int h = (int)time / 60;
			int m  = (int)time % 60;
			return new StringBuffer().append(h).append(TIME_SEPARATOR).append(m < 10 ? "0"+m : String.valueOf(m)).toString();
		}
		// On SIPRO, clock times get the offset added. SIPRO durations use the raw value with the
		// 24-hour format.
		if(IS_SIPRO && !dur)
			dateFormatData.setTime(time+CommonUtils.getOffset());	//offset only for sipro,otherwise time is ok
		else
			dateFormatData.setTime(time);
		return Boolean.getBoolean("branemex.time.12h") && !dur ? dateFormat12h.format(dateFormatData) : dateFormat.format(dateFormatData);
	}
	
	public static final synchronized String formatTimeOffset(long time,boolean dur){
		
			// The offset is subtracted except for SIPRO clock times, which are formatted
			// unchanged.
			if(IS_SIPRO && !dur)
				dateFormatData.setTime(time);
			else
				dateFormatData.setTime(time-CommonUtils.getOffset());
			return Boolean.getBoolean("branemex.time.12h") && !dur ? dateFormat12h.format(dateFormatData) : dateFormat.format(dateFormatData);
		
	}

	public static final int getInt(byte[] data, int offset) {
		// Reads a big-endian 32-bit value, so offset+4 must lie within data. {0x00,0x00,0x01,0x02}
		// gives 258.
		int x = data[offset] & 0xFF;
		int max = offset + 4;
		for (int i = offset + 1; i < max; i ++) {
			x <<= 8;
			x |= data[i] & 0xFF;
		}
		return x;
	}

	public static final int getShort(byte[] data, int offset) {
		// Reads an unsigned big-endian 16-bit value (0..65535). {0x12,0x34} gives 0x1234.
		return ((data[offset + 0] & 0xFF) << 8 | (data[offset + 1] & 0xFF)) & 0xFFFF;
	}
	
	public static final long asLong(byte[] data, int offset, int bytes) {
		// Reads big-endian. bytes=3 over {0x01,0x02,0x03} gives 0x010203. With 8 bytes the result
		// can be negative.
		if (bytes < 0 || bytes > 8) {
			throw new IllegalArgumentException("length is more than 8 or negative");
		}
		long x = data[offset] & 0xFF;
		int max = offset + bytes;
		for (int i = offset + 1; i < max; i ++) {
			x <<= 8;
			x |= data[i] & 0xFF;
		}
		return x;
	}

	public static final short swap(short value) {
		// Swaps the two bytes, so 0x1234 becomes 0x3412.
		return (short)(((value >> 0 & 0xFF) << 8) + ((value >> 8 & 0xFF) << 0));
	}
	
	public static final byte [] setShort(byte [] data, int offset, int value) {
		// Writes the low 16 bits big-endian. Higher bits of value are dropped.
		data[offset + 0] = (byte)((value >> 8) & 0x00FF);
		data[offset + 1] = (byte)(value & 0x00FF);
		return data;
	}
	
	/**
	 * Reads a zero terminated string of at most maxLength bytes starting at offset.
	 */
	public static final String getAsciiString(byte[] data, int offset, int maxLength) {
		int length = 0;
		// Stops at the first zero byte or at maxLength. Bytes are decoded with the platform
		// default charset.
		while (length < maxLength && data[offset + length] != 0) {
			length++;
		}
		return new String(data, offset, length);		
	}
	
	public static final String[] makeArray(String str) {
		// Tokens are trimmed. Empty tokens are skipped, so "a,,b" gives two entries. A null str
		// throws.
		StringTokenizer tokens = new StringTokenizer(str, ",");
		String[] toReturn = new String[tokens.countTokens()];
		for (int i = 0; i < toReturn.length; i ++) {
			toReturn[i] = tokens.nextToken().trim();
		}
		return toReturn;
	}	
	
	private static final void copyHeader(Dictionary source, Dictionary target, Object key) {
		Object tmp = source.get(key);
		if (tmp != null) {
			target.put(key, tmp);
		}
	}	
		
	public static final void assertMinimumLength(byte[] bs, int expectedLength) {
		// Throws IllegalArgumentException with both lengths when data is shorter than expected.
		if (bs.length < expectedLength) {
			throw new IllegalArgumentException(
					"The length of the incoming data is less than the expected value: " + bs.length + " < " + expectedLength
			);
		}
	}
	
	public static String getDeviceCategory() {	
		return GWLibActivator.category;
	}

	
	/**
	 * Must be set before getGatewayId is called, which throws IllegalStateException while it is
	 * null.
	 */
	public static BundleContext bc;

	public static final String PROVISIONING_PID = "prm.provisioning.pid";
	public static final String PROVISIONING_SPID = "provisioning.spid";	

	/**
	 * Gets the GwId set in the provisioning system.
	 * @return The GwId provisioned in the gateway or null if no provisioning has been done.
	 */
	public static final String getGatewayId()
	{
		String result = null;

		if(bc == null){
			throw new IllegalStateException("GW library bundle not started");
		}
		// The ConfigurationAdmin class is resolved on first use and cached in
		// configurationAdminClass.
		ServiceReference confAdminRef = bc.getServiceReference(
				(configurationAdminClass == null ? (configurationAdminClass = classForName("org.osgi.service.cm.ConfigurationAdmin")) : configurationAdminClass).getName()
		);
		if (confAdminRef == null)
		{
			throw new IllegalStateException("ConfigurationAdmin service reference not found");
		}
		try
		{
			ConfigurationAdmin confAdmin = (ConfigurationAdmin)  bc.getService(confAdminRef);

			String value = null;

			// Only the first matching configuration is read.
			Configuration[] prvConfig = confAdmin.listConfigurations("(service.pid=" + PROVISIONING_PID + ")");

			if(prvConfig != null && prvConfig.length > 0){
				Dictionary props = prvConfig[0].getProperties();

				if(props != null)
					value = (String)props.get(PROVISIONING_SPID);
			}

			// When the configuration gives no value or an empty one, the system property is used
			// instead.
			if (value == null || value.length() == 0)
			{
				value = System.getProperty(PROVISIONING_SPID);
			}

			result = (value == null || value.length() != 0) ? value : null;
		}
		catch (Exception e)
		{
			// Any failure becomes an IllegalStateException that carries only the original message.
			throw new IllegalStateException(e.getMessage());
		}
		finally {
			// The service is released on every path after the reference was found.
			bc.ungetService(confAdminRef);
		}

		return result;
	}

	/**
	 * This method returns the MAC address of the gateway.
	 *
	 * @return The MAC address of the gateway, or the gateway id if the
	 *         address isn't set.
	 */
	public static String getMACAddress()
	{
		String mac = System.getProperty("prm.platform.capability.MAC.address");
		if (mac != null)
		{
			// Only the text before the first tab or space is kept, and it is written back so later
			// calls skip this step. "00:11:22:33:44:55 eth0" gives "00-11-22-33-44-55".
			mac = mac.replace('\t', ' ');
			int index = mac.indexOf(' ');
			if (index > -1)
			{
				mac = mac.substring(0, index).trim();
				System.setProperty("prm.platform.capability.MAC.address", mac);
			}
		}
		// Without the MAC property, the gateway id is returned, which may be null or throw.
		return (mac == null) ?  GWUtils.getGatewayId() : mac.replace(':', '-').toUpperCase();
	}

	public static String getGatewayHashcode() {		
		return GWLibActivator.getGatewayHashcode();
	}
    
	static Class configurationAdminClass;

	/**
	 *
	 *	Gets the index of the Control Unit amongst Control Units of the same type, 
	 *	sorted by  their deviceUId
	 *	@param cu  is the Control Unit
	 *  @return index of the device, or -1 if it is the only device of its type or not found
	 */
	public static int getDeviceNumber(ControlUnit cu){
		try{
			// This descriptor adjustment must match addCU and removeCU, or the lookup lands in the
			// wrong group.
			int dd = ((Short) cu.queryStateVariable("deviceDescriptor")).intValue();
			
			if(dd == 24070){
				String cuType = cu.getType();
				if (cuType != null && cuType.endsWith("_BM")) {
					// the _BM variant shares its deviceDescriptor with the normal device,
					// so it gets its own key in the hash
					dd = 0x5E00;
				}
			} else if (dd == 24073){
				dd = 24067; // counted together with the devices of descriptor 24067
			} else if (dd == 24072){
				String cuType = cu.getType();
				if (cuType != null && cuType.endsWith("C")) {
					// the C variant shares its deviceDescriptor with the normal device,
					// so it gets its own key in the hash
					dd = 0x5eff;
				}
			}
			
			
			Vector v = (Vector)cuHash.get(dd);
			if(v != null){
				// Numbers start at 1 in deviceUId order. With three units sharing a key, the one
				// with the middle uid gets 2.
				if(v.size() <= 1)
					return -1;	//device with this number doesn't exist or is the only device with such type
				else {
					int pos = v.indexOf(cu);
					if(pos > -1){
						return pos+1;
					}
					else 
						return -1;
				}

			}
		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}
		return -1;
	}

	public static void addCU(ServiceReference ref, ControlUnit cu) {
		// Null arguments are ignored.
		if (ref == null || cu == null) {
			return;
		}
		
		// keep the reference to the Control Unit
		refToCu.put(ref, cu);
		
		try
		{
			int dd = ((Short) cu.queryStateVariable("deviceDescriptor")).intValue();
			
			if(dd == 24070){
				String cuType = cu.getType();
				if (cuType != null && cuType.endsWith("_BM")) {
					// the _BM variant shares its deviceDescriptor with the normal device,
					// so it gets its own key in the hash
					dd = 0x5E00;
				}
			} else if (dd == 24073){
				dd = 24067; // counted together with the devices of descriptor 24067
			} else if (dd == 24072){
				String cuType = cu.getType();
				if (cuType != null && cuType.endsWith("C")) {
					// the C variant shares its deviceDescriptor with the normal device,
					// so it gets its own key in the hash
					dd = 0x5eff;
				}
			}
			
			Vector tmpV = (Vector)cuHash.get(dd);
			if(tmpV == null){
				tmpV = new Vector(2);
				tmpV.addElement(cu);
				cuHash.put(dd, tmpV);
				// The first unit for a key starts a new group.
				return;
			}
			sortVector(tmpV, cu);
		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}

	}

	/**
	 * Inserts the new CU into tmpV, keeping it sorted by deviceUId.
	 * @param tmpV : Vector of CUs to be sorted
	 * @param cu : a new CU introduced
	 */
	private static void sortVector(Vector tmpV, ControlUnit cu)
	{
		// Inserts before the first unit with a larger uid, so equal uids go after existing ones.
		// uids [2,5] plus 4 give [2,4,5].
		long deviceUId = ((Integer)cu.queryStateVariable("deviceUId")).intValue();

		for(int i = 0; i < tmpV.size(); i++){
			ManagedControlUnit tmpCU = (ManagedControlUnit)tmpV.elementAt(i);
			long tmpID = ((Integer) ((ControlUnit)tmpCU).queryStateVariable("deviceUId")).intValue();
			if(deviceUId < tmpID){
				tmpV.insertElementAt(cu, i);
				return;
			}
		}
		tmpV.addElement(cu);

	}

	public static void removeCU(ServiceReference ref) {
		// Unknown references are ignored.
		ManagedControlUnit cu = (ManagedControlUnit)refToCu.get(ref);
		if(cu != null){
			int dd = ((Short)((ControlUnit)cu).queryStateVariable("deviceDescriptor")).intValue();
			
			if(dd == 24070){
				String cuType = ((ControlUnit)cu).getType();
				if (cuType != null && cuType.endsWith("_BM")) {
					// the _BM variant shares its deviceDescriptor with the normal device,
					// so it gets its own key in the hash
					dd = 0x5E00;
				}
			} else if (dd == 24073){
				dd = 24067; // counted together with the devices of descriptor 24067
			} else if (dd == 24072){
				String cuType = ((ControlUnit)cu).getType();
				if (cuType != null && cuType.endsWith("C")) {
					// the C variant shares its deviceDescriptor with the normal device,
					// so it gets its own key in the hash
					dd = 0x5eff;
				}
			}
			
			Vector tmpV = (Vector)cuHash.get(dd);
			if(tmpV != null){
				// Emptied groups stay in cuHash.
				tmpV.remove(cu);
			}
			refToCu.remove(ref);
		}

	}
	static Class classForName(String className)
	{

		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Converts the checked exception into an error, so callers need no catch.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
