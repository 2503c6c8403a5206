/*
 * Maps an automatic-program id to an int value for the "OV_H4000" type at software version 768.
 * The mapping is a fixed switch table with no state, and getName returns -1 for any id the table
 * does not list. getCUType and getSoftwareVersion return constants that identify the type and
 * version this table is written for. Table values are written in hexadecimal.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

/**
 * Holds no fields, so every call with the same argument returns the same value and an instance
 * carries no state between calls.
 */
public class AutomaticPrograms768 implements AutomaticProgramsMapping {

    /**
     * Returns the same type string as AutomaticPrograms801, so between these two classes only
     * getSoftwareVersion tells the tables apart.
     */
    @Override
    public String getCUType() {
        return "OV_H4000";
    }

    /**
     * The constant 768 is the one value here that differs from the 801 table's identifying pair.
     */
    @Override
    public int getSoftwareVersion() {
        return 768;
    }

    /**
     * Resolves the id by a direct switch lookup with no arithmetic, so the result depends on the
     * argument alone; for example 5 gives 0x52 (82 decimal) and 11 gives -1 because no case lists
     * it.
     */
    @Override
    public int getName(int automaticId) {
        // Every case returns at once, so there is no fall-through and case order has no effect on
        // the result.
        switch (automaticId) {
            // Ids 1 to 6 all give 0x52. Many ids share one value throughout the table, so a result
            // cannot be mapped back to a single id.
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
                return 0x2D;
            case 8:
                return 0x2D;
            case 9:
                return 0x30;
            case 10:
                return 0x30;
            // Ids 11 and 12 have no case and reach the -1 return below.
            case 13:
                return 0x43;
            case 14:
                return 0x43;
            case 15:
                return 0x4C;
            case 16:
                return 0x4C;
            case 17:
                return 0x51;
            case 18:
                return 0x51;
            // Ids 53 to 60 give 0x22, the same value that ids 138 to 143 give further down, so two
            // separate id ranges share one result.
            case 19:
                return 0x57;
            case 20:
                return 0x57;
            case 21:
                return 0x5D;
            case 22:
                return 0x5D;
            case 23:
                return 0x60;
            case 24:
                return 0x60;
            case 25:
                return 0x4F;
            case 26:
                return 0x4F;
            case 27:
                return 0x4F;
            case 28:
                return 0x4F;
            case 29:
                return 0x5B;
            case 30:
                return 0x5B;
            case 31:
                return 0x5B;
            case 32:
                return 0x5B;
            case 33:
                return 0x5B;
            case 34:
                return 0x5B;
            case 35:
                return 0x5E;
            case 36:
                return 0x5E;
            case 37:
                return 0x5E;
            case 38:
                return 0x5E;
            case 39:
                return 0x5E;
            case 40:
                return 0x5E;
            case 41:
                return 0x5F;
            case 42:
                return 0x5F;
            case 43:
                return 0x5F;
            case 44:
                return 0x5F;
            case 45:
                return 0x3B;
            case 46:
                return 0x3B;
            // Ids 47 and 48 are skipped and return -1.
            case 49:
                return 0x5C;
            case 50:
                return 0x5C;
            case 51:
                return 0x5C;
            case 52:
                return 0x5C;
            case 53:
                return 0x22;
            case 54:
                return 0x22;
            case 55:
                return 0x22;
            case 56:
                return 0x22;
            case 57:
                return 0x22;
            case 58:
                return 0x22;
            case 59:
                return 0x22;
            case 60:
                return 0x22;
            case 61:
                return 0x46;
            case 62:
                return 0x46;
            case 63:
                return 0x47;
            case 64:
                return 0x47;
            case 65:
                return 0x4A;
            case 66:
                return 0x4A;
            case 67:
                return 0x4B;
            case 68:
                return 0x4B;
            // Ids 69 to 71 are skipped here, and 75 is skipped between 74 and 76; all of them
            // return -1.
            case 72:
                return 0x55;
            case 73:
                return 0x55;
            case 74:
                return 0x55;
            case 76:
                return 0x59;
            case 77:
                return 0x59;
            case 78:
                return 0x56;
            case 79:
                return 0x56;
            case 80:
                return 0x56;
            case 81:
                return 0x56;
            case 82:
                return 0x50;
            case 83:
                return 0x50;
            case 84:
                return 0x50;
            case 85:
                return 0x50;
            case 86:
                return 0x58;
            case 87:
                return 0x58;
            case 88:
                return 0x58;
            case 89:
                return 0x58;
            case 90:
                return 0x42;
            case 91:
                return 0x42;
            case 92:
                return 0x41;
            case 93:
                return 0x41;
            case 94:
                return 0x54;
            case 95:
                return 0x54;
            case 96:
                return 0x44;
            case 97:
                return 0x44;
            // Id 98 has no case, so it returns -1.
            case 99:
                return 0x3D;
            case 100:
                return 0x3D;
            case 101:
                return 0x3D;
            case 102:
                return 0x3D;
            case 103:
                return 0x3E;
            case 104:
                return 0x3E;
            case 105:
                return 0x3E;
            case 106:
                return 0x3E;
            case 107:
                return 0x3E;
            case 108:
                return 0x3E;
            case 109:
                return 0x3E;
            case 110:
                return 0x3E;
            case 111:
                return 0x53;
            case 112:
                return 0x53;
            case 113:
                return 0x53;
            case 114:
                return 0x53;
            case 115:
                return 0x3C;
            case 116:
                return 0x3C;
            case 117:
                return 0x3C;
            case 118:
                return 0x48;
            case 119:
                return 0x49;
            case 120:
                return 0x49;
            // Id 121 is skipped and returns -1.
            case 122:
                return 0x1F;
            case 123:
                return 0x1F;
            case 124:
                return 0x1F;
            case 125:
                return 0x1F;
            case 126:
                return 0x20;
            case 127:
                return 0x20;
            case 128:
                return 0x20;
            case 129:
                return 0x20;
            case 130:
                return 0x20;
            case 131:
                return 0x20;
            case 132:
                return 0x20;
            case 133:
                return 0x20;
            case 134:
                return 0x21;
            case 135:
                return 0x21;
            case 136:
                return 0x21;
            case 137:
                return 0x21;
            case 138:
                return 0x22;
            case 139:
                return 0x22;
            case 140:
                return 0x22;
            case 141:
                return 0x22;
            case 142:
                return 0x22;
            case 143:
                return 0x22;
            case 144:
                return 0x24;
            case 145:
                return 0x24;
            case 146:
                return 0x24;
            case 147:
                return 0x24;
            case 148:
                return 0x24;
            case 149:
                return 0x24;
            case 150:
                return 0x25;
            case 151:
                return 0x25;
            case 152:
                return 0x25;
            // Id 153 has no case, but 154 continues the 0x25 run from 150 to 152.
            case 154:
                return 0x25;
            // From here the values rise past 0xBF, and from id 165 on they exceed 0xFF, so those
            // results do not fit in one unsigned byte.
            case 155:
                return 0xC6;
            case 156:
                return 0xC6;
            case 157:
                return 0xC7;
            case 158:
                return 0xC8;
            // Ids 159, 161 and 163 are skipped, so only the even ids 158, 160, 162 and 164 are
            // listed in this stretch.
            case 160:
                return 0xC8;
            case 162:
                return 0xC9;
            case 164:
                return 0xC9;
            case 165:
                return 0x125;
            case 166:
                return 0x125;
            // Id 167 gives 0x173, outside the otherwise ascending run 0x125 to 0x129 that ids 165
            // to 174 follow; id 169 is skipped.
            case 167:
                return 0x173;
            case 168:
                return 0x126;
            case 170:
                return 0x126;
            case 171:
                return 0x127;
            case 172:
                return 0x127;
            case 173:
                return 0x128;
            case 174:
                return 0x129;
        }

        // -1 covers every unlisted id, including zero, negatives and anything above 174; no
        // exception is thrown, so a caller can only tell a miss from a hit by testing for -1.
        return -1;
    }
}
