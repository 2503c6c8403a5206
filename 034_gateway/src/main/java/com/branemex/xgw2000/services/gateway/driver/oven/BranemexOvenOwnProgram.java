/*
 * Presents one stored program slot of a parent oven model as its own control unit, and fills that
 * unit's state variables from raw byte blocks. When init values are requested, the unit resets
 * steps and asks the parent to read the program. handleProgramData then decodes block 0, the
 * program header, and blocks 1 and 2, each holding two steps. The mask selects which fields are
 * decoded, and block 0 must come first because the step blocks check the step number it stores.
 * register creates and registers the unit, and release unregisters it and clears the shared state.
 */
package com.branemex.xgw2000.services.gateway.driver.oven;

import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import java.util.Hashtable;

import org.mbs.services.cu.generator.DefaultControlUnit;
import org.mbs.services.cu.generator.DefaultControlUnitModel;
import org.osgi.framework.BundleContext;

/**
 * User-defined oven program stored in a slot of the parent oven.
 * 
 */
public class BranemexOvenOwnProgram extends DefaultControlUnitModel implements BranemexOvenConstants {
	
	// oven model that reads the program data
	BranemexOvenModel parent;
	//
	// program slot
	//
	byte slot = -1;
	// number of steps
	int steps = -1;
	
	//
	// registered control unit
	//
	private DefaultControlUnit cu;
	
	//
	// selects which program data are mapped
	//
	private int mask;
	// mask values
	static final int MASK_AUTOMATIC = 1; // if automatic program selection is mapped
	/**
	 * When this bit is clear, the step number is not read and is fixed at 1.
	 */
	static final int MASK_STEP = 2;      // if step number is mapped
	static final int MASK_INDICATIONS = 4; // if indications (grease filter, shelf) are mapped
	static final int MASK_CORE_TEMP = 8; // step describes core temperature
	static final int MASK_MICROWAVE = 16; // microwave data are mapped
	// ovens
	static final int MASK_OVEN = MASK_AUTOMATIC | MASK_STEP | MASK_INDICATIONS | MASK_CORE_TEMP;
	// ovens with microwave
	static final int MASK_OVEN_BM = MASK_OVEN | MASK_MICROWAVE;
	// steam ovens
	static final int MASK_STEAM_OVEN = 0;
   
	//
    // block 0: program data
    // block 1..2: two steps each
    //
    // block 0 mapping
    public static final String SVAR_NAME = "name"; // STRING [@15]
    /**
     * Read big-endian from bytes 17 and 18 of block 0, only when MASK_AUTOMATIC is set.
     */
    public static final String SVAR_AUTOMATIC_PROGRAM_ID = "automaticProgramId"; // [2]
    /**
     * Read big-endian from bytes 19 and 20 of block 0, under the same mask bit as the id.
     */
    public static final String SVAR_AUTOMATIC_PROGRAM_VALUE = "automaticProgramValue"; // [2]
    /**
     * Byte 21 of block 0, or the constant 1 when MASK_STEP is clear.
     */
    public static final String SVAR_STEP_NUMBER = "stepNumber";
    /**
     * Byte 22 of block 0, where any non-zero value means true; decoded only with MASK_INDICATIONS.
     */
    public static final String SVAR_INDICATION_GREASE_FILTER = "indicationGreaseFilter"; // BOOLEAN
    /**
     * Byte 23 of block 0, decoded only with MASK_INDICATIONS.
     */
    public static final String SVAR_INDICATION_SHELF = "indicationShelf";
    /**
     * Byte 24 of block 0, decoded for every mask.
     */
    public static final String SVAR_INDICATION_PROGRAM_STORED = "indicationProgramStored"; // BOOLEAN
   
    // block 1..2 mapping
    public static final String SVAR_STEP1_FUNCTION_NUMBER = "step1.functionNumber";
    /**
     * Within a step block, the first step uses function byte 2, set temperature 3-4, core
     * temperature 5-6, remaining time from 7, microwave time from 11 and power at 15. The second
     * step uses the same layout shifted by 20 bytes, starting at 22.
     */
    public static final String SVAR_STEP1_SET_TEMPERATURE = "step1.setTemperature"; // [2]
    public static final String SVAR_STEP1_CORE_SET_TEMPERATURE = "step1.coreSetTemperature"; // [2]
    public static final String SVAR_STEP1_REMAINING_TIME = "step1.remainingTime";    // [4]
    public static final String SVAR_STEP2_FUNCTION_NUMBER = "step2.functionNumber";
    public static final String SVAR_STEP2_SET_TEMPERATURE = "step2.setTemperature"; // [2]
    public static final String SVAR_STEP2_CORE_SET_TEMPERATURE = "step2.coreSetTemperature"; // [2]
    public static final String SVAR_STEP2_REMAINING_TIME = "step2.remainingTime";    // [4]
    public static final String SVAR_STEP3_FUNCTION_NUMBER = "step3.functionNumber";
    public static final String SVAR_STEP3_SET_TEMPERATURE = "step3.setTemperature"; // [2]
    public static final String SVAR_STEP3_CORE_SET_TEMPERATURE = "step3.coreSetTemperature"; // [2]
    public static final String SVAR_STEP3_REMAINING_TIME = "step3.remainingTime";    // [4]
    public static final String SVAR_STEP4_FUNCTION_NUMBER = "step4.functionNumber";
    public static final String SVAR_STEP4_SET_TEMPERATURE = "step4.setTemperature"; // [2]
    public static final String SVAR_STEP4_CORE_SET_TEMPERATURE = "step4.coreSetTemperature"; // [2]
    public static final String SVAR_STEP4_REMAINING_TIME = "step4.remainingTime"; // [4]
    //
    // microwave data
    //
    public static final String SVAR_STEP1_MICROWAVE_REMAINING_TIME = "step1.microwaveRemainingTime"; // [4]
    public static final String SVAR_STEP1_MICROWAVE_POWER = "step1.microwavePower"; // [1]
    public static final String SVAR_STEP2_MICROWAVE_REMAINING_TIME = "step2.microwaveRemainingTime"; // [4]
    public static final String SVAR_STEP2_MICROWAVE_POWER = "step2.microwavePower"; // [1]
    public static final String SVAR_STEP3_MICROWAVE_REMAINING_TIME = "step3.microwaveRemainingTime"; // [4]
    public static final String SVAR_STEP3_MICROWAVE_POWER = "step3.microwavePower"; // [1]
    public static final String SVAR_STEP4_MICROWAVE_REMAINING_TIME = "step4.microwaveRemainingTime"; // [4]
    public static final String SVAR_STEP4_MICROWAVE_POWER = "step4.microwavePower"; // [1]
      
	
	/**
	 * Appended to the parent's type to form this unit's type.
	 */
	private static final String TYPE_SUFFIX = "_PROGRAM";
	
    public BranemexOvenOwnProgram(BranemexOvenModel parent, byte slot, int mask) {
    	// The id gets a one-based slot number. For example, parent id "oven1" with slot 0 gives
    	// "oven1.1", and slot + 1 is an int, so no byte overflow occurs there.
    	super(parent.getType().concat(TYPE_SUFFIX), parent.getId() + "." + String.valueOf(slot + 1));
		this.parent = parent;
    	this.slot = slot;
    	this.mask = mask;
    }
    
    /**
     * The control unit is created only on the first call, so later calls reuse the same instance
     * and register it again.
     */
    void register(BundleContext bc) {
     	if (cu == null) {
     		cu = new DefaultControlUnit(this, null);
     	}
    	// register service
    	cu.registerService(bc, null);
    }
    
    
	/* (non-Javadoc)
	 * @see org.mbs.services.cu.generator.DefaultControlUnitModel#release()
	 */
	public void release() {
        // Unregister only if register ran; cu is then cleared, so a later register call builds a
        // new unit.
        if (cu != null) {
            cu.unregisterService();
        }
        cu = null;
		parent = null;
		slot = -1;
		steps = -1;
		super.release();
	}

	/* (non-Javadoc)
	 * @see org.mbs.services.cu.generator.DefaultControlUnitModel#getModelInitValues(java.util.Hashtable)
	 */
	protected Hashtable getModelInitValues(Hashtable table) {
		// The superclass values come first, and the program fields are added later by the parent's
		// read.
		table = super.getModelInitValues(table);
		if (parent != null) {
			// let the parent model read the program data
			steps = -1;
			parent.readOwnProgram(this);
		}
		return table;
	}
	
	/**
	 * Decodes one block of program data. Bytes 0 and 1 of each block are not read here, and every
	 * field is taken from offset 2 onward.
	 */
	protected void handleProgramData(int block, byte [] data) {
		Number st;
		switch (block) {
			case 0:
				// program data
				updateSV(SVAR_NAME, new String(data, 2, BranemexOvenModel.getStringLength(data, 2, 15)));
				int autoPrgId = -1;
				if ((mask & MASK_AUTOMATIC) != 0) {
					// Masking with 0xff stops sign extension. For example, data[17]=0x01 and
					// data[18]=0x9C give 412, whereas the raw byte 0x9C alone would read as -100.
					autoPrgId = ((data[17] & 0xff) << 8) | (data[18] & 0xff);
					GWUtils.updateIntSV(this, stateVarValues, SVAR_AUTOMATIC_PROGRAM_ID, autoPrgId);
					GWUtils.updateIntSV(this, stateVarValues, SVAR_AUTOMATIC_PROGRAM_VALUE, ((data[19] & 0xff) << 8) | (data[20] & 0xff));
				}
				// The value is a signed byte, so raw values 128 to 255 arrive negative.
				byte stepNumber = (mask & MASK_STEP) != 0 ? data[21] : 1;
				GWUtils.updateByteSV(this, stateVarValues, SVAR_STEP_NUMBER, stepNumber);
				if ((mask & MASK_INDICATIONS) != 0) {
					updateSV(SVAR_INDICATION_GREASE_FILTER, data[22] != 0 ? Boolean.TRUE : Boolean.FALSE);
					GWUtils.updateByteSV(this, stateVarValues, SVAR_INDICATION_SHELF, data[23]);
				}
				updateSV(SVAR_INDICATION_PROGRAM_STORED, data[24] != 0 ? Boolean.TRUE : Boolean.FALSE);
				// autoPrgId stays -1 when MASK_AUTOMATIC is clear, so only the step number
				// decides. Step numbers 1-2 need one step block, and 3 or more need two; for
				// example, 3 gives 2, with steps 1-2 in block 1 and step 3 in block 2.
				if (autoPrgId > 0 || stepNumber <= 0) {
					// automatic program or no steps: no step blocks to read
					steps = 0;
				} else {
					steps = stepNumber < 3 ? 1 : 2;
				}
				break;
			case 1:
				// step 1
				GWUtils.updateByteSV(this, stateVarValues, SVAR_STEP1_FUNCTION_NUMBER, data[2]);
				GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP1_SET_TEMPERATURE, ((data[3] & 0xff) << 8) | (data[4] & 0xff));
				if ((mask & MASK_CORE_TEMP) != 0) {
					GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP1_CORE_SET_TEMPERATURE, ((data[5] & 0xff) << 8) | (data[6] & 0xff));
				}
				GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP1_REMAINING_TIME, GWUtils.getInt(data, 7));
				if ((mask & MASK_MICROWAVE) != 0) {
					GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP1_MICROWAVE_REMAINING_TIME, GWUtils.getInt(data, 11));
					GWUtils.updateByteSV(this, stateVarValues, SVAR_STEP1_MICROWAVE_POWER, data[15]);
				}
				// step 2 if any (starts at 22)
				st = (Number)stateVarValues.get(SVAR_STEP_NUMBER);
				if (st == null || st.intValue() > 1) {
					GWUtils.updateByteSV(this, stateVarValues, SVAR_STEP2_FUNCTION_NUMBER, data[22]);
					GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP2_SET_TEMPERATURE, ((data[23] & 0xff) << 8) | (data[24] & 0xff));
					if ((mask & MASK_CORE_TEMP) != 0) {
						GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP2_CORE_SET_TEMPERATURE, ((data[25] & 0xff) << 8) | (data[26] & 0xff));
					}
					GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP2_REMAINING_TIME, GWUtils.getInt(data, 27));
					if ((mask & MASK_MICROWAVE) != 0) {
						GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP2_MICROWAVE_REMAINING_TIME, GWUtils.getInt(data, 31));
						GWUtils.updateByteSV(this, stateVarValues, SVAR_STEP2_MICROWAVE_POWER, data[35]);
					}
				}
				break;
			case 2:
				// step 3
				GWUtils.updateByteSV(this, stateVarValues, SVAR_STEP3_FUNCTION_NUMBER, data[2]);
				GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP3_SET_TEMPERATURE, ((data[3] & 0xff) << 8) | (data[4] & 0xff));
				if ((mask & MASK_CORE_TEMP) != 0) {
					GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP3_CORE_SET_TEMPERATURE, ((data[5] & 0xff) << 8) | (data[6] & 0xff));
				}
				GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP3_REMAINING_TIME, GWUtils.getInt(data, 7));
				if ((mask & MASK_MICROWAVE) != 0) {
					GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP3_MICROWAVE_REMAINING_TIME, GWUtils.getInt(data, 11));
					GWUtils.updateByteSV(this, stateVarValues, SVAR_STEP3_MICROWAVE_POWER, data[15]);
				}
				// step 4 if any (starts at 22)
				st = (Number)stateVarValues.get(SVAR_STEP_NUMBER);
				if (st == null || st.intValue() > 3) {
					GWUtils.updateByteSV(this, stateVarValues, SVAR_STEP4_FUNCTION_NUMBER, data[22]);
					GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP4_SET_TEMPERATURE, ((data[23] & 0xff) << 8) | (data[24] & 0xff));
					if ((mask & MASK_CORE_TEMP) != 0) {
						GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP4_CORE_SET_TEMPERATURE, ((data[25] & 0xff) << 8) | (data[26] & 0xff));
					}
					GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP4_REMAINING_TIME, GWUtils.getInt(data, 27));
					if ((mask & MASK_MICROWAVE) != 0) {
						GWUtils.updateIntSV(this, stateVarValues, SVAR_STEP4_MICROWAVE_REMAINING_TIME, GWUtils.getInt(data, 31));
						GWUtils.updateByteSV(this, stateVarValues, SVAR_STEP4_MICROWAVE_POWER, data[35]);
					}
				}
				break;
			// Block numbers other than 0, 1 and 2 are ignored without changing any state.
			default:
				break;
		}
	}
	

}
