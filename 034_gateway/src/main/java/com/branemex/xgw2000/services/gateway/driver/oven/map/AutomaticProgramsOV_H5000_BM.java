/*
 * Maps automatic program ids to integer codes for the "OV_H5000_BM" type, with the same contract
 * as the other program tables: getName looks the id up in a switch that keeps no state, and the
 * other two methods return constants. Unlike the OV_H5000 table, many ids inside 1 to 79 return -1
 * directly. That gives exactly the same result as the default branch, so a caller cannot tell a
 * listed id with no code from an id outside the range.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

public class AutomaticProgramsOV_H5000_BM implements AutomaticProgramsMapping {

    public String getCUType() {
        return "OV_H5000_BM";
    }

    @Override
    public int getSoftwareVersion() {
        return 0;
    }

    @Override
    public int getName(int automaticId) {
        // Ids 1 to 4 have no code here, while 5 gives 96 and 24 gives 83. The codes rise and fall
        // with no pattern tied to the id.
        switch (automaticId) {
            case 1: return -1;
            case 2: return -1;
            case 3: return -1;
            case 4: return -1;
            case 5: return 96;
            case 6: return 113;
            case 7: return 283;
            case 8: return 293;
            case 9: return 396;
            case 10: return -1;
            case 11: return -1;
            case 12: return -1;
            case 13: return -1;
            case 14: return 541;
            case 15: return 590;
            case 16: return -1;
            case 17: return -1;
            case 18: return 445;
            case 19: return -1;
            case 20: return -1;
            case 21: return -1;
            case 22: return 663;
            case 23: return -1;
            case 24: return 83;
            case 25: return 213;
            case 26: return 349;
            case 27: return 437;
            case 28: return -1;
            case 29: return 531;
            case 30: return 597;
            case 31: return 696;
            case 32: return -1;
            case 33: return -1;
            case 34: return -1;
            case 35: return 695;
            case 36: return 86;
            case 37: return 666;
            case 38: return 414;
            case 39: return 145;
            case 40: return 344;
            // Ids 41 to 45 share the code 496, so that code cannot be mapped back to one id.
            case 41: return 496;
            case 42: return 496;
            case 43: return 496;
            case 44: return 496;
            case 45: return 496;
            case 46: return -1;
            case 47: return -1;
            case 48: return 338;
            case 49: return 347;
            case 50: return 378;
            case 51: return 379;
            case 52: return 529;
            case 53: return 530;
            case 54: return -1;
            case 55: return -1;
            case 56: return -1;
            // Neighbouring ids 57 and 58 give falling codes, 288 and then 287. Check each entry on
            // its own before sorting or generating rows.
            case 57: return 288;
            case 58: return 287;
            case 59: return 304;
            case 60: return 343;
            case 61: return -1;
            case 62: return 519;
            case 63: return -1;
            case 64: return -1;
            case 65: return 185;
            case 66: return -1;
            case 67: return 224;
            case 68: return 285;
            case 69: return 510;
            // Every id from 70 to 79 returns -1, the same as the default, so this table ends with
            // no codes at 69.
            case 70: return -1;
            case 71: return -1;
            case 72: return -1;
            case 73: return -1;
            case 74: return -1;
            case 75: return -1;
            case 76: return -1;
            case 77: return -1;
            case 78: return -1;
            case 79: return -1;
            default:
                return -1;
        }
    }

}
