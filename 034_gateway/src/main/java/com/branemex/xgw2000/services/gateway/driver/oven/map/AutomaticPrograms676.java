/*
 * Maps the controller's program ids to int name codes for one pairing of control-unit type and
 * software version 676, through the AutomaticProgramsMapping interface. getCUType and
 * getSoftwareVersion return fixed values that identify this table, and getName does the lookup.
 * The class keeps no state, so its methods can be called in any order.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

public class AutomaticPrograms676 implements AutomaticProgramsMapping {

	@Override
	public String getCUType() {
		return "OV_H4680_BM";
	}

	@Override
	public int getSoftwareVersion() {
		return 676;
	}

	@Override
	public int getName(int id) {
		switch (id) {
			case 1:
				return 261;
			case 2:
				return 42;
			case 3:
				return 43;
			case 4:
				return 325;
			case 5:
				return 321;
			case 6:
				return 324;
			case 7:
				return 322;
			case 8:
				return 266;
			case 9:
				return 323;
			case 10:
				return 261;
			case 11:
				return 42;
			case 12:
				return 43;
			case 13:
				return 325;
			case 14:
				return 324;
			case 15:
				return 322;
			case 16:
				return 323;
			case 24:
				return 123;
			case 25:
				return 123;
			case 26:
				return 123;
			case 27:
				return 123;
			case 28:
				return 261;
			case 61:
				return 42;
			case 70:
				return 43;
			case 71:
				return 113;
			case 72:
				return 113;
			case 73:
				return 113;
			case 74:
				return 113;
			case 75:
				return 68;
			case 76:
				return 68;
			case 77:
				return 68;
			case 78:
				return 68;
			case 79:
				return 68;
			case 80:
				return 68;
			case 81:
				return 68;
			case 82:
				return 68;
			case 83:
				return 68;
			case 84:
				return 68;
			case 85:
				return 92;
			case 86:
				return 92;
			case 87:
				return 105;
			case 88:
				return 105;
			case 89:
				return 105;
			case 90:
				return 105;
			case 91:
				return 105;
			case 92:
				return 105;
			case 95:
				return 129;
			case 96:
				return 129;
			case 97:
				return 129;
			case 98:
				return 129;
			case 99:
				return 109;
			case 100:
				return 109;
			case 101:
				return 109;
			case 102:
				return 109;
			case 103:
				return 83;
			case 104:
				return 83;
			case 105:
				return 128;
			case 106:
				return 128;
			case 115:
				return 558;
			case 116:
				return 558;
			case 117:
				return 558;
			case 118:
				return 558;
			case 119:
				return 558;
			case 120:
				return 558;
			case 121:
				return 558;
			case 122:
				return 558;
			case 123:
				return 128;
			case 124:
				return 128;
			case 125:
				return 128;
			case 126:
				return 128;
			case 127:
				return 47;
			// Ids 161 to 164 repeat the codes of ids 4 to 7 (325, 321, 324, 322).
			case 128:
				return 47;
			case 129:
				return 47;
			case 130:
				return 47;
			case 131:
				return 47;
			case 132:
				return 47;
			case 133:
				return 46;
			case 134:
				return 46;
			case 135:
				return 46;
			case 136:
				return 46;
			case 137:
				return 46;
			case 138:
				return 46;
			case 139:
				return 48;
			case 140:
				return 48;
			case 141:
				return 48;
			case 142:
				return 48;
			case 143:
				return 48;
			case 144:
				return 48;
			case 145:
				return 48;
			case 146:
				return 48;
			case 147:
				return 48;
			case 148:
				return 48;
			case 149:
				return 128;
			case 150:
				return 128;
			case 151:
				return 128;
			case 152:
				return 128;
			case 153:
				return 54;
			case 154:
				return 54;
			case 155:
				return 54;
			case 156:
				return 54;
			case 157:
				return 55;
			case 158:
				return 55;
			case 159:
				return 55;
			case 160:
				return 55;
			case 161:
				return 325;
			case 162:
				return 321;
			case 163:
				return 324;
			case 164:
				return 322;
			// Negative ids and any id without a case land here.
			default:
				return -1;
		}
	}

}
