/*
 * Supplies the automatic-program table for control unit type "OV_H4000" at software version 0x39e,
 * through the AutomaticProgramsMapping interface. A caller can match getCUType and
 * getSoftwareVersion against a unit, then pass program ids to getName to get name ids. The class
 * holds no state, so its methods can be called in any order and any number of times.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

/**
 * The type and version getters return constants, so every instance describes the same unit and
 * software version.
 */
public class AutomaticPrograms926 implements AutomaticProgramsMapping{

	@Override
	public String getCUType() {
		// Returned as a fixed string and compared by callers against a unit's reported type;
		// changing it makes this table stop matching that type.
		return "OV_H4000";
	}

	@Override
	public int getSoftwareVersion() {
		// Written in hex like the name ids below; any change must keep the same numeric value to
		// match the same software version.
		return 0x39e;
	}

	// Maps an automatic program id to its name id, -1 if unknown.
	@Override
	public int getName(int id) {
		// The mapping is many-to-one, and most ids come in runs that share one name id. For
		// example, ids 1 to 6 all give 0x52, and ids 7 and 8 both give 0x2d.
		switch(id) {
		case 1:
			return 0x52;
		case 2:
			return 0x52;
		case 3:
			return 0x52;
		case 4:
			return 0x52;
		case 5:
			return 0x52;
		case 6:
			return 0x52;
		case 7:
			return 0x2d;
		case 8:
			return 0x2d;
		case 9:
			return 0x30;
		case 10:
			return 0x30;
		// Ids 11 and 12 have no case, so they fall to the default and give -1.
		case 13:
			return 0x43;
		case 14:
			return 0x43;
		case 15:
			return 0x4c;
		case 16:
			return 0x4c;
		case 17:
			return 0x51; 
		case 18:
			return 0x51; 
		case 19:
			return 0x57;
		case 20:
			return 0x57;
		case 21:
			return 0x5d;
		case 22:
			return 0x5d;
		case 23:
			return 0x60;
		case 24:
			return 0x60;
		case 25:
			return 0x4f;
		case 26:
			return 0x4f;
		case 27:
			return 0x5b;
		case 28:
			return 0x5b;
		case 29:
			return 0x5e;
		case 30:
			return 0x5e;
		case 31:
			return 0x5f;
		case 32:
			return 0x5f;
		case 33:
			return 0x3b;
		case 34:
			return 0x3b;
		case 35:
			return 0x5c;
		case 36:
			return 0x5c;
		case 37:
			// Name id 0x22 is returned here for ids 37 to 44 and again for ids 118 to 123, so a
			// name id cannot be mapped back to a single program id.
			return 0x22;
		case 38:
			return 0x22;
		case 39:
			return 0x22;
		case 40:
			return 0x22;
		case 41: 
			return 0x22;
			
		case 42: 
			return 0x22;
			
		case 43: 
			return 0x22;
			
		case 44: 
			return 0x22;
		case 45:
			return 0x46;
		case 46:
			return 0x46;
		case 47:
			return 0x47;
		case 48:
			return 0x47;
		case 49:
			return 0x4a;
		case 50:
			return 0x4a;
		case 51:
			return 0x4b; //75
		case 52:
			return 0x4b; //75
		case 53:
			return 0x55;
		case 54:
			return 0x55;
		case 55:
			return 0x55;
		case 56:
			return 0x59;
		case 57:
			return 0x59; //89
		case 58:
			return 0x56;
			
		case 59:
			return 0x56;
			
		case 60:
			return 0x56;
			
		case 61:
			return 0x56;
			
		case 62:
			return 0x50;
			
		case 63:
			return 0x50;
			
		case 64:
			return 0x50;
			
		case 65:
			return 0x50;
			
		case 66:
			return 0x58;
			
		case 67:
			return 0x58;
			
		case 68:
			return 0x58;
			
		case 69:
			return 0x58; //88
			
		case 70:
			return 0x42;
			
		case 71:
			return 0x42;
			
		case 72:
			return 0x41;
			
		case 73:
			return 0x41;
			
		case 74:
			return 0x54;  
			
		case 75:
			return 0x54;  
			
		case 76:
			return 0x44;
			
		case 77:
			return 0x44;
			
		// Id 78 has no case and gives -1.
		case 79:
			return 0x3d;
			
		case 80:
			return 0x3d;
			
		case 81:
			return 0x3d;
			
		case 82:
			return 0x3d;
			
		case 83:
			return 0x3e;
		case 84:
			return 0x3e;
		case 85:
			return 0x3e; //62
		case 86:
			return 0x3e; //62
		case 87:
			return 0x3e; //62
		case 88:
			return 0x3e; //62
		case 89:
			return 0x3e; //62
		case 90:
			return 0x3e; //62
		case 91:
			return 0x53;
		case 92:
			return 0x53;
		case 93:
			return 0x53;
			
		case 94:
			return 0x53;
		case 95:
			return 0x3c;
		case 96:
			return 0x3c;
		case 97:
			return 0x3c; //60
		case 98:
			return 0x48;
			
		case 99:
			return 0x49;
			
		case 100:
			return 0x49;
		// Id 101 has no case and gives -1.
		case 102:
			return 0x1f;
		case 103:
			return 0x1f;
		case 104:
			return 0x1f;
		case 105:
			return 0x1f;
			
		case 106:
			return 0x20;
			
		case 107:
			return 0x20;
			
		case 108:
			return 0x20;
			
		case 109:
			return 0x20;
			
		case 110:
			return 0x20;
			
		case 111:
			return 0x20;
			
		case 112:
			return 0x20; //32
			
		case 113:
			return 0x20; //32
			
		case 114:
			return 0x21;
			
		case 115:
			return 0x21;
			
		case 116:
			return 0x21;
			
		case 117:
			return 0x21;
			
		case 118:
			return 0x22;
			
		case 119:
			return 0x22;
			
		case 120:
			return 0x22;
			
		case 121:
			return 0x22;
			
		case 122:
			return 0x22;
			
		case 123:
			return 0x22;
			
		case 124:
			return 0x24;
			
		case 125:
			return 0x24;
			
		case 126:
			return 0x24;
		case 127:
			return 0x24;
			
		case 128:
			return 0x24;
		case 129:
			return 0x24;
		case 130:
			return 0x25;
		case 131:
			return 0x25;
		case 132:
			return 0xc6;
			
		case 133:
			return 0xc6;
			
		case 134:
			// From here on, several name ids exceed 0xff, for example 0x1a8 = 424, so callers must
			// keep the result as an int rather than a byte.
			return 0x1a8;
		
		case 135:
			return 0x1a9;
			
		case 136:
			return 0x1aa;
		case 137:
			return 0x1aa;
			
		case 138:
			return 0x1ab;
				
		case 139:
			return 0xc7;
		case 140:
			return 0x1ac;
		case 141:
			return 0x1ac;
			
		case 142:
			return 0x1ad;
		case 143:
			return 0x1ad;
		
		case 144:
			return 0xc8;
		case 145:
			return 0xc8;
		case 146:
			return 0xc9;
			
		case 147:
			return 0xc9; 
			
		case 148:
			return 0x125;
		case 149:
			return 0x125; 
			
		case 150:
			return 0x173;
			
		case 151:
			return 0x126; 
		case 152:
			return 0x126;
			
		case 153:
			return 0x127;
		case 154:
			return 0x127;
			
		case 155:
			return 0x128;
			
		case 156:
			return 0x129;
		// Reached for zero, negative ids, ids above 156 and the gaps at 11, 12, 78 and 101; -1 is
		// the only result that is not a name id.
		default:
			return -1;
		}
	}

}
