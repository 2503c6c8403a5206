/*
 * Translates automatic-program ids into integer codes for one fixed pair of control-unit type
 * string and software version, under the AutomaticProgramsMapping contract. getCUType and
 * getSoftwareVersion return constants that tell this table apart from AutomaticPrograms741.
 * getName does the actual lookup through one switch. The class holds no fields, so every instance
 * gives the same answers and the methods can be called in any order.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

/**
 * Has no fields; each method returns either a literal or a switch result, so instances carry
 * nothing between calls.
 */
public class AutomaticPrograms740 implements AutomaticProgramsMapping {

    /**
     * Returns the same literal on every call, and AutomaticPrograms741 returns a different string,
     * so callers can use it to tell the two tables apart.
     */
    @Override
    public String getCUType() {
        return "OV_H4000";
    }

    /**
     * Fixed at 740, the same number as in the class name; it pairs with the type string above.
     */
    @Override
    public int getSoftwareVersion() {
        return 740;
    }

    /**
     * The mapping is many-to-one: most results are shared by a run of consecutive ids, and an id
     * with no case (zero, a negative, anything above 174 or a skipped id) yields -1.
     */
    @Override
    public int getName(int automaticId) {
        // Cases run in ascending id order, so a missing id shows as a jump in the sequence; every
        // case returns at once, so none falls through.
        switch (automaticId) {
            // Ids 1 to 6 all give 82; for example getName(4) returns 82.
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
            // Ids 11 and 12 have no case and fall to the default, so getName(11) returns -1 while
            // its neighbours 10 and 13 return 48 and 67.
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
            case 47:
                return 59;
            case 48:
                return 59;
            case 49:
                return 92;
            case 50:
                return 92;
            case 51:
                return 92;
            case 52:
                return 92;
            // 34 is returned for 53 to 60 and again later for 138 to 143, so a result cannot be
            // turned back into a single id.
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
            // Ids 69, 70 and 71 are skipped, and so is 75 below, so those ids return -1.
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
            // 98 has no case, so the 96–97 pair giving 68 is followed by a gap before 99 starts
            // the 61 block.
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
            // 118 is one of the few ids with a result of its own; 119 and 120 then share 73.
            case 119:
                return 73;
            case 120:
                return 73;
            // 121 is absent; from 122 to 154 the results climb in blocks of 31, 32, 33, 34, 36 and
            // 37, with 153 left out of the 37 block.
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
            case 154:
                return 37;
            // From 155 on the results move into higher ranges, and ids 159, 161, 163 and 169 are
            // skipped, so getName(159) returns -1 although 158 and 160 both return 200.
            case 155:
                return 198;
            case 156:
                return 198;
            case 157:
                return 199;
            case 158:
                return 200;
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
            // 167 gives 371, while 165 and 166 give 293 and 168 gives 294, so results here do not
            // rise in step with the id.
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
            // An unknown id returns -1 instead of throwing, so callers need to test for -1 before
            // using the value.
            default:
                return -1;
        }
    }
}
