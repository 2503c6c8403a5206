/*
 * Supplies one AutomaticProgramsMapping: a fixed control unit type string, a fixed software
 * version number, and a lookup from automatic program id to name id. The class holds no state, so
 * results depend only on the id passed in. The lookup is one switch whose every case returns
 * immediately, so the order of the cases is irrelevant and no case falls through. Its type string
 * differs from the tables with the _BM suffix, and its ids run only up to 160.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

public class AutomaticPrograms1051 implements AutomaticProgramsMapping {

	@Override
	public String getCUType() {
		// Has no _BM suffix, unlike the other type strings in this package, so callers matching on
		// the exact string will treat it as a separate unit type.
		return "OV_H4680";
	}

	@Override
	public int getSoftwareVersion() {
		return 1051;
	}

	// Maps an automatic program id to its name id, -1 for unknown ids.
	@Override
	public int getName(int automaticId) {
		// Most ids come in runs that share one name id. The runs are mostly pairs, such as 7 and 8
		// giving 85, but some are longer, such as 1 to 6 all giving 58.
		switch(automaticId) {
		case 1:
			return 58;
				
		case 2:
			return 58;
				
		case 3:
			return 58;
				
		case 4:
			return 58;
				
		case 5:
			return 58;
				
		case 6:
			return 58;
				
		case 7:
			return 85;
				
		case 8:
			return 85;
				
		case 9:
			return 103;
				
		case 10:
			return 103;
				
		case 11:
			return 252;
				
		case 12:
			return 252;
				
		case 13:
			return 322;
				
		case 14:
			return 322;
				
		case 15:
			return 377;
				
		case 16:
			return 377;
				
		case 17:
			return 423;
				
		case 18:
			return 423;
				
		case 19:
			return 471;
				
		case 20:
			return 471;
				
		case 21:
			return 539;
				
		case 22:
			return 539;
				
		case 23:
			return 351;
				
		case 24:
			return 351;
				
		case 25:
			return 463;
				
		case 26:
			return 463;
				
		case 27:
			return 508;
				
		case 28:
			return 508;
				
		case 29:
			return 530;
				
		case 30:
			return 530;
				
		case 31:
			return 193;
				
		case 32:
			return 193;
				
		case 33:
			return 74;
				
		case 34:
			return 74;
				
		// Name id 388 comes from two separate runs, 35 to 42 and 116 to 121, so fourteen program
		// ids map to it.
		case 35:
			return 388;
				
		case 36:
			return 388;
				
		case 37:
			return 388;
				
		case 38:
			return 388;
				
		case 39:
			return 388;
				
		case 40:
			return 388;
				
		case 41:
			return 388;
				
		case 42:
			return 388;
				
		case 43:
			return 278;
				
		case 44:
			return 278;
				
		case 45:
			return 279;
				
		case 46:
			return 279;
				
		case 47:
			return 309;
				
		case 48:
			return 309;
				
		case 49:
			return 310;
				
		case 50:
			return 310;
				
		case 51:
			return 419;
				
		case 52:
			return 419;
				
		// The run for 419 has three ids, 51 to 53, which shifts the pairing so that 54 and 55
		// share 434.
		case 53:
			return 419;
				
		case 54:
			return 434;
				
		case 55:
			return 434;
				
		case 56:
			return 420;
				
		case 57:
			return 420;
				
		case 58:
			return 420;
				
		case 59:
			return 420;
				
		case 60:
			return 372;
				
		case 61:
			return 372;
				
		case 62:
			return 372;
				
		case 63:
			return 372;
				
		case 64:
			return 432;
				
		case 65:
			return 432;
				
		case 66:
			return 432;
				
		case 67:
			return 432;
				
		case 68:
			return 246;
				
		case 69:
			return 246;
				
		case 70:
			return 245;
				
		case 71:
			return 245;
				
		case 72:
			return 407;
				
		case 73:
			return 407;
				
		case 74:
			return 260;
				
		case 75:
			return 260;
				
		// Id 76 has no case, so it gives -1 between the pair 74 and 75 and the run 77 to 80.
		case 77:
			return 203;
				
		case 78:
			return 203;
				
		case 79:
			return 203;
				
		case 80:
			return 203;
				
		case 81:
			return 243;
				
		case 82:
			return 243;
				
		case 83:
			return 243;
				
		case 84:
			return 243;
				
		case 85:
			return 243;
				
		case 86:
			return 243;
				
		case 87:
			return 243;
				
		case 88:
			return 243;
				
		case 89:
			return 399;
				
		case 90:
			return 399;
				
		case 91:
			return 399;
				
		case 92:
			return 399;
				
		case 93:
			return 195;
				
		case 94:
			return 195;
				
		case 95:
			return 195;
				
		// Id 96 is the only id mapped to 282, and 97 and 98 pair on 307. Id 99 has no case and
		// gives -1.
		case 96:
			return 282;
				
		case 97:
			return 307;
				
		case 98:
			return 307;
				
		case 100:
			return 283;
				
		case 101:
			return 283;
				
		case 102:
			return 283;
				
		case 103:
			return 283;
				
		case 104:
			return 312;
				
		case 105:
			return 312;
				
		case 106:
			return 312;
				
		case 107:
			return 312;
				
		case 108:
			return 312;
				
		case 109:
			return 312;
				
		case 110:
			return 312;
				
		case 111:
			return 312;
				
		case 112:
			return 75;
				
		case 113:
			return 75;
				
		case 114:
			return 75;
				
		case 115:
			return 75;
				
		case 116:
			return 388;
				
		case 117:
			return 388;
				
		case 118:
			return 388;
				
		case 119:
			return 388;
				
		case 120:
			return 388;
				
		case 121:
			return 388;
				
		case 122:
			return 296;
				
		case 123:
			return 296;
				
		case 124:
			return 296;
				
		case 125:
			return 296;
				
		case 126:
			return 296;
				
		case 127:
			return 296;
				
		case 128:
			return 433;
				
		case 129:
			return 433;
				
		case 130:
			return 57;
				
		case 131:
			return 57;
				
		// Id 132 maps alone to 406, and 133 and 134 pair on 350.
		case 132:
			return 406;
				
		case 133:
			return 350;
				
		case 134:
			return 350;
				
		case 135:
			return 384;
				
		case 136:
			return 384;
				
		case 137:
			return 242;
				
		case 138:
			return 242;
				
		// Ids 139, 144 and 145 each stand alone, with their own name ids 439, 125 and 281.
		case 139:
			return 439;
				
		case 140:
			return 191;
				
		case 141:
			return 191;
				
		case 142:
			return 378;
				
		case 143:
			return 378;
				
		case 144:
			return 125;
				
		case 145:
			return 281;
				
		// Ids 146 to 151 have no case and give -1. From 152 the ids are again mostly single
		// entries, except for the pairs 154 and 155, 157 and 158, and 159 and 160.
		case 152:
			return 469;
				
		case 153:
			return 158;
				
		case 154:
			return 276;
				
		case 155:
			return 276;
				
		case 156:
			return 405;
				
		case 157:
			return 446;
				
		case 158:
			return 446;
				
		case 159:
			return 438;
				
		case 160:
			return 438;
				
		}
		// Reached for 0, negative ids, ids above 160, and the gaps at 76, 99 and 146 to 151. No
		// case returns -1, so that value marks an unknown id.
		return -1;
	}
}
