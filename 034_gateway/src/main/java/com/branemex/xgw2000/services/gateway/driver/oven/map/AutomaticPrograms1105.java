/*
 * Translates an automaticId into an int through one fixed switch table, and pairs that table with
 * the constant control-unit type "ST_X4000" and software version 1105 returned by the two
 * accessors. The class has no fields, so every call is independent, needs no set-up and may come
 * in any order. The table covers ids 1 to 419 with no gaps and is many-to-one, since many ids
 * share a result. Any id outside that run, and a few ids inside it, yield -1.
 */
package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

/**
 * Only constants are used and there is no constructor logic or state, so one instance gives the
 * same answers to any number of callers.
 */
public class AutomaticPrograms1105 implements AutomaticProgramsMapping {

    /**
     * Returns a fixed literal on every call; it is the type string this table is tied to, whatever
     * id getName is asked about.
     */
    @Override
    public String getCUType() {
        return "ST_X4000";
    }

    /**
     * Returns the constant 1105; as AutomaticPrograms1182 and AutomaticPrograms1183 show, two
     * tables can share a type string and differ only in this number.
     */
    @Override
    public int getSoftwareVersion() {
        return 1105;
    }

    /**
     * Looks the id up in the switch below and returns the matching int directly, with nothing
     * computed. A result can't be turned back into a unique id, because ids 1, 2 and 3, for
     * example, all return 29.
     */
    @Override
    public int getName(int automaticId) {
        // Cases run in ascending id order from 1 to 419, one per id, but the returned values
        // follow no order: id 147 gives 501, id 148 gives 438 and id 149 gives 503. No range check
        // or arithmetic can stand in for the table.
        switch (automaticId) {
            case 1: return 29;
            case 2: return 29;
            case 3: return 29;
            case 4: return 30;
            case 5: return 31;
            case 6: return 31;
            case 7: return 98;
            case 8: return 98;
            case 9: return 98;
            case 10: return 98;
            case 11: return 98;
            case 12: return 98;
            // Ids 13 and 14 give 256, while id 256 itself gives 44. Ids and results are separate
            // number spaces, and feeding a result back into getName yields an unrelated value.
            case 13: return 256;
            case 14: return 256;
            case 15: return 230;
            case 16: return 230;
            // Id 17 returns 132, and so does id 414 far below. One value can sit in widely
            // separated cases, so finding every id for a value means scanning the whole switch.
            case 17: return 132;
            case 18: return 446;
            case 19: return 551;
            case 20: return 551;
            case 21: return 105;
            case 22: return 105;
            case 23: return 105;
            case 24: return 105;
            case 25: return 105;
            case 26: return 105;
            case 27: return 112;
            case 28: return 112;
            case 29: return 112;
            case 30: return 113;
            case 31: return 193;
            case 32: return 193;
            case 33: return 193;
            case 34: return 260;
            case 35: return 436;
            case 36: return 436;
            case 37: return 436;
            case 38: return 109;
            case 39: return 109;
            case 40: return 109;
            case 41: return 109;
            case 42: return 109;
            case 43: return 109;
            case 44: return 109;
            case 45: return 109;
            case 46: return 109;
            case 47: return 546;
            case 48: return 546;
            case 49: return 546;
            case 50: return 546;
            case 51: return 546;
            case 52: return 546;
            case 53: return 546;
            case 54: return 546;
            case 55: return 546;
            case 56: return 345;
            case 57: return 345;
            case 58: return 345;
            case 59: return 347;
            case 60: return 347;
            case 61: return 347;
            case 62: return 347;
            case 63: return 354;
            case 64: return 377;
            case 65: return 378;
            case 66: return 430;
            case 67: return 434;
            case 68: return 434;
            case 69: return 434;
            case 70: return 434;
            case 71: return 442;
            case 72: return 442;
            case 73: return 490;
            case 74: return 490;
            case 75: return 490;
            case 76: return 490;
            case 77: return 490;
            case 78: return 490;
            case 79: return 491;
            case 80: return 493;
            case 81: return 493;
            case 82: return 493;
            case 83: return 496;
            case 84: return 516;
            case 85: return 516;
            case 86: return 516;
            case 87: return 555;
            case 88: return 555;
            case 89: return 555;
            case 90: return 344;
            case 91: return 344;
            case 92: return 344;
            case 93: return 628;
            case 94: return 628;
            case 95: return 628;
            case 96: return 258;
            case 97: return 258;
            case 98: return 258;
            case 99: return 547;
            case 100: return 548;
            case 101: return 570;
            case 102: return 570;
            case 103: return 570;
            case 104: return 558;
            case 105: return 558;
            case 106: return 584;
            case 107: return 584;
            case 108: return 593;
            case 109: return 593;
            case 110: return 629;
            case 111: return 646;
            case 112: return 659;
            case 113: return 659;
            case 114: return 659;
            case 115: return 660;
            // Ids 116 to 118 return 5, the smallest value in the table, while id 115 just above
            // returns 660, the largest.
            case 116: return 5;
            case 117: return 5;
            case 118: return 5;
            case 119: return 43;
            case 120: return 43;
            case 121: return 111;
            case 122: return 111;
            case 123: return 142;
            case 124: return 142;
            case 125: return 143;
            case 126: return 143;
            case 127: return 175;
            case 128: return 192;
            case 129: return 206;
            case 130: return 269;
            case 131: return 278;
            case 132: return 278;
            case 133: return 281;
            case 134: return 320;
            case 135: return 320;
            case 136: return 328;
            case 137: return 358;
            case 138: return 358;
            case 139: return 358;
            case 140: return 359;
            case 141: return 381;
            case 142: return 433;
            case 143: return 462;
            case 144: return 485;
            case 145: return 492;
            case 146: return 492;
            case 147: return 501;
            case 148: return 438;
            case 149: return 503;
            case 150: return 508;
            case 151: return 508;
            case 152: return 510;
            case 153: return 527;
            case 154: return 527;
            case 155: return 528;
            case 156: return 529;
            case 157: return 559;
            case 158: return 563;
            case 159: return 589;
            case 160: return 589;
            case 161: return 592;
            case 162: return 608;
            case 163: return 635;
            case 164: return 635;
            case 165: return 654;
            case 166: return 340;
            case 167: return 351;
            case 168: return 219;
            case 169: return 115;
            case 170: return 534;
            case 171: return 401;
            case 172: return 317;
            case 173: return 605;
            case 174: return 483;
            case 175: return 483;
            case 176: return 483;
            case 177: return 483;
            case 178: return 483;
            case 179: return 483;
            case 180: return 322;
            case 181: return 322;
            case 182: return 322;
            case 183: return 322;
            case 184: return 322;
            case 185: return 301;
            case 186: return 301;
            case 187: return 301;
            case 188: return 454;
            case 189: return 454;
            case 190: return 518;
            case 191: return 518;
            case 192: return 518;
            case 193: return 518;
            case 194: return 518;
            case 195: return 518;
            case 196: return 518;
            case 197: return 518;
            case 198: return 518;
            case 199: return 518;
            case 200: return 360;
            case 201: return 360;
            case 202: return 360;
            case 203: return 360;
            case 204: return 360;
            case 205: return 495;
            case 206: return 495;
            case 207: return 103;
            case 208: return 103;
            case 209: return 257;
            case 210: return 231;
            case 211: return 627;
            case 212: return 619;
            case 213: return 494;
            case 214: return 515;
            case 215: return 339;
            case 216: return 437;
            case 217: return 437;
            case 218: return 437;
            case 219: return 437;
            case 220: return 437;
            case 221: return 437;
            case 222: return 437;
            case 223: return 437;
            case 224: return 437;
            // Ids 225 to 242, eighteen in a row, all return 502, the longest run of one value in
            // the table.
            case 225: return 502;
            case 226: return 502;
            case 227: return 502;
            case 228: return 502;
            case 229: return 502;
            case 230: return 502;
            case 231: return 502;
            case 232: return 502;
            case 233: return 502;
            case 234: return 502;
            case 235: return 502;
            case 236: return 502;
            case 237: return 502;
            case 238: return 502;
            case 239: return 502;
            case 240: return 502;
            case 241: return 502;
            case 242: return 502;
            case 243: return 279;
            case 244: return 279;
            // Ids 245 to 248 have their own cases yet return -1, the same as default, so a caller
            // sees them exactly as it sees an id with no case.
            case 245: return -1;
            case 246: return -1;
            case 247: return -1;
            case 248: return -1;
            case 249: return 532;
            case 250: return 532;
            case 251: return 423;
            case 252: return 640;
            case 253: return 610;
            case 254: return 498;
            // Like ids 245 to 248, ids 255, 340, 363 and 374 are listed with -1; giving one of
            // them a real value changes only that case.
            case 255: return -1;
            case 256: return 44;
            case 257: return 140;
            case 258: return 140;
            // Ids 259 and 260 both return 259, but the table keeps no rule that id and result
            // match, as id 257 returning 140 shows.
            case 259: return 259;
            case 260: return 259;
            case 261: return 268;
            case 262: return 268;
            case 263: return 292;
            case 264: return 487;
            case 265: return 487;
            case 266: return 634;
            case 267: return 634;
            case 268: return 12;
            case 269: return 12;
            case 270: return 12;
            case 271: return 12;
            // Ids 272 to 274 return 28, as do ids 392 and 407 later on. Likewise 439 comes from
            // ids 279 to 281, 397 and 410, and 440 comes from ids 282, 398 and 411. Editing a
            // value in one case leaves its other occurrences unchanged.
            case 272: return 28;
            case 273: return 28;
            case 274: return 28;
            case 275: return 54;
            case 276: return 54;
            case 277: return 54;
            case 278: return 54;
            case 279: return 439;
            case 280: return 439;
            case 281: return 439;
            case 282: return 440;
            case 283: return 571;
            case 284: return 504;
            case 285: return 550;
            case 286: return 477;
            case 287: return 299;
            case 288: return 299;
            case 289: return 299;
            case 290: return 299;
            case 291: return 299;
            case 292: return 299;
            case 293: return 299;
            case 294: return 299;
            case 295: return 299;
            case 296: return 299;
            case 297: return 299;
            case 298: return 299;
            case 299: return 163;
            // Id 300 returns 540, as does id 316; likewise ids 299, 308 and 315 all return 163, so
            // repeats also occur among neighbouring ids that are not adjacent.
            case 300: return 540;
            case 301: return 331;
            case 302: return 343;
            case 303: return 423;
            case 304: return 466;
            case 305: return 198;
            case 306: return 201;
            case 307: return 573;
            case 308: return 163;
            case 309: return 203;
            case 310: return 200;
            case 311: return 591;
            case 312: return 106;
            case 313: return 204;
            case 314: return 630;
            case 315: return 163;
            case 316: return 540;
            case 317: return 198;
            case 318: return 198;
            case 319: return 219;
            case 320: return 302;
            case 321: return 351;
            case 322: return 167;
            case 323: return 168;
            case 324: return 182;
            case 325: return 216;
            case 326: return 215;
            // Id 327 returns 102, and id 364 returns 102 as well.
            case 327: return 102;
            case 328: return 228;
            // Ids 329 to 332 return 262 to 265 one apart, and ids 344 to 348 return 361 to 365.
            // Such runs are only local: ids 352 and 353 give 482 and 481, so the order flips.
            case 329: return 262;
            case 330: return 263;
            case 331: return 264;
            case 332: return 265;
            case 333: return 444;
            case 334: return 455;
            case 335: return 456;
            case 336: return 457;
            case 337: return 458;
            case 338: return 575;
            case 339: return 323;
            case 340: return -1;
            case 341: return 325;
            case 342: return 326;
            case 343: return 327;
            case 344: return 361;
            case 345: return 362;
            case 346: return 363;
            case 347: return 364;
            case 348: return 365;
            case 349: return 478;
            case 350: return 479;
            case 351: return 480;
            case 352: return 482;
            case 353: return 481;
            case 354: return 520;
            case 355: return 519;
            case 356: return 517;
            case 357: return 526;
            case 358: return 522;
            case 359: return 521;
            case 360: return 523;
            case 361: return 525;
            case 362: return 524;
            case 363: return -1;
            case 364: return 102;
            case 365: return 164;
            case 366: return 332;
            case 367: return 272;
            case 368: return 273;
            case 369: return 290;
            case 370: return 291;
            case 371: return 463;
            case 372: return 464;
            case 373: return 641;
            case 374: return -1;
            case 375: return 642;
            case 376: return 644;
            case 377: return 97;
            case 378: return 280;
            case 379: return 497;
            case 380: return 104;
            case 381: return 248;
            case 382: return 609;
            case 383: return 626;
            case 384: return 232;
            case 385: return 232;
            case 386: return 110;
            case 387: return 321;
            case 388: return 459;
            case 389: return 500;
            // Ids 390 and 391 return 26 and 27, while ids 403 and 404 return the same two values
            // swapped, 27 and 26.
            case 390: return 26;
            case 391: return 27;
            case 392: return 28;
            case 393: return 174;
            case 394: return 289;
            case 395: return 318;
            case 396: return 341;
            case 397: return 439;
            case 398: return 440;
            case 399: return 550;
            case 400: return 318;
            case 401: return 445;
            case 402: return 550;
            case 403: return 27;
            case 404: return 26;
            case 405: return 55;
            case 406: return 461;
            case 407: return 28;
            case 408: return 341;
            case 409: return 404;
            case 410: return 439;
            case 411: return 440;
            case 412: return 465;
            case 413: return 101;
            case 414: return 132;
            case 415: return 173;
            case 416: return 261;
            case 417: return 354;
            case 418: return 411;
            case 419: return 531;
            // Any id with no case, including 0, negative ids and anything above 419, lands here
            // and returns -1; no exception is thrown.
            default: return -1;
        }
        
    }
    
}
