/*
 * Maps automatic program ids to name ids for the type string "ST_X5000C" through the
 * AutomaticProgramsMapping methods. The class holds no state, so its methods can be called in any
 * order and always give the same results.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

public class AutomaticProgramsST_X5000C implements AutomaticProgramsMapping {

	public String getCUType() {
	
		return "ST_X5000C";
	}

	public int getSoftwareVersion() {
		// Always 0, whatever the calling context.
		return 0;
	}
	
	/** Maps an automatic program id to its name id, -1 if there is none. */
	public int getName(int i) {
		// The switch is the whole lookup table: for example, id 5 yields 32789, while id 2 yields
		// -1, the value meaning no name id.
		switch ( i ) {
		 	case 1: return  32773;
			case 2: return     -1;
			case 3: return     -1;
			case 4: return     -1;
			case 5: return  32789;
			case 6: return  32806;
			case 7: return  32863;
			case 8: return  32879;
			case 9: return  32949;
			case 10: return 32963;
			case 11: return 32964;
			case 12: return    -1;
			case 13: return 32990;
			case 14: return 33024;
			case 15: return 33069;
			case 16: return 33109;
			case 17: return 32780;
			case 18: return 32957;
			case 19: return 33032;
			case 20: return 33033;
			case 21: return 33062;
			// Ids 41 through 45 all share name id 32976, so a reverse lookup from name id back to
			// a program id is not unique.
			case 22: return 33084;
			case 23: return 33105;
			case 24: return 32781;
			case 25: return 32840;
			case 26: return 32921;
			case 27: return 32954;
			case 28: return 32966;
			case 29: return 33010;
			case 30: return 33070;
			case 31: return 33093;
			case 32: return    -1;
			case 33: return    -1;
			case 34: return    -1;
			case 35: return 33092;
			case 36: return 32786;
			case 37: return 33087;
			// Entries are not ordered by name id: 57 maps to 32873 and 58 maps to 32872, so don't
			// assume the ids rise.
			case 38: return 32951;
			case 39: return 32814;
			case 40: return 32913;
			case 41: return 32976;
			case 42: return 32976;
			case 43: return 32976;
			case 44: return 32976;
			case 45: return 32976;
			case 46: return 32831;
			case 47: return 32899;
			case 48: return 32902;
			case 49: return 32919;
			case 50: return 32938;
			case 51: return 32942;
			case 52: return 33004;
			case 53: return 33007;
			case 54: return 33013;
			case 55: return    -1;
			case 56: return    -1;
			case 57: return 32873;
			case 58: return 32872;
			case 59: return 32885;
			case 60: return 32910;
			case 61: return 32995;
			case 62: return 32996;
			case 63: return    -1;
			case 64: return 33104;
			case 65: return 32820;
			case 66: return 32822;
			case 67: return 32847;
			case 68: return 32866;
			case 69: return 32982;
			case 70: return 32815;
			case 71: return 32845;
			case 72: return 32894;
			case 73: return 32912;
			case 74: return 32934;
			case 75: return 32935;
			case 76: return 33014;
			case 77: return 33034;
			case 78: return    -1;
			case 79: return    -1;
			// Ids outside 1 to 79, including 0 and negatives, land here and get -1, the same value
			// as a listed id with no name.
			default: return -1;
		}
	}	
}
