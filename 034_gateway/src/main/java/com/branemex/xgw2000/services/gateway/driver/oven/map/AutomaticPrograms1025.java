/*
 * Supplies one AutomaticProgramsMapping: a fixed control unit type string, a fixed software
 * version number, and a lookup from automatic program id to name id. The class has no fields, so
 * the same id always gives the same answer. The lookup is a single switch in which every case
 * returns directly, so the order of the cases has no effect and nothing falls through.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

public class AutomaticPrograms1025 implements AutomaticProgramsMapping {

	@Override
	public String getCUType() {
		return "OV_H4680_BM";
	}

	@Override
	public int getSoftwareVersion() {
		return 1025;
	}

	// Maps an automatic program id to its name id, -1 for unknown ids.
	@Override
	public int getName(int automaticId) {
		// Several ids collapse onto one name id. For example, 75 to 84 all give 61 and 135 to 140
		// all give 229, so this lookup cannot be inverted.
		switch(automaticId) {
		case 1:
			return 150;
				
		case 2:
			return 171;
				
		case 3:
			return 148;
				
		case 4:
			return 173;
				
		case 5:
			return 321;
				
		case 6:
			return 120;
				
		case 7:
			return 372;
				
		case 8:
			return 73;
				
		case 9:
			return 380;
				
		// Ids 10 to 16 reuse the name ids of 1 to 7 and 9, without the value for 8. Tracing two of
		// them: 12 gives 148 like 3, and 15 gives 372 like 7.
		case 10:
			return 150;
				
		case 11:
			return 171;
				
		case 12:
			return 148;
				
		case 13:
			return 173;
				
		case 14:
			return 120;
				
		case 15:
			return 372;
				
		case 16:
			return 380;
				
		// Ids 17 to 27, 29 to 60 and 62 to 69 have no case and end at the final return with -1.
		case 28:
			return 150;
				
		case 61:
			return 171;
				
		case 70:
			return 148;
				
		case 71:
			return 35;
				
		case 72:
			return 35;
				
		case 73:
			return 35;
				
		case 74:
			return 35;
				
		case 75:
			return 61;
				
		case 76:
			return 61;
				
		case 77:
			return 61;
				
		case 78:
			return 61;
				
		case 79:
			return 61;
				
		case 80:
			return 61;
				
		case 81:
			return 61;
				
		case 82:
			return 61;
				
		case 83:
			return 61;
				
		case 84:
			return 61;
				
		case 85:
			return 195;
				
		case 86:
			return 195;
				
		case 87:
			return 267;
				
		case 88:
			return 267;
				
		case 89:
			return 267;
				
		case 90:
			return 267;
				
		case 91:
			return 267;
				
		case 92:
			return 267;
				
		// Ids 93, 94 and 109 to 116 have no case and give -1.
		case 95:
			return 368;
				
		case 96:
			return 368;
				
		case 97:
			return 368;
				
		case 98:
			return 368;
				
		case 99:
			return 296;
				
		case 100:
			return 296;
				
		case 101:
			return 296;
				
		case 102:
			return 296;
				
		case 103:
			return 395;
				
		case 104:
			return 395;
				
		case 105:
			return 149;
				
		case 106:
			return 149;
				
		case 107:
			return 50;
				
		case 108:
			return 50;
				
		// Only odd ids have cases between 117 and 123: 117 and 119 give 403, and 121 and 123 give
		// 386. The even ids 118 to 124 give -1.
		case 117:
			return 403;
				
		case 119:
			return 403;
				
		case 121:
			return 386;
				
		case 123:
			return 386;
				
		case 125:
			return 50;
				
		case 126:
			return 50;
				
		case 127:
			return 50;
				
		case 128:
			return 50;
				
		case 129:
			return 253;
				
		case 130:
			return 253;
				
		case 131:
			return 253;
				
		case 132:
			return 253;
				
		case 133:
			return 253;
				
		case 134:
			return 253;
				
		case 135:
			return 229;
				
		case 136:
			return 229;
				
		case 137:
			return 229;
				
		case 138:
			return 229;
				
		case 139:
			return 229;
				
		case 140:
			return 229;
				
		case 141:
			return 318;
				
		case 142:
			return 318;
				
		case 143:
			return 318;
				
		case 144:
			return 318;
				
		case 145:
			return 318;
				
		case 146:
			return 318;
				
		case 147:
			return 318;
				
		case 148:
			return 318;
				
		case 149:
			return 318;
				
		case 150:
			return 318;
				
		case 151:
			return 50;
				
		case 152:
			return 50;
				
		case 153:
			return 50;
				
		case 154:
			return 50;
				
		case 155:
			return 243;
				
		case 156:
			return 243;
				
		case 157:
			return 243;
				
		case 158:
			return 243;
				
		case 159:
			return 346;
				
		case 160:
			return 346;
				
		case 161:
			return 346;
				
		case 162:
			return 346;
				
		// Ids 163 to 166 repeat the name ids of 4 to 7: 173, 321, 120 and 372.
		case 163:
			return 173;
				
		case 164:
			return 321;
				
		case 165:
			return 120;
				
		case 166:
			return 372;
				
		}
		// Reached for 0, negative ids, ids above 166 and every gap listed above. No case yields
		// -1, so -1 marks an unknown id without ambiguity.
		return -1;
	}
}
