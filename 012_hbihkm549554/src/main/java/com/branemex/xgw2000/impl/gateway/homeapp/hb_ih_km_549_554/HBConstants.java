/*
 * Holds the numeric protocol values for the hob driver. It covers a bus address and payload bytes
 * for outgoing requests, state codes, and expected block lengths. It also covers single-bit masks
 * and plain numbers for reading fields out of the information, failure, settings, diagnosis and
 * plate power blocks. Interface fields are implicitly public, static and final, so code reads them
 * as HBConstants.NAME without implementing the interface, as the controller does for RD,
 * RD_SHORT_TIMER and the two plate offsets.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.hb_ih_km_549_554;

public interface HBConstants
{
    /**
     * Two-byte payload sent unchanged by _cu_requestShortTimer; its leading 0 matches the leading
     * 0 the controller writes in front of its plate request payloads.
     */
    static final byte[] RD_SHORT_TIMER = new byte[] { 0, (byte)0x10 };
    /**
     * Passed as the address argument of every _cu_sendMessage call in the controller, so all
     * requests shown go to this one address.
     */
    static final short RD = (short)0x2C0;
    static final short IH = (short)0x5E09;

    //states
    static final int STATE_DEFAULT = 144;
    static final int STATE_STOP_AND_GO = 39;
    static final int STATE_LOCKED = 145;

    //internal states
    static final int INTERNAL_STATE_OFF = 13;

    //Measured block length
    static final int INF_LENGTH = 2;
    static final int FAIL_LENGTH = 1;
    static final int SETTINGS_LENGTH = 19;
    static final int DIAG_LENGTH = 11;
    static final int SHORT_TIMER_LENGTH = 5;

    //Informations block
    static final int INF_STOP_GO_BIT      = (1<<2);
    static final int INF_LOCKED_BIT       = (1<<3);
    static final int INF_POWER_D_BIT      = (1<<4);
    static final int INF_DEMO_BIT         = (1<<5);
    static final int INF_STEPS_BIT        = (1<<6);
    static final int INF_MIC2_BIT         = (1<<7);

//Failures block
    static final int FAIL_LT_BIT          = (1<<1);
    static final int FAIL_CAL_BIT         = (1<<2);
    static final int FAIL_HARD_BIT        = (1<<3);
    static final int FAIL_XIC_BIT         = (1<<7);

//Settings block
    static final int SETTINGS_ALLDEF      = 2;
    static final int SETTINGS_BUZZERU     = 3;
    static final int SETTINGS_BUZZERP     = 4;
    static final int SETTINGS_BUZZERT     = 5;
    static final int SETTINGS_LOCK        = 6;
    static final int SETTINGS_SAG         = 6;
    static final int SETTINGS_REG         = 11;
    static final int SETTINGS_DEF_STEP    = 12;
    static final int SETTINGS_AUTOH       = 13;
    static final int SETTINGS_REMAININGH  = 14;
    static final int SETTINGS_TIMERS      = 16;
    static final int SETTINGS_TIMERF      = 17;
    static final int SETTINGS_PSD         = 18;


//Diagnosis block
    static final int DIAG_S0_BIT  = (1<<0);
    static final int DIAG_S1_BIT  = (1<<1);
    static final int DIAG_S2_BIT  = (1<<2);
    static final int DIAG_S3_BIT  = (1<<3);
    static final int DIAG_S4_BIT  = (1<<4);
    static final int DIAG_S5_BIT  = (1<<5);
    static final int DIAG_S6_BIT  = (1<<6);
    static final int DIAG_S7_BIT  = (1<<7);
    static final int DIAG_S8_BIT  = (1<<0);
    static final int DIAG_S9_BIT  = (1<<1);
    static final int DIAG_S10_BIT = (1<<2);
    static final int DIAG_S11_BIT = (1<<3);
    static final int DIAG_S12_BIT = (1<<4);
    static final int DIAG_S13_BIT = (1<<5);
    static final int DIAG_S14_BIT = (1<<6);
    static final int DIAG_S15_BIT = (1<<7);
    static final int DIAG_S16_BIT = (1<<0);

    /**
     * This group and the RK group below also begin at bit 0, so each is likewise tested against
     * its own byte.
     */
    static final int DIAG_READ_BIT       = (1<<0);
    static final int DIAG_WRITE_BIT      = (1<<1);
    static final int DIAG_CHECKSUM1_BIT  = (1<<2);
    static final int DIAG_CHECKSUM2_BIT  = (1<<3);
    static final int DIAG_CHECKSUM3_BIT  = (1<<4);

    static final int DIAG_RK1_BIT        = (1<<0);
    static final int DIAG_RK2_BIT        = (1<<1);
    static final int DIAG_RK3_BIT        = (1<<2);
    static final int DIAG_RK4_BIT        = (1<<3);
    static final int DIAG_RK5_BIT        = (1<<4);
    static final int DIAG_RK6_BIT        = (1<<5);
    static final int DIAG_RK7_RK8_BIT    = (1<<6);

//Plate power block
    static final int PLATE_AH_BIT        = (1<<0);
    static final int PLATE_V1_BIT        = (1<<1);
    static final int PLATE_V2_BIT        = (1<<2);
    static final int PLATE_POT_BIT       = (1<<3);
    static final int PLATE_POTV1_BIT     = (1<<4);
    static final int PLATE_POTV2_BIT     = (1<<5);
    /**
     * Equals 0xC0; a masked result of 0x40, 0x80 or 0xC0 still has to be split into its two bits
     * to read each piece.
     */
    static final int PLATE_BOOST_BIT     = ((1<<7) | (1<<6)); //returns two separate information

//Plate power block - plate number
    static final int PLATE_MEM_BIT       = (1<<2);

//Plate power block - plate 1-3 informations
    static final int PLATE_POTF_BIT            = (1<<0);
    static final int PLATE_OFFBYTIMER_BIT      = (1<<1);
    static final int PLATE_POWERR_BIT          = (1<<3);
    /**
     * Also 0xC0, the same two top bits as PLATE_BOOST_BIT, but applied to the per-plate
     * information bytes.
     */
    static final int PLATE_EPIC_MASK           = ((1<<6)| (1<<7));

    /**
     * Added to the plate number to form the second request byte, for example plate 1 gives 0x32 in
     * _cu_requestHobsParameters.
     */
    static final int PLATE_NUM_OFF = 0x31;
    /**
     * Same scheme for plate timers: plate 1 gives 0x38 in _cu_requestPlateTimer, six above the
     * matching parameters byte.
     */
    static final int PLATET_NUM_OFF = 0x37;

}
