/*
 * Translates an automaticId into an int through a fixed switch table tied to control-unit type
 * "OV_H4680" and software version 1183. The table equals that of AutomaticPrograms1182 id for id,
 * including the gaps at 76, 99 and 146 to 151, and the two classes differ only in the version
 * constant. No state is kept, so calls can come in any order.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

public class AutomaticPrograms1183 implements AutomaticProgramsMapping {

    @Override
    public String getCUType() {
        return "OV_H4680";
    }

    /**
     * 1183 is the one value that separates this class from AutomaticPrograms1182, since getCUType
     * and every case of getName return the same values there.
     */
    @Override
    public int getSoftwareVersion() {
        return 1183;
    }

    /**
     * Returns the table value directly. The cases equal those of AutomaticPrograms1182 but are
     * written out separately, so a change made in one class is not seen by the other.
     */
    @Override
    public int getName(int automaticId) {
        switch (automaticId) {
            case 1: return 84;
            case 2: return 84;
            case 3: return 84;
            case 4: return 84;
            case 5: return 84;
            case 6: return 84;
            case 7: return 114;
            case 8: return 114;
            case 9: return 132;
            case 10: return 132;
            case 11: return 296;
            case 12: return 296;
            case 13: return 370;
            case 14: return 370;
            case 15: return 428;
            case 16: return 428;
            case 17: return 496;
            case 18: return 496;
            case 19: return 553;
            case 20: return 553;
            // Ids come in pairs here, with 21 and 22 returning 644 and 23 and 24 returning 402.
            // The values jump up and down from pair to pair, so no ordering of results can be
            // relied on.
            case 21: return 644;
            case 22: return 644;
            case 23: return 402;
            case 24: return 402;
            case 25: return 539;
            case 26: return 539;
            case 27: return 604;
            case 28: return 604;
            case 29: return 635;
            case 30: return 635;
            case 31: return 230;
            case 32: return 230;
            case 33: return 103;
            case 34: return 103;
            case 35: return 440;
            case 36: return 440;
            case 37: return 440;
            case 38: return 440;
            case 39: return 440;
            case 40: return 440;
            case 41: return 440;
            case 42: return 440;
            case 43: return 320;
            case 44: return 320;
            case 45: return 321;
            case 46: return 321;
            case 47: return 356;
            case 48: return 356;
            case 49: return 357;
            case 50: return 357;
            case 51: return 492;
            case 52: return 492;
            case 53: return 492;
            case 54: return 508;
            case 55: return 508;
            case 56: return 493;
            case 57: return 493;
            case 58: return 493;
            case 59: return 493;
            case 60: return 423;
            case 61: return 423;
            case 62: return 423;
            case 63: return 423;
            case 64: return 505;
            case 65: return 505;
            case 66: return 505;
            case 67: return 505;
            case 68: return 291;
            case 69: return 291;
            case 70: return 290;
            case 71: return 290;
            case 72: return 463;
            case 73: return 463;
            case 74: return 305;
            case 75: return 305;
            case 77: return 240;
            case 78: return 240;
            case 79: return 240;
            case 80: return 240;
            // Ids 81 to 88 return 288; ids 104 to 111 return 359 and ids 35 to 42 return 440, also
            // eight ids each.
            case 81: return 288;
            case 82: return 288;
            case 83: return 288;
            case 84: return 288;
            case 85: return 288;
            case 86: return 288;
            case 87: return 288;
            case 88: return 288;
            case 89: return 453;
            case 90: return 453;
            case 91: return 453;
            case 92: return 453;
            case 93: return 232;
            case 94: return 232;
            case 95: return 232;
            case 96: return 324;
            case 97: return 354;
            case 98: return 354;
            case 100: return 325;
            case 101: return 325;
            case 102: return 325;
            case 103: return 325;
            case 104: return 359;
            case 105: return 359;
            case 106: return 359;
            case 107: return 359;
            case 108: return 359;
            case 109: return 359;
            case 110: return 359;
            case 111: return 359;
            case 112: return 104;
            case 113: return 104;
            case 114: return 104;
            case 115: return 104;
            case 116: return 440;
            case 117: return 440;
            case 118: return 440;
            case 119: return 440;
            case 120: return 440;
            case 121: return 440;
            case 122: return 341;
            case 123: return 341;
            case 124: return 341;
            case 125: return 341;
            case 126: return 341;
            case 127: return 341;
            case 128: return 506;
            case 129: return 506;
            case 130: return 83;
            case 131: return 83;
            case 132: return 461;
            case 133: return 401;
            case 134: return 401;
            case 135: return 435;
            case 136: return 435;
            case 137: return 287;
            case 138: return 287;
            case 139: return 513;
            case 140: return 228;
            case 141: return 228;
            case 142: return 429;
            case 143: return 429;
            case 144: return 157;
            case 145: return 323;
            // Ids 146 to 151 have no case between 145 and 152, so they return -1 through default,
            // as ids 76 and 99 do.
            case 152: return 551;
            case 153: return 193;
            case 154: return 317;
            case 155: return 317;
            case 156: return 460;
            case 157: return 522;
            case 158: return 522;
            case 159: return 512;
            case 160: return 512;
            // Zero, negative ids, the listed gaps and ids above 160 all reach here and return -1
            // without an exception.
            default: return -1;
        }
    }
    
}
