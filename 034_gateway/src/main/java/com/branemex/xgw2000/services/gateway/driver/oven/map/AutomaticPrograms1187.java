/*
 * Converts automatic program ids to name ids for a single fixed type string and software version
 * through a hard-coded switch table. The type and version getters say which table this is, and
 * getName does the conversion. The class holds no state, so the order of calls does not matter.
 * Because many program ids share a name id, the mapping works in one direction only.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

public class AutomaticPrograms1187  implements AutomaticProgramsMapping {

	/**
	 * A constant that, together with the version number below, identifies the table held here.
	 */
	@Override
	public String getCUType() {
		return "OV_H4680_BM";
	}

	/**
	 * Fixed at 1187, the same value that appears in the class name.
	 */
	@Override
	public int getSoftwareVersion() {
		return 1187;
	}

	// Maps an automatic program id to its name id, -1 if the id is unknown
	@Override
	public int getName(int id) {
		// Cases return immediately and never fall through; an id without a case, zero or negative
		// included, ends at the return below the switch.
		switch (id)
		{
			// Ids 1 through 16 are all present; getName(12) returns 185, the same result as
			// getName(3) and getName(70).
			case 1:
				return 187;
			case 2:
				return 209;
			case 3:
				return 185;
			case 4:
				return 212;
			case 5:
				return 372;
			case 6:
				return 153;
			case 7:
				return 462;
			case 8:
				return 101;
			case 9:
				return 471;
			case 10:
				return 187;
			case 11:
				return 209;
			case 12:
				return 185;
			case 13:
				return 212;
			case 14:
				return 153;
			case 15:
				return 462;
			case 16:
				return 471;
			// No case exists for 17 to 27 or 29 to 60, so getName(30) returns -1.
			case 28:
				return 187;
			case 61:
				return 209;
			case 70:
				return 185;
			case 71:
				return 61;
			case 72:
				return 61;
			case 73:
				return 61;
			case 74:
				return 61;
			case 75:
				return 90;
			case 76:
				return 90;
			case 77:
				return 90;
			case 78:
				return 90;
			case 79:
				return 90;
			case 80:
				return 90;
			case 81:
				return 90;
			case 82:
				return 90;
			case 83:
				return 90;
			case 84:
				return 90;
			case 85:
				return 239;
			case 86:
				return 239;
			case 87:
				return 315;
			case 88:
				return 315;
			case 89:
				return 315;
			case 90:
				return 315;
			case 91:
				return 315;
			case 92:
				return 315;
			case 95:
				return 450;
			case 96:
				return 450;
			case 97:
				return 450;
			case 98:
				return 450;
			case 99:
				return 347;
			case 100:
				return 347;
			case 101:
				return 347;
			case 102:
				return 347;
			case 103:
				return 491;
			case 104:
				return 491;
			case 105:
				return 186;
			case 106:
				return 186;
			case 107:
				return 79;
			case 108:
				return 79;
			// Only the odd ids 117, 119, 121 and 123 are listed, so getName(122) returns -1 while
			// getName(119) gives 500.
			case 117:
				return 500;
			case 119:
				return 500;
			case 121:
				return 478;
			case 123:
				return 478;
			case 125:
				return 79;
			case 126:
				return 79;
			case 127:
				return 79;
			case 128:
				return 79;
			case 129:
				return 300;
			case 130:
				return 300;
			case 131:
				return 300;
			case 132:
				return 300;
			case 133:
				return 300;
			case 134:
				return 300;
			case 135:
				return 271;
			case 136:
				return 271;
			case 137:
				return 271;
			case 138:
				return 271;
			case 139:
				return 271;
			case 140:
				return 271;
			case 141:
				return 369;
			case 142:
				return 369;
			case 143:
				return 369;
			case 144:
				return 369;
			case 145:
				return 369;
			case 146:
				return 369;
			case 147:
				return 369;
			case 148:
				return 369;
			case 149:
				return 369;
			case 150:
				return 369;
			case 151:
				return 79;
			case 152:
				return 79;
			case 153:
				return 79;
			case 154:
				return 79;
			case 155:
				return 288;
			case 156:
				return 288;
			case 157:
				return 288;
			case 158:
				return 288;
			case 159:
				return 419;
			case 160:
				return 419;
			case 161:
				return 419;
			case 162:
				return 419;
			case 163:
				return 212;
			case 164:
				return 372;
			case 165:
				return 153;
			case 166:
				return 462;
		}
		// Since no case returns -1, this value only ever means the id has no entry.
		return -1;
	}
	
}
