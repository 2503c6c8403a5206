/*
 * Maps an automatic-program id to an int value for the "OV_H4000" type at software version 801,
 * using a fixed switch table with no state. getName returns -1 for ids the table does not list.
 * getCUType and getSoftwareVersion return constants that identify which type and version the table
 * is for. Every value here is written in decimal and equals the hex value AutomaticPrograms768
 * returns for the same id; for example, 82 here matches 0x52 there.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

/**
 * No fields are declared, so results depend only on the argument and an instance keeps nothing
 * between calls.
 */
public class AutomaticPrograms801 implements AutomaticProgramsMapping {

    /**
     * Shares the "OV_H4000" string with AutomaticPrograms768, so the version number is what
     * separates the two classes.
     */
    @Override
    public String getCUType() {
        return "OV_H4000";
    }

    /**
     * 801 is the only identifying value that differs from the 768 table.
     */
    @Override
    public int getSoftwareVersion() {
        return 801;
    }

    /**
     * Looks the id up in a switch and returns the listed value unchanged. For example, 7 gives 45,
     * while 12 gives -1 because no case covers it.
     */
    @Override
    public int getName(int automaticId) {
        // Each case returns directly, so no case falls through into the next and their order does
        // not matter.
        switch (automaticId) {
            // Ids 1 to 6 all give 82. Many ids share a result, so the returned value does not
            // identify a single id.
            case 1:
                return 82;
            case 2:
                return 82;
            case 3:
                return 82;
            case 4:
                return 82;
            case 5:
                return 82;
            case 6:
                return 82;
            case 7:
                return 45;
            case 8:
                return 45;
            case 9:
                return 48;
            case 10:
                return 48;
            // Ids 11 and 12 are absent and fall to the -1 return.
            case 13:
                return 67;
            case 14:
                return 67;
            case 15:
                return 76;
            case 16:
                return 76;
            case 17:
                return 81;
            case 18:
                return 81;
            case 19:
                return 87;
            case 20:
                return 87;
            case 21:
                return 93;
            case 22:
                return 93;
            case 23:
                return 96;
            case 24:
                return 96;
            case 25:
                return 79;
            case 26:
                return 79;
            case 27:
                return 79;
            case 28:
                return 79;
            case 29:
                return 91;
            case 30:
                return 91;
            case 31:
                return 91;
            case 32:
                return 91;
            case 33:
                return 91;
            case 34:
                return 91;
            case 35:
                return 94;
            case 36:
                return 94;
            case 37:
                return 94;
            case 38:
                return 94;
            case 39:
                return 94;
            case 40:
                return 94;
            case 41:
                return 95;
            case 42:
                return 95;
            case 43:
                return 95;
            case 44:
                return 95;
            case 45:
                return 59;
            case 46:
                return 59;
            // Ids 47 and 48 are absent, so they return -1.
            case 49:
                return 92;
            case 50:
                return 92;
            case 51:
                return 92;
            case 52:
                return 92;
            // Ids 53 to 60 give 34, the same as ids 138 to 143 below, so two separate ranges map
            // to one value.
            case 53:
                return 34;
            case 54:
                return 34;
            case 55:
                return 34;
            case 56:
                return 34;
            case 57:
                return 34;
            case 58:
                return 34;
            case 59:
                return 34;
            case 60:
                return 34;
            case 61:
                return 70;
            case 62:
                return 70;
            case 63:
                return 71;
            case 64:
                return 71;
            case 65:
                return 74;
            case 66:
                return 74;
            case 67:
                return 75;
            case 68:
                return 75;
            // Ids 69 to 71 have no case, and neither does 75 below; all of them return -1.
            case 72:
                return 85;
            case 73:
                return 85;
            case 74:
                return 85;
            case 76:
                return 89;
            case 77:
                return 89;
            case 78:
                return 86;
            case 79:
                return 86;
            case 80:
                return 86;
            case 81:
                return 86;
            case 82:
                return 80;
            case 83:
                return 80;
            case 84:
                return 80;
            case 85:
                return 80;
            case 86:
                return 88;
            case 87:
                return 88;
            case 88:
                return 88;
            case 89:
                return 88;
            case 90:
                return 66;
            case 91:
                return 66;
            case 92:
                return 65;
            case 93:
                return 65;
            case 94:
                return 84;
            case 95:
                return 84;
            case 96:
                return 68;
            case 97:
                return 68;
            // Id 98 is absent and returns -1.
            case 99:
                return 61;
            case 100:
                return 61;
            case 101:
                return 61;
            case 102:
                return 61;
            case 103:
                return 62;
            case 104:
                return 62;
            case 105:
                return 62;
            case 106:
                return 62;
            case 107:
                return 62;
            case 108:
                return 62;
            case 109:
                return 62;
            case 110:
                return 62;
            case 111:
                return 83;
            case 112:
                return 83;
            case 113:
                return 83;
            case 114:
                return 83;
            case 115:
                return 60;
            case 116:
                return 60;
            case 117:
                return 60;
            case 118:
                return 72;
            case 119:
                return 73;
            case 120:
                return 73;
            // Id 121 is absent, so it returns -1.
            case 122:
                return 31;
            case 123:
                return 31;
            case 124:
                return 31;
            case 125:
                return 31;
            case 126:
                return 32;
            case 127:
                return 32;
            case 128:
                return 32;
            case 129:
                return 32;
            case 130:
                return 32;
            case 131:
                return 32;
            case 132:
                return 32;
            case 133:
                return 32;
            case 134:
                return 33;
            case 135:
                return 33;
            case 136:
                return 33;
            case 137:
                return 33;
            case 138:
                return 34;
            case 139:
                return 34;
            case 140:
                return 34;
            case 141:
                return 34;
            case 142:
                return 34;
            case 143:
                return 34;
            case 144:
                return 36;
            case 145:
                return 36;
            case 146:
                return 36;
            case 147:
                return 36;
            case 148:
                return 36;
            case 149:
                return 36;
            case 150:
                return 37;
            case 151:
                return 37;
            case 152:
                return 37;
            // Id 153 is skipped, while 154 keeps the run of 37 that starts at 150.
            case 154:
                return 37;
            // Values jump to the 198 to 201 range here, and from id 165 on they exceed 255, so
            // they cannot be held in one unsigned byte.
            case 155:
                return 198;
            case 156:
                return 198;
            case 157:
                return 199;
            case 158:
                return 200;
            // Ids 159, 161 and 163 are absent, leaving only the even ids in this stretch.
            case 160:
                return 200;
            case 162:
                return 201;
            case 164:
                return 201;
            case 165:
                return 293;
            case 166:
                return 293;
            // Id 167 gives 371, which breaks the ascending run from 293 to 297 that ids 165 to 174
            // otherwise follow; id 169 is absent.
            case 167:
                return 371;
            case 168:
                return 294;
            case 170:
                return 294;
            case 171:
                return 295;
            case 172:
                return 295;
            case 173:
                return 296;
            case 174:
                return 297;
        }

        // Every id without a case ends here, including zero, negatives and anything above 174. The
        // sentinel is the only signal of a miss, since no exception is thrown.
        return -1;
    }
}
