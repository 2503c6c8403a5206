package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

/**
 * Maps automatic program IDs to name values for one pairing of CU type and software version, the
 * pair returned by the two methods below. The class has no fields, so the same input always gives
 * the same result.
 */
public class AutomaticPrograms1441 implements AutomaticProgramsMapping {

	/**
	 * Paired with getSoftwareVersion. A copy of this class for another unit has to change both
	 * values, or two mappings report the same pair.
	 */
	@Override
	public String getCUType() {
		return "ST_X4000C";
	}

	/**
	 * Plain int that matches the numeric suffix of the class name.
	 */
	@Override
	public int getSoftwareVersion() {
		return 1441;	
	}
	
	/**
	 * Returns the name value for automaticID, or -1 when the ID has no case. Mapped IDs run from 1
	 * to 423 without 19, and from 2001 to 2037 without 2036. Zero, negatives, 19, 424 to 2000,
	 * 2036 and anything above 2037 all give -1. The mapping is many-to-one, for example IDs 7 to
	 * 12 all return 107, so a result cannot be turned back into a single automaticID.
	 */
	@Override
	public int getName(int automaticID) {
		// A case label followed only by a comment falls through to the next return. Giving one of
		// those labels its own return splits it out of its group.
		switch (automaticID) {
			// IDs 1, 2 and 3 all yield 34. ID 1 has its own return, so changing it leaves 2 and 3
			// untouched, while 2 shares the return on the line with 3.
			case 1: return 34;
			case 2: // automaticID 1 is equivalent to 2
			case 3: // automaticID 1 is equivalent to 3
				return 34; // STEAM 33%
								
			case 4: return 35; // STEAM 50%
			case 5: return 36; // STEAM 66%
			case 6: // automaticID 5 is equivalent to 6
				return 36; // STEAM 100%
				
			case 7: return 107; // TOP HEAT 160
			case 8: // automaticID 7 is equivalent to 8
			case 9: // automaticID 7 is equivalent to 9
			case 10: // automaticID 7 is equivalent to 10
			case 11: // automaticID 7 is equivalent to 11
			case 12: // automaticID 7 is equivalent to 12
				return 107; // TOP HEAT 225
				
			case 13: return 302; // DEFROST
			case 14: // automaticID 13 is equivalent to 14
				return 302; // DEFROST & COOK					
													
			case 15: return 275; // PIZZA
			case 16: // automaticID 15 is equivalent to 16
				return 275;	// PIZZA & COOK	
				
			case 17: return 149; // BREAD
			case 18: return 509; // BREAD ROLLS
			
			// There is no case for 19. It reaches default and returns -1, even though 18 and 20
			// are both mapped.
			case 20: return 622; // MOIST FAN BAKE
			case 21: // automaticID 20 is equivalent to 21
				return 622; // MOIST FAN BAKE & COOK
				
			// IDs 22 to 27 all return 118. From 23 on, each has its own return line, so they can
			// be changed one at a time.
			case 22: return 118; // STEAM COOK 100% + TH
			case 23: // autmoaticID 22 is equivalent to 23
				return 118; // STEAM COOK 100% + TH + COOK	
						
			case 24: // automaticID 22 is equivalent to 24
				return 118; // STEAM COOK 100% + HO
				
			case 25: // automaticID 22 is equivalent to 25
				return 118; // STEAM COOK 100% + HO + COOK
			
			case 26: // automaticID 22 is equivalent to 26
				return 118; // STEAM COOK 85% + TH
				
			case 27: // automaticID 22 is equivalent to 27
				return 118; // STEAM COOK 85% + TH + COOK
				
			case 28: return 127; // WHITE BREAD
			case 29: // automaticID 28 is equivalent to 29
				return 127; // WHITE BREAD + COOK
				
			// ID 30 returns 127, the same as 28 and 29, although its label differs.
			case 30: return 127; // WHOLEMEAL BREAD
			
			case 31: return 128; // SOUR DOUGH
			case 32: return 198; // FRENCH BREAD
			
			case 33: return 224; // HANDMADE PASTA
			case 34: return 224; // HANDMADE PASTA & COOK
			case 35: return 224; // HANDMADE PASTA & COOK 6/6
			
			case 36: return 306; // CEREAL
			
			case 37: return 498; // LEGUMES
			case 38: // automaticID 37 is equivalent to 38
			case 39: // automaticID 37 is equivalent to 39
				return 498; // LEGUMES + COOK
								
			// The nine IDs 40 to 48 share 123, so the temperature in each label is not carried by
			// the return value. A caller needing the step has to keep the automaticID itself.
			case 40: return 123; // SOUS-VIDE 50°
			case 41: return 123; // SOUS-VIDE 55°
			case 42: return 123; // SOUS-VIDE 60°
			case 43: return 123; // SOUS-VIDE 65°
			case 44: return 123; // SOUS-VIDE 67°			
			case 45: return 123; // SOUS-VIDE 70°
			case 46: return 123; // SOUS-VIDE 72°				
			case 47: return 123; // SOUS-VIDE 75°			
			case 48: return 123; // SOUS-VIDE 85°				
				
			// Same pattern as 40 to 48: IDs 49 to 57 all give 617.
			case 49: return 617; // SOUS-VIDE MULTISTEP 50°
			case 50: return 617; // SOUS-VIDE MULTISTEP 55°
			case 51: return 617; // SOUS-VIDE MULTISTEP 60°
			case 52: return 617; // SOUS-VIDE MULTISTEP 65°
			case 53: return 617; // SOUS-VIDE MULTISTEP 67°			
			case 54: return 617; // SOUS-VIDE MULTISTEP 70°
			case 55: return 617; // SOUS-VIDE MULTISTEP 72°				
			case 56: return 617; // SOUS-VIDE MULTISTEP 75°			
			case 57: return 617; // SOUS-VIDE MULTISTEP 85°	
				
			case 58: return 395; // HEAT UP
			case 59: // automaticID 58 is equivalent to 59
				return 395; // HEAT UP 16x
			case 60: // automaticID 58 is equivalent to 60
				return 395; // HEAT UP ECO
			case 61: return 397; // KEEP WARM
			case 62: // automaticID 61 is equivalent to 62
			case 63: // automaticID 61 is equivalent to 63
			case 64: // automaticID 61 is equivalent to 64
				return 397; // KEEP WARM & COOK
			
			case 65: return 409; // DRYING PROGRAM
			case 66: return 432; // LAUNDRY EQUALIZER
			// The label REGENERATE appears at IDs 67, 339 and 2001 with three different results
			// (433, 521 and 32). Labels are therefore no key to the returned value.
			case 67: return 433; // REGENERATE
			case 68: return 493; // CURED MEAT
			case 69: return 496; // DEHYDRATION 70°
			case 70: // automaticID 69 is equivalent to 70
			case 71: // automaticID 69 is equivalent to 71
				return 496; // DEHYDRATION 70° + COOK
			case 72: return 496; // DEHYDRATION 70° + COOK 10 min
			case 73: return 505; // PROVING PROGRAM
			case 74: // automaticID 73 is equivalent to 74
				return 505; // PROVING & COOK PROGRAM
			case 75: return 555; // GRILLING
			case 76: // automaticID 75 is equivalent to 76
			case 77: // automaticID 75 is equivalent to 77
			case 78: // automaticID 75 is equivalent to 78
			case 79: // automaticID 75 is equivalent to 79
			case 80: // automaticID 75 is equivalent to 80
				return 555; // GRILLING & COOK
			case 81: return 556; // COOK UNCOVERED
			case 82: return 559; // GRANULATES
			case 83: // automaticID 82 is equivalent to 83
			case 84: // automaticID 82 is equivalent to 84
				return 559; // GRANULATES & COOK
			case 85: return 562; // BUTTER AND CHEESE
			case 86: return 586; // YOGHURT
			case 87: // automaticID 86 is equivalent to 87
			case 88: // automaticID 86 is equivalent to 88
				return 586; // YOGHURT & COOK
			case 89: return 626; // TORTILLA
			case 90: // automaticID 89 is equivalent to 90
				return 626; // TORTILLA & COOK
			case 91: return 394; // SOFTEN
			case 92: // automaticID 91 is equivalent to 92
			case 93: // automaticID 91 is equivalent to 93
			case 94: // automaticID 91 is equivalent to 94
				return 394; // SOFTEN + COOK
			case 95: return 704; // BACTERIA
			case 96: // automaticID 95 is equivalent to 96
				return 704; // BACTERIA & COOK
			case 97: // automaticID 95 is equivalent to 97
				return 704; // HIGH TEMPERATURE & COOK
			// IDs 98 to 100 all give 304, whether they fall through or return directly.
			case 98: return 304; // POACHED EGGS 6/6
			case 99: // automaticID 98 is equivalent to 99
				return 304; // POACHED EGGS 16x
			case 100: return 304; // POACHED EGGS ECO
			case 101: return 618; // RAPID PREPARATION
			case 102: return 619; // SHABU_SHABU
			case 103: return 645; // FRIED
			case 104: // automaticID 103 is equivalent to 104
			case 105: // automaticID 103 is equivalent to 105
				return 645; // FRIED + COOK
			case 106: return 629; // BREADED
			case 107: // automaticID 106 is equivalent to 107
				return 629; // BREADED & COOK
			case 108: return 658; // MASHED
			case 109: // automaticID 108 is equivalent to 109
				return 658; // MASHED & COOK
			case 110: return 666; // FRUIT
			case 111: // automaticID 110 is equivalent to 111
				return 666; // FRUIT & COOK
			case 112: return 705; // PREPRATION
			case 113: return 723; // HOT AIR
			case 114: return 733; // PASTA AFTERCOOKING
			case 115: // automaticID 114 is equivalent to 115
			case 116: // automaticID 114 is equivalent to 116
				return 733; // PASTA AFTERCOOKING & COOK
			case 117: return 734; // SLOW DEFROSTING
			// From here on, most IDs have their own return line even where values repeat. For
			// example, 118, 119 and 120 all give 8.
			case 118: return 8; // HOT AIR TCS 225°
			case 119: return 8; // HOT AIR TCS 225° & COOK
			case 120: return 8; // HOT AIR TCS 225° & COOK 6/6
			case 121: return 46; // HOT AIR TCS 250°
			case 122: return 46; // HOT AIR TCS 250° & COOK
			case 123: return 126; // HOT AIR eco 160°
			case 124: return 126; // HOT AIR eco 160° & COOK
			case 125: return 162; // DRYING PROGRAM 45° - ECO
			case 126: return 162; // DRYING PROGRAM 45° - OPT
			case 127: return 163; // HOT AIR TCO 160°
			case 128: return 163; // HOT AIR TCO 160° & COOK
			case 129: return 200; // ROLLS
			case 130: return 223; // NOODLES
			case 131: return 243; // LIME FRUITS
			case 132: return 315; // SCRAMBLED EGG
			case 133: return 323; // DOUGHNUTS
			case 134: // automaticID 133 is equivalent to 134
				return 323; // DOUGHNUTS & COOK
			case 135: return 327;
			case 136: return 367; // FRENCH BREAD RUSTIC
			case 137: // automaticID 136 is equivalent to 137
				return 367; // FRENCH BREAD RUSTIC & COOK
			case 138: return 377; // WHITE TOAST
			case 139: return 414; // BACON
			case 140: // automaticID 139 is equivalent to 140
			case 141: // automaticID 139 is equivalent to 141
				return 414; // BACON & COOK
			case 142: return 415; // HAMBURGER
			case 143: return 437; // MILK BREAD
			case 144: return 495; // BEEF
			case 145: return 528; // DOUGH
			case 146: return 549; // DURUM WHEAT PASTA
			case 147: return 558; // COOK PASTE
			case 148: // automaticID 147 is equivalent to 148
				return 558; // COOK PASTA & COOK
			case 149: return 567; // RETHERM MANY
			case 150: return 500; // STOCKFISH
			case 151: return 569; // RISOTTO
			case 152: return 573; // RISOTTO & COOK
			case 153: // automaticID 152 is equivalent to 153
				return 573; // RISOTTO & COOK
			case 154: return 577; // APPETIZERS
			case 155: return 599; // APPETIZERS & COOK
			case 156: // automaticID 155 is equivalent to 156
				return 599; // APPETIZERS & COOK
			case 157: return 600; // LOW HUMIDITY
			case 158: return 601; // MEAT
			case 159: return 630; // FRUIT CRUMBLE
			case 160: return 635; // FRENCH FRY #2
			case 161: return 662; // FRENCH BREAD CLASSIC
			case 162: // automaticID 161 is equivalent to 162
				return 662; // FRENCH BREAD CLASSIC COOK
			case 163: return 665; // RECHARGE
			case 164: return 682; // THAWING
			case 165: return 713; // AUTOCHEF
			case 166: // automaticID 165 is equivalent to 166
				return 713; // AUTOCHEF
			case 167: return 727; // AUTOCHEF apoB & apoC
			case 168: return 389; // RETHERM MULTI STEP
			case 169: return 401; // TPC RETHERM GRP1
			case 170: return 258; // COOK BEEF
			case 171: return 130; // LAMB
			case 172: return 606; // UMAMI REST
			case 173: return 456; // RACK OF LAMB
			case 174: return 364; // PERFECT BEEF
			case 175: return 679; // PITTYR
			case 176: return 546; // FAN SWEET
			case 177: // automaticID 176 is equivalent to 177
			case 178: // automaticID 176 is equivalent to 178
			case 179: // automaticID 176 is equivalent to 179
			case 180: // automaticID 176 is equivalent to 180
			case 181: // automaticID 176 is equivalent to 181
				return 546; // FAN SWEET & COOK
			case 182: return 370; // FAN COMBI
			case 183: // automaticID 182 is equivalent to 183
			case 184: // automaticID 182 is equivalent to 184
			case 185: // automaticID 182 is equivalent to 185
			case 186: // automaticID 182 is equivalent to 186
			case 187: // automaticID 182 is equivalent to 187
				return 370; // FAN COMBI & COOK
			case 188: return 348; // SLOW BAKE
			case 189: // automaticID 188 is equivalent to 189
			case 190: // automaticID 188 is equivalent to 190
				return 348; // SLOW BAKE & COOK
			case 191: return 518; // TEMPERATURE SPIKE
			case 192: // automaticID 191 is equivalent to 192
				return 518; // TEMPERATRUE SPIKE & COOK
			case 193: return 589; // FAN ROAST LOW T
			case 194: // automaticID 193 is equivalent to 194
			case 195: // automaticID 193 is equivalent to 195
			case 196: // automaticID 193 is equivalent to 196
			case 197: // automaticID 193 is equivalent to 197
			case 198: // automaticID 193 is equivalent to 198
			case 199: // automaticID 193 is equivalent to 199
			case 200: // automaticID 193 is equivalent to 200
			case 201: // automaticID 193 is equivalent to 201
			case 202: // automaticID 193 is equivalent to 202
				return 589; // FAN ROAST LOW T & COOK
			case 203: return 416; // FAN HLS
			case 204: // automaticID 203 is equivalent to 204
			case 205: // automaticID 203 is equivalent to 205
			case 206: // automaticID 203 is equivalent to 206
			case 207: // automaticID 203 is equivalent to 207
				return 416; // FAN HLS & COOK
			case 208: return 561; // STEAM COOK 100% + HO
			case 209: // automaticID 208 is equivalent to 209
				return 561; // STEAM COOK 100% + HO + COOK
			case 210: return 116; // HOT AIR HLS
			case 211: // automaticID 210 is equivalent to 211
				return 116; // HOT AIR HLS & COOK
			case 212: return 303; // DEFROST THEN HEAT UP
			case 213: return 276; // PIZZA THEN HEAT UP
			case 214: return 703; // CURING LEVEL
			case 215: return 692; // HAZARD ALARM
			case 216: return 560; // COOK ON THE MOVE
			case 217: return 585; // PRE WARM
			case 218: return 388; // TPC CHILL RETHERM GRP1
			// IDs 219 to 227 all return 499, and 228 to 245 all return 568. The suffix in each
			// label does not change the result.
			case 219: return 499; // JERKED BEEF - OV_H7886BP
			case 220: return 499; // JERKED BEEF - OV_H7885B
			case 221: return 499; // JERKED BEEF - OV_H7884BM
			case 222: return 499; // JERKED BEEF - OV_H7884P
			case 223: return 499; // JERKED BEEF - OV_H7884B
			case 224: return 499; // JERKED BEEF - OV_H7881P
			case 225: return 499; // JERKED BEEF - OV_H7881B
			case 226: return 499; // JERKED BEEF - OV_H7885BP
			case 227: return 499; // JERKED BEEF - OV_H7884BP
			case 228: return 568; // JERKED PORK - OV_H7886BP
			case 229: return 568; // JERKED PORK - OV_H7885B
			case 230: return 568; // JERKED PORK - OV_H7884BM
			case 231: return 568; // JERKED PORK - OV_H7884P
			case 232: return 568; // JERKED PORK - OV_H7884B
			case 233: return 568; // JERKED PORK - OV_H7881P
			case 234: return 568; // JERKED PORK - OV_H7881B
			case 235: return 568; // JERKED PORK - OV_H7885BP
			case 236: return 568; // JERKED PORK - OV_H7884BP
			case 237: return 568; // JERKED PORK - OTHER
			case 238: return 568; // JERKED PORK - OTHER
			case 239: return 568; // JERKED PORK - OTHER
			case 240: return 568; // JERKED PORK - OTHER
			case 241: return 568; // JERKED PORK - OTHER
			case 242: return 568; // JERKED PORK - OTHER
			case 243: return 568; // JERKED PORK - OTHER
			case 244: return 568; // JERKED PORK - OTHER
			case 245: return 568; // JERKED PORK - OTHER
			case 246: return 324; // MARINED FISH
			case 247: return 324; // MARINED FISH + COOK
			case 248: return 379; // BABY VEG
			case 249: return 379; // BABY VEG + COOK
			case 250: return 378; // PRECOOK VEG
			case 251: return 378; // PRECOOK VEG + COOK
			case 252: return 604; // POTATO RISOTTO
			case 253: return 604; // POTATO RISOTTO + COOK
			// ID 254 returns 484, as does 306 further down. Equal values also occur between IDs
			// that are far apart, not only inside one block.
			case 254: return 484; // FISH
			case 255: return 717; // BURGERS
			case 256: return 684; // BANARN
			case 257: return 564; // ROTISSERIE
			case 258: return 497; // COOK DEFROST & REHEAT
			case 259: return 47; // MEALS WITH BEANS
			case 260: return 160; // BAKED PIZZA
			case 261: return 160; // BAKED PIZZA WITH COOK
			case 262: return 305; // COOKING FROM COLD
			case 263: return 305; // COOKING FROM COLD WITH COOK
			case 264: return 314; // AUTOCOOK 6/6
			case 265: return 314; // AUTOCOOK ECO
			case 266: return 340; // HEATING UP
			case 267: return 551; // SOUS VIDE VEG
			case 268: return 551; // SOUS VIDE VEG + COOK
			case 269: return 710; // PRE-CHILLING
			case 270: return 710; // PRE-CHILLING + COOK
			// IDs 271 to 274 all return 16, with or without COOK in the label.
			case 271: return 16; // LARGE PORTIONS
			case 272: return 16; // LARGE PORTIONS + COOK
			case 273: return 16; // LARGE PORTIONS - MAIN
			case 274: return 16; // LARGE PORTIONS - MAIN + COOK
			// 33 is returned for 275 to 277 and again for 395 and 410, so a caller receiving 33
			// cannot tell these IDs apart.
			case 275: return 33; // SPLIT PORTIONS
			case 276: return 33; // SPLIT PORTIONS + COOK
			case 277: return 33; // SPLIT PORTIONS ECO
			case 278: return 57; // PASTA 16X
			case 279: return 57; // PASTA 16X + COOK
			case 280: return 57; // PASTA ECO
			case 281: return 57; // PASTA ECO + COOK
			case 282: return 501; // ASIA
			case 283: return 501; // ASIA DISHES 6/6 + COOK
			case 284: return 501; // ASIA DISHES 16x
			case 285: return 502; // ASIA SIDE DISHES 6/6
			case 286: return 646; // STEAK SOUSVIDE
			case 287: return 570; // COOK & REFRIDGERATE
			case 288: return 621; // APPETIZING PASTA DISHES
			case 289: return 538; // CAPON/TURKEY MEAT
			case 290: return 346; // Chicken Small
			case 291: return 346; // Chicken Medium
			case 292: return 346; // Chicken Large
			case 293: return 346; // Chicken Small + COOK
			case 294: return 346; // Chicken Medium + COOK
			case 295: return 346; // Chicken Large + COOK
			case 296: return 346; // Chicken Small HG
			case 297: return 346; // Chicken Medium HG
			case 298: return 346; // Chicken Large HG
			case 299: return 346; // Chicken Small HG + COOK
			case 300: return 346; // Chicken Medium HG + COOK
			case 301: return 346; // Chicken Large HG + COOK
			// The fish IDs are not grouped by number. 302, 311 and 318 give 185, while 303 and 319
			// give 612.
			case 302: return 185; // Fish Small
			case 303: return 612; // Fish Medium
			case 304: return 380; // Vegetables - Beans
			case 305: return 393; // Vegetables - Beans + COOK
			case 306: return 484; // Fish + COOK
			case 307: return 532; // Dutch Snack
			case 308: return 232; // Snacks
			case 309: return 237; // Frozen Snakcs
			case 310: return 648; // Steak
			case 311: return 185; // Fish + COOK
			case 312: return 240; // Special Snacks
			case 313: return 235; // Nachos
			case 314: return 664; // Hand held Food
			case 315: return 120; // Icing
			case 316: return 241; // Pre Bake
			case 317: return 706; // Leavened Dough (Dried Yeast)
			case 318: return 185; // Fish Large
			case 319: return 612; // Fish Medium + COOK
			case 320: return 232; // Snacks + COOK
			case 321: return 232; // Frozen Snacks + COOK
			case 322: return 258; // Beef + COOK
			case 323: return 349; // Full Course
			case 324: return 401; // TPC RETHERM GRP2
			case 325: return 192; // Pork ribs small
			case 326: return 193; // Pork ribs large
			case 327: return 206; // BBQ
			case 328: return 254; // Beef/Cattle meat
			case 329: return 253; // Pork
			case 330: return 115; // Marinated meat
			case 331: return 272; // Extra Function
			case 332: return 308; // PROVE
			case 333: return 309; // Panettone - Classic
			case 334: return 310; // Panettone - Decompressed
			case 335: return 311; // Panettone + COOK
			case 336: return 507; // GEL COOK
			case 337: return 519; // Pavlova
			case 338: return 520; // MACARONS
			case 339: return 521; // REGENERATE
			case 340: return 522; // SNACK&SHRINK
			case 341: return 650; // STEAKHOUSE
			case 342: return 371; // FAN + THP
			case 343: return 372; // FAN + BIRD
			case 344: return 373; // FAN FAST ECO
			case 345: return 374; // STEAK TO GO
			case 346: return 375; // FAN RETHERM
			case 347: return 417; // FAN HLS + TP
			case 348: return 418; // FAN HLS + FISH
			case 349: return 419; // FAN HLS + BIRD
			case 350: return 420; // FAN HLS + MEAT
			case 351: return 422; // FAN HLS EXTRACRISP
			case 352: return 540; // FAN EXTRA CRISP
			case 353: return 541; // GOOD VIBES
			case 354: return 542; // FAN + EXTRACRISP
			case 355: return 545; // FAN + FRESH
			case 356: return 543; // NUANCE MILD
			case 357: return 591; // FAN ROAST + BEEF
			case 358: return 590; // FAN ROAST + PORK
			case 359: return 588; // FAN ROAST + TP
			case 360: return 597; // FAN ROAST + LAMB
			case 361: return 593; // FAN ROAST + DUCK
			case 362: return 592; // FAN ROAST + VEAL
			case 363: return 594; // FAN ROAST + GOOSE
			case 364: return 596; // FAN ROAST + LIVER
			case 365: return 595; // FAN ROAST + TURKEY
			case 366: return 554; // MEAL ON THE MOVE
			case 367: return 115; // HOT AIR HLS SOUS VIDE
			case 368: return 187; // FISH BAKE
			case 369: return 381; // STEW
			case 370: return 318; // CAULIFLOWER
			case 371: return 319; // BROCCOLI
			case 372: return 338; // EGG PLANT
			case 373: return 339; // ZUCCHINI
			case 374: return 529; // BEETROOT
			case 375: return 530; // POTATOES
			case 376: return 718; // MINESTRONE 150 gr
			case 377: return 720; // MINESTRONE 450 gr
			case 378: return 719; // MINESTRONE 300 gr
			case 379: return 721; // MINESTRONE 600 gr
			
			// IDs 400 and 413 give 501 and IDs 401 and 414 give 502. These are the same values as
			// 282 and 285.
			case 380: return 106; // HOT AIR TCO DIRECT
			case 381: return 325; // MYSTERIOUS MAN PROGRAM
			case 382: return 563; // DEVICE CLEANING PROGRAM
			case 383: return 117; // HOT AIR TCO DIRECT DEFROST
			case 384: return 294; // HOT AIR TCO DIRECT DEFROST + COOK
			case 385: return 683; // EARLY SUMMER AUTOCHEF
			case 386: return 702; // EARLY SUMMER AUTOCHEF + COOK			
			
			case 387: return 277; // HOT AIR BARBIE
			case 388: return 277; // HOT AIR BARBIE + COOK

			case 389: return 124; // THERMO BURGER			
			case 390: return 368; // FISH ON THE SIDE			
			case 391: return 523; // RECHARGED CHICKEN			
			case 392: return 566; // VELVETY HAM			
			case 393: return 30; // SAUSAGES ON THE GRILL
			case 394: return 31; // TEN BURGERS
			case 395: return 33; // BOWL GREEK
			case 396: return 199; // FLAKES
			case 397: return 337; // ELECTRIC BARBECUE
			case 398: return 365; // FRITTO VEGAN			
			case 399: return 390; // NATURAL HAM
			case 400: return 501; // ASIA
			case 401: return 502; // ASIA SPARE RIBS
			case 402: return 621; // PASTA			
			case 403: return 365; // DISGUISED VEAL			
			case 404: return 508; // HEAVENLY TILAPIA			
			case 405: return 621; // PASTA FRESCA			
			case 406: return 31; // TEN BURGERS EX LEAN
			case 407: return 30; // SAUSAGES ON THE GRILL
			case 408: return 58; // BACARADI BACON
			case 409: return 526; // BACON
			case 410: return 33; // AHI
			case 411: return 390; // NATURAL HAM FL
			case 412: return 459; // WINGERS
			case 413: return 501; // AUSTRALIA
			case 414: return 502; // AUSTRALIA SPARE RIBS
			case 415: return 531; // BAKED SALMON
			case 416: return 110; // STICKS
			case 417: return 149; // BREAD TWO TONE
			case 418: return 198; // Pork Ginger
			case 419: return 307; // REAL VEGGIES
			case 420: return 409; // SEA SHELLS
			case 421: return 466; // PLAIN PIZZA		
			case 422: return 603; // Diablo	
			case 423: return 186; // FISH
			// The second mapped block starts here. Every ID from 424 to 2000 returns -1.
			case 2001: return 32; // REGENERATE
			case 2002: return 32; // REGENERATE & COOK
			case 2003: return 48; // COOK PASTA
			case 2004: return 45; // HOLDING CABINET
			case 2005: return 45; // HOLDING CABINET & COOK
			case 2006: return 125; // BLAST CHILLER
			case 2007: return 125; // BLAST CHILLER & COOK
			case 2008: return 131; // BLAST FREEZER -18°
			case 2009: return 131; // BLAST FREEZER -18° & COOK
			case 2010: return 236; // BLAST FREEZER -34°
			case 2011: return 236; // BLAST FREEZER -34° & COOK
			case 2012: return 326; // SHOCK HARDENING
			case 2013: return 439; // PASTA DRYING
			case 2014: return 439; // PASTA DRYING & COOK
			case 2015: return 489; // INSTA AIR 80°
			case 2016: return 525; // INSTA AIR 110°
			case 2017: return 525; // INSTA AIR 110° & COOK
			case 2018: return 552; // INSTA AIR 90°
			case 2019: return 557; // INSTA AIR 130°
			case 2020: return 557; // INSTA AIR 130° & COOK
			case 2021: return 598; // Leavened Dough (fresh Yeast)
			case 2022: return 639; // Crispy Veggies
			case 2023: return 639; // Crispy Veggies & COOK
			case 2024: return 693; // CHIEF SET CHILL
			// ID 2025 returns 702, the same value as ID 386 in the first block.
			case 2025: return 702; // CHIEF EXPRESS COOK
			case 2026: return 711; // THERMO VAC
			case 2027: return 711; // THERMO VAC & COOK
			case 2028: return 712; // Leading Temp. Chill
			case 2029: return 231; // DELTA T FALLINGSTAR
			case 2030: return 381; // WARM
			case 2031: return 403; // REGEN & CHILL	
			case 2032: return 421; // HOLDING LIGHTS
			// ID 2033 returns 540, the same value as ID 352.
			case 2033: return 540; // TEMPERATURE IMAGE
			case 2034: return 548; // GLUTEN FREE BREAD
			case 2035: return 575; // CHEESE FUSION
			// There is no case for 2036, so it returns -1 between the mapped IDs 2035 and 2037.
			case 2037: return 668; // SALMON
			// Fallback for any ID without a case, including zero and negatives. Every value
			// returned above is positive, so -1 never collides with a mapped result.
			default: return -1;
		}
	}

}
