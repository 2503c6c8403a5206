/*
 * Maps automatic program ids 1 to 79 to integer codes for the "OV_H5000" control-unit type,
 * through the AutomaticProgramsMapping interface. getCUType returns the type key for this table,
 * and getSoftwareVersion returns 0. getName does the lookup in a switch that reads no fields, so
 * the three methods can be called in any order. In this table every id from 1 to 79 gives a
 * non-negative code, and any other id gives -1.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

public class AutomaticProgramsOV_H5000 implements AutomaticProgramsMapping {


    @Override
    public String getCUType() {
        return "OV_H5000";
    }

    @Override
    public int getSoftwareVersion() {
        // Returns 0 on every call, so no version affects the table below.
        return 0;
    }

    @Override
    public int getName(int automaticId) {
        // The lookup is by exact id, and the codes do not follow the id order. For example, 1
        // gives 56, 2 gives 58 and 3 gives 57, so no arithmetic on the id can replace the table.
        switch(automaticId) {
            case 1: return 56;
            case 2: return 58;
            case 3: return 57;
            case 4: return 59;
            case 5: return 91;
            case 6: return 114;
            case 7: return 288;
            case 8: return 299;
            case 9: return 386;
            case 10: return 448;
            case 11: return 449;
            case 12: return 480;
            case 13: return 482;
            case 14: return 511;
            case 15: return 574;
            case 16: return 695;
            case 17: return 70;
            case 18: return 418;
            case 19: return 523;
            case 20: return 524;
            case 21: return 557;
            case 22: return 635;
            case 23: return 689;
            case 24: return 81;
            case 25: return 228;
            case 26: return 338;
            case 27: return 409;
            case 28: return 456;
            case 29: return 503;
            case 30: return 580;
            case 31: return 679;
            case 32: return 297;
            case 33: return 80;
            case 34: return 579;
            case 35: return 678;
            case 36: return 83;
            case 37: return 639;
            case 38: return 387;
            case 39: return 143;
            case 40: return 334;
            // Ids 41 to 45 all map to 459, so the mapping is not one-to-one and 459 cannot be
            // traced back to a single id.
            case 41: return 459;
            case 42: return 459;
            case 43: return 459;
            case 44: return 459;
            case 45: return 459;
            case 46: return 223;
            case 47: return 327;
            case 48: return 329;
            case 49: return 337;
            case 50: return 369;
            case 51: return 370;
            case 52: return 500;
            case 53: return 502;
            case 54: return 505;
            case 55: return 506;
            case 56: return 99;
            case 57: return 293;
            case 58: return 292;
            case 59: return 309;
            case 60: return 332;
            case 61: return 486;
            case 62: return 487;
            case 63: return 687;
            case 64: return 688;
            case 65: return 185;
            case 66: return 186;
            case 67: return 237;
            case 68: return 289;
            case 69: return 473;
            case 70: return 145;
            case 71: return 230;
            case 72: return 324;
            case 73: return 333;
            case 74: return 367;
            case 75: return 368;
            case 76: return 508;
            case 77: return 525;
            case 78: return 4;
            case 79: return 13;
            // Catches 0, negative ids and anything above 79. Since no listed id returns -1, a
            // result of -1 always means the id was outside the table.
            default:
                return -1;
        }
    }

}
