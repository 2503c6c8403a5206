/*
 * Maps the automatic program ids of control-unit type "OV_H4680_BM" at software version 802 to
 * name ids through one switch in getName. Nothing is stored, so each call stands alone. Many ids
 * share a name id, and ids without a case, such as 17 to 27 or 107 to 114, return -1.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

public class AutomaticPrograms802 implements AutomaticProgramsMapping {

	/**
	 * AutomaticPrograms851 and 852 return this same type string, so among those three tables only
	 * getSoftwareVersion tells them apart.
	 */
	@Override
	public String getCUType() {
		return "OV_H4680_BM";
	}

	@Override
	public int getSoftwareVersion() {
		return 802;
	}

	// Name id of the given automatic program, or -1 if the id is unknown
	@Override
	public int getName(int automaticId) {
		// Ids 10 to 16 reuse the name ids of 1, 2, 3, 4, 6, 7 and 9 in that order, skipping 5 and
		// 8. For example, 10 gives 142 like 1, and 14 gives 168 like 6. A new id must not repeat
		// an existing case label, since Java rejects duplicate labels.
		switch (automaticId) {
		case 1:  return 142;
		case 2:  return 24;
		case 3:  return 25;
		case 4:  return 169;
		case 5:  return 165;
		case 6:  return 168;
		case 7:  return 166;
		case 8:  return 147;
		case 9:  return 167;
		case 10:  return 142;
		case 11:  return 24;
		case 12:  return 25;
		case 13:  return 169;
		case 14:  return 168;
		case 15:  return 166;
		case 16:  return 167;
		// 28, 61 and 70 give the name ids of 1, 2 and 3.
		case 28:  return 142;
		case 61:  return 24;
		case 70:  return 25;
		case 71:  return 51;
		case 72:  return 51;
		case 73:  return 51;
		case 74:  return 51;
		case 75:  return 36;
		case 76:  return 36;
		case 77:  return 36;
		case 78:  return 36;
		case 79:  return 36;
		case 80:  return 36;
		case 81:  return 36;
		case 82:  return 36;
		case 83:  return 36;
		case 84:  return 36;
		case 85:  return 44;
		case 86:  return 44;
		case 87:  return 48;
		case 88:  return 48;
		case 89:  return 48;
		case 90:  return 48;
		case 91:  return 48;
		case 92:  return 48;
		case 95:  return 54;
		case 96:  return 54;
		case 97:  return 54;
		case 98:  return 54;
		case 99:  return 49;
		case 100:  return 49;
		case 101:  return 49;
		case 102:  return 49;
		case 103:  return 43;
		case 104:  return 43;
		case 105:  return 53;
		case 106:  return 53;
		// Only odd ids are listed from 115 to 121, so 116, 118 and 120 return -1.
		case 115:  return 283;
		case 117:  return 283;
		case 119:  return 283;
		case 121:  return 283;
		case 123:  return 53;
		case 124:  return 53;
		case 125:  return 53;
		case 126:  return 53;
		case 127:  return 27;
		case 128:  return 27;
		case 129:  return 27;
		case 130:  return 27;
		case 131:  return 27;
		case 132:  return 27;
		case 133:  return 26;
		case 134:  return 26;
		case 135:  return 26;
		case 136:  return 26;
		case 137:  return 26;
		case 138:  return 26;
		case 139:  return 28;
		case 140:  return 28;
		case 141:  return 28;
		case 142:  return 28;
		case 143:  return 28;
		case 144:  return 28;
		case 145:  return 28;
		case 146:  return 28;
		case 147:  return 28;
		case 148:  return 28;
		case 149:  return 53;
		case 150:  return 53;
		case 151:  return 53;
		case 152:  return 53;
		case 153:  return 30;
		case 154:  return 30;
		case 155:  return 30;
		case 156:  return 30;
		case 157:  return 31;
		case 158:  return 31;
		case 159:  return 31;
		case 160:  return 31;
		// 161 to 164 repeat the name ids of 4 to 7 in order, and 165 and 166 share 342. In 851
		// this repeat sits at 163 to 166.
		case 161:  return 169;
		case 162:  return 165;
		case 163:  return 168;
		case 164:  return 166;
		case 165:  return 342;
		case 166:  return 342;
		}
		// Zero, negative ids and ids above 166 also end here.
		return -1;
	}

}
