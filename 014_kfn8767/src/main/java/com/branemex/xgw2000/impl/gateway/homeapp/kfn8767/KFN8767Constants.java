/*
 * Defines the shared codes used to talk to the KFN8767 appliance. These are product-type codes,
 * one-byte command payloads, diagnostic selectors, configuration bit flags and temperature message
 * IDs. The controller implements this interface, so it uses these names without qualification. It
 * compares the product codes against the device descriptor and passes the byte arrays as payloads
 * of the messages it sends.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.kfn8767;

public interface KFN8767Constants 
{

    /**
     * The controller switches on these codes. FR and WC get both fridge and freezer commands, FZ
     * gets only freezer commands and RE gets only fridge commands.
     */
    public static final short PRODUCT_TYPE_FR = (short) 0x6601;
    public static final short PRODUCT_TYPE_FZ = (short) 0x6602;
    public static final short PRODUCT_TYPE_RE = (short) 0x6603;
    public static final short PRODUCT_TYPE_WC = (short) 0x6604;
    
    /**
     * Single-byte payloads that the controller sends in 0x0E80 messages.
     */
    public static final byte[] START_FZ = new byte[] { (byte) 0x94 };
    public static final byte[] START_RE = new byte[] { (byte) 0xA8 };
    
    public static final byte[] START_CHILD_SAFETY = new byte[] { (byte) 0x81 };
    public static final byte[] STOP_CHILD_SAFETY = new byte[] { (byte) 0x82 };
    
    public static final byte[] START_DURAFREEZE = new byte[] { (byte) 0x95 };
    public static final byte[] STOP_DURAFREEZE = new byte[] { (byte) 0x96 };
    
    public static final byte[] START_VENTILATION = new byte[] { (byte) 0xA4 };
    public static final byte[] STOP_VENTILATION = new byte[] { (byte) 0xA5 };
    
    public static final byte[] START_LIGHT = new byte[] { (byte) 0xA6 };
    public static final byte[] STOP_LIGHT = new byte[] { (byte) 0xA7 };
    
    public static final byte[] ACK_FZ_DOOR_ALARM = new byte[] { (byte) 0x90 };
    public static final byte[] ACK_FZ_TEMPERATURE_ALARM = new byte[] { (byte) 0x91 };
    public static final byte[] ACK_FZ_POWER_FAIL_ALARM = new byte[] { (byte) 0x92 };
    public static final byte[] ACK_FZ_EMERGENCY_MODE_ALARM = new byte[] { (byte) 0x93 };
    
    public static final byte[] ACK_RE_DOOR_ALARM = new byte[] { (byte) 0xA0 };
    public static final byte[] ACK_RE_TEMPERATURE_ALARM = new byte[] { (byte) 0xA1 };
    public static final byte[] ACK_RE_EMERGENCY_MODE_ALARM = new byte[] { (byte) 0xA3 };
    
    /**
     * Each selector goes into the second byte of a 01 xx diagnostic request. The controller loops
     * from CONFIGURATION to the last freezer or fridge value inclusive, so each group must stay
     * contiguous.
     */
    public static final byte DIAG_FZ_CONFIGURATION = 0x01;
    public static final byte DIAG_FZ_SENSORS = 0x02;
    public static final byte DIAG_FZ_POWER_FAIL_INFO = 0x03;
    public static final byte DIAG_RE_CONFIGURATION = 0x10;
    public static final byte DIAG_RE_SENSORS = 0x11;
    
    /**
     * The flags are distinct bits, 1, 2 and 4, so they can be combined in one mask.
     */
    public static final int CONFIG_AIR_SENSOR = 0x0001;
    public static final int CONFIG_EVAPORATOR_SENSOR = 0x0002;
    public static final int CONFIG_BIO_SENSOR = 0x0004;
    
    /**
     * Each MID is the second byte of a 0x02C0 temperature payload.
     */
    public static final byte MID_RE_TARGET_TEMPERATURE = 0x40;
    public static final byte MID_RE_DISPLAYED_TEMPERATURE = 0x41;
    public static final byte MID_FZ_TARGET_TEMPERATURE = 0x42;
    public static final byte MID_FZ_DISPLAYED_TEMPERATURE = 0x43;
    
}
