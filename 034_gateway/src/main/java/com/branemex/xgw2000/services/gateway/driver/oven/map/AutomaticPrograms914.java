/*
 * Maps the automatic program ids of control-unit type "OV_H4680" at software version 914 to name
 * ids through a stateless switch in getName, with -1 for any id lacking a case. Its ids and its
 * runs of ids sharing a name id match AutomaticPrograms913 exactly. However, every listed id gives
 * a larger name id here: id 1 gives 62 here and 58 in 913. Inside this table, the only name id
 * shared by two separate runs is 394, for 35 to 42 and 116 to 121.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

public class AutomaticPrograms914 implements AutomaticProgramsMapping {

	/**
	 * This is the same type string as 913, so getSoftwareVersion alone separates the two tables.
	 */
	@Override
	public String getCUType() {
		return "OV_H4680";
	}

	@Override
	public int getSoftwareVersion() {
		return 914;
	}

	// Name id of the given automatic program, or -1 if the id is unknown
	@Override
	public int getName(int automaticId) {
		switch (automaticId) {
		// The difference from 913 is not a constant offset. 1 gives 62 against 58, and 17 gives
		// 439 against 423, so these values cannot be derived from 913's by adding a fixed amount.
		case 1: return 62;
		case 2: return 62;
		case 3: return 62;
		case 4: return 62;
		case 5: return 62;
		case 6: return 62;
		case 7: return 89;
		case 8: return 89;
		case 9: return 107;
		case 10: return 107;
		case 11: return 256;
		case 12: return 256;
		case 13: return 326;
		case 14: return 326;
		case 15: return 382;
		case 16: return 382;
		case 17: return 439;
		case 18: return 439;
		case 19: return 487;
		case 20: return 487;
		case 21: return 554;
		case 22: return 554;
		case 23: return 355;
		case 24: return 355;
		case 25: return 479;
		case 26: return 479;
		case 27: return 523;
		case 28: return 523;
		case 29: return 545;
		case 30: return 545;
		case 31: return 200;
		case 32: return 200;
		case 33: return 78;
		case 34: return 78;
		case 35: return 394;
		case 36: return 394;
		case 37: return 394;
		case 38: return 394;
		case 39: return 394;
		case 40: return 394;
		case 41: return 394;
		case 42: return 394;
		case 43: return 281;
		case 44: return 281;
		case 45: return 282;
		case 46: return 282;
		case 47: return 313;
		case 48: return 313;
		case 49: return 314;
		case 50: return 314;
		case 51: return 436;
		case 52: return 436;
		case 53: return 436;
		case 54: return 450;
		case 55: return 450;
		case 56: return 438;
		case 57: return 438;
		case 58: return 438;
		case 59: return 438;
		case 60: return 377;
		case 61: return 377;
		case 62: return 377;
		case 63: return 377;
		case 64: return 448;
		case 65: return 448;
		case 66: return 448;
		case 67: return 448;
		case 68: return 250;
		case 69: return 250;
		case 70: return 249;
		case 71: return 249;
		case 72: return 413;
		case 73: return 413;
		case 74: return 264;
		case 75: return 264;
		// 76 is skipped and returns -1. Adding it takes one new case label, and repeating a label
		// already present would not compile.
		case 77: return 210;
		case 78: return 210;
		case 79: return 210;
		case 80: return 210;
		case 81: return 247;
		case 82: return 247;
		case 83: return 247;
		case 84: return 247;
		case 85: return 247;
		case 86: return 247;
		case 87: return 247;
		case 88: return 247;
		case 89: return 405;
		case 90: return 405;
		case 91: return 405;
		case 92: return 405;
		case 93: return 202;
		case 94: return 202;
		case 95: return 202;
		case 96: return 285;
		case 97: return 311;
		case 98: return 311;
		case 100: return 286;
		case 101: return 286;
		case 102: return 286;
		case 103: return 286;
		case 104: return 316;
		case 105: return 316;
		case 106: return 316;
		case 107: return 316;
		case 108: return 316;
		case 109: return 316;
		case 110: return 316;
		case 111: return 316;
		case 112: return 79;
		case 113: return 79;
		case 114: return 79;
		case 115: return 79;
		case 116: return 394;
		case 117: return 394;
		case 118: return 394;
		case 119: return 394;
		case 120: return 394;
		case 121: return 394;
		case 122: return 300;
		case 123: return 300;
		case 124: return 300;
		case 125: return 300;
		case 126: return 300;
		case 127: return 300;
		case 128: return 449;
		case 129: return 449;
		case 130: return 61;
		case 131: return 61;
		case 132: return 412;
		case 133: return 354;
		case 134: return 354;
		// 135 and 136 give 388, the value 913 uses for 35 to 42, so the same number appears at
		// different ids in the two tables.
		case 135: return 388;
		case 136: return 388;
		case 137: return 246;
		case 138: return 246;
		// 139 gives 455 here. 439, which 913 uses at 139, appears here at 17 and 18 instead.
		case 139: return 455;
		case 140: return 198;
		case 141: return 198;
		case 142: return 383;
		case 143: return 383;
		case 144: return 130;
		case 145: return 284;
		// 146 to 151 have no case and return -1, as 76 and 99 do.
		case 152: return 485;
		case 153: return 163;
		case 154: return 287;
		case 155: return 287;
		case 156: return 411;
		case 157: return 462;
		case 158: return 462;
		case 159: return 454;
		case 160: return 454;
		}
		// Zero, negative ids and ids above 160 also end here.
		return -1;
	}

}
