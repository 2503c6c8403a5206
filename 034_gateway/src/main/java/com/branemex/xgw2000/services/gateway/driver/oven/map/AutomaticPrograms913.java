/*
 * Maps the automatic program ids of control-unit type "OV_H4680" at software version 913 to name
 * ids through a stateless switch in getName, returning -1 for any id without a case. Unlike the
 * "OV_H4680_BM" tables, ids here run from 1 to 160 with few gaps. They mostly come in pairs or
 * short runs that share a name id. AutomaticPrograms914 lists exactly the same ids in the same
 * runs but with a different name id at every id, so a change to which ids exist or how they group
 * has to be made in both files.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

public class AutomaticPrograms913 implements AutomaticProgramsMapping {

	/**
	 * Only AutomaticPrograms914 shares this type string, so the version number is what tells the
	 * two apart.
	 */
	@Override
	public String getCUType() {
		return "OV_H4680";
	}

	@Override
	public int getSoftwareVersion() {
		return 913;
	}

	// Name id of the given automatic program, or -1 if the id is unknown
	@Override
	public int getName(int automaticId) {
		switch (automaticId) {
		// Ids 1 to 6 all give 58. From 7 to 34 the ids go in pairs: for example, 7 and 8 both give
		// 85.
		case 1: return 58;
		case 2: return 58;
		case 3: return 58;
		case 4: return 58;
		case 5: return 58;
		case 6: return 58;
		case 7: return 85;
		case 8: return 85;
		case 9: return 103;
		case 10: return 103;
		case 11: return 252;
		case 12: return 252;
		case 13: return 322;
		case 14: return 322;
		case 15: return 377;
		case 16: return 377;
		case 17: return 423;
		case 18: return 423;
		case 19: return 471;
		case 20: return 471;
		case 21: return 539;
		case 22: return 539;
		case 23: return 351;
		case 24: return 351;
		case 25: return 463;
		case 26: return 463;
		case 27: return 508;
		case 28: return 508;
		case 29: return 530;
		case 30: return 530;
		case 31: return 193;
		case 32: return 193;
		case 33: return 74;
		case 34: return 74;
		// 35 to 42 and 116 to 121 both give 388. This is the only name id in this table shared by
		// two separate runs.
		case 35: return 388;
		case 36: return 388;
		case 37: return 388;
		case 38: return 388;
		case 39: return 388;
		case 40: return 388;
		case 41: return 388;
		case 42: return 388;
		case 43: return 278;
		case 44: return 278;
		case 45: return 279;
		case 46: return 279;
		case 47: return 309;
		case 48: return 309;
		case 49: return 310;
		case 50: return 310;
		case 51: return 419;
		case 52: return 419;
		case 53: return 419;
		case 54: return 434;
		case 55: return 434;
		case 56: return 420;
		case 57: return 420;
		case 58: return 420;
		case 59: return 420;
		case 60: return 372;
		case 61: return 372;
		case 62: return 372;
		case 63: return 372;
		case 64: return 432;
		case 65: return 432;
		case 66: return 432;
		case 67: return 432;
		case 68: return 246;
		case 69: return 246;
		case 70: return 245;
		case 71: return 245;
		case 72: return 407;
		case 73: return 407;
		case 74: return 260;
		case 75: return 260;
		// 76 has no case, so it returns -1 between the run ending at 75 and the one starting at
		// 77.
		case 77: return 203;
		case 78: return 203;
		case 79: return 203;
		case 80: return 203;
		case 81: return 243;
		case 82: return 243;
		case 83: return 243;
		case 84: return 243;
		case 85: return 243;
		case 86: return 243;
		case 87: return 243;
		case 88: return 243;
		case 89: return 399;
		case 90: return 399;
		case 91: return 399;
		case 92: return 399;
		case 93: return 195;
		case 94: return 195;
		case 95: return 195;
		// 96 stands alone with 282. 99 has no case and returns -1.
		case 96: return 282;
		case 97: return 307;
		case 98: return 307;
		case 100: return 283;
		case 101: return 283;
		case 102: return 283;
		case 103: return 283;
		case 104: return 312;
		case 105: return 312;
		case 106: return 312;
		case 107: return 312;
		case 108: return 312;
		case 109: return 312;
		case 110: return 312;
		case 111: return 312;
		case 112: return 75;
		case 113: return 75;
		case 114: return 75;
		case 115: return 75;
		case 116: return 388;
		case 117: return 388;
		case 118: return 388;
		case 119: return 388;
		case 120: return 388;
		case 121: return 388;
		case 122: return 296;
		case 123: return 296;
		case 124: return 296;
		case 125: return 296;
		case 126: return 296;
		case 127: return 296;
		case 128: return 433;
		case 129: return 433;
		case 130: return 57;
		case 131: return 57;
		// 96, 132, 139, 144, 145, 152, 153 and 156 are single entries, each with its own name id.
		case 132: return 406;
		case 133: return 350;
		case 134: return 350;
		case 135: return 384;
		case 136: return 384;
		case 137: return 242;
		case 138: return 242;
		case 139: return 439;
		case 140: return 191;
		case 141: return 191;
		case 142: return 378;
		case 143: return 378;
		case 144: return 125;
		case 145: return 281;
		// 146 to 151 have no case, so the table resumes at 152 after six ids that return -1.
		case 152: return 469;
		case 153: return 158;
		case 154: return 276;
		case 155: return 276;
		case 156: return 405;
		case 157: return 446;
		case 158: return 446;
		case 159: return 438;
		case 160: return 438;
		}
		// Zero, negative ids, 76, 99, 146 to 151 and ids above 160 all reach this line.
		return -1;
	}

}
