package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

/**
 * Maps automatic program IDs to name values for CU type OV_H4680 at software version 3300. Mapped
 * IDs are 1 to 75, 77 to 98, 100 to 145 and 152 to 160. Every other int returns -1.
 */
public class AutomaticPrograms3300 implements AutomaticProgramsMapping {

	@Override
	public String getCUType() {
		return "OV_H4680";
	}

	@Override
	public int getSoftwareVersion() {
		return 3300;	
	}
	
	/**
	 * Every case returns directly with no fallthrough, so each line can be edited on its own.
	 */
	@Override
	public int getName(int automaticID) {
		switch (automaticID) {
			case 1: return 62; // SOUS VIDE 50°
			case 2: return 62; // SOUS VIDE 55°
			case 3: return 62; // SOUS VIDE 60° 
			case 4: return 62; // SOUS VIDE 65°
			case 5: return 62; // SOUS VIDE 67°	
			case 6: return 62; // SOUS VIDE 70° 
			case 7: return 89; // MULTI STEP SOUS VIDE
			case 8: return 89; // MULTI STEP SOUS VIDE & COOK 
			case 9: return 107; // TOP HEAT
			case 10: return 107; // TOP HEAT & COOK
			case 11: return 256; // RETHERM
			case 12: return 256; // RETHERM & COOK
			case 13: return 326; // DEHYDRATION 50°
			case 14: return 326; // DEHYDRATION 50° & COOK
			case 15: return 382; // DEHYDRATION 70°
			case 16: return 382; // DEHYDRATION 70° & COOK
			case 17: return 439; // DEHYDRATION 90°
			case 18: return 439; // DEHYDRATION 90° & COOK
			case 19: return 487; // AGING
			case 20: return 487; // AGING & COOK
			case 21: return 554; // MY COOK
			case 22: return 554; // MY COOK + COOK
			case 23: return 355; // SOFT FRUIT
			case 24: return 355; // SOFT FRUIT & COOK
			case 25: return 479; // SOFTEN
			case 26: return 479; // SOFTEN & COOK
			case 27: return 523; // SMOKING VEGGIES
			case 28: return 523; // SMOKING VEGGIES & COOK
			case 29: return 545; // ASPARAGUS - WHITE
			case 30: return 545; // ASPARAGUS - WHITE & COOK
			case 31: return 200; // CEVICHE CITRUS
			case 32: return 200; // CEVICHE & COOK
			case 33: return 78; // PANINI
			case 34: return 78; // PANINI & COOK
			// IDs 35 to 42 and 116 to 121 all give 394, fourteen IDs in total. In
			// AutomaticPrograms1441, the same 394 carries the SOFTEN labels, so a value only has
			// meaning together with its class.
			case 35: return 394; // THAWING
			case 36: return 394; // THAWING & COOK
			case 37: return 394; // THAWING 4/6
			case 38: return 394; // THAWING 4/6 & COOK
			case 39: return 394; // THAWING FAN
			case 40: return 394; // THAWING FAN + COOK
			case 41: return 394; // THAWING 5/6
			case 42: return 394; // THAWING 5/6 & COOK 
			case 43: return 281; // REHEAT ON DELIVERY
			case 44: return 281; // REHEAT ON DELIVERY & COOK
			case 45: return 282; // REHEAT ON LOCATION
			case 46: return 282; // REHEAT ON LOCATION & COOK 
			case 47: return 313; // FRY - LARGE PRODUCTS
			case 48: return 313; // FRY - LARGE PRODUCTS & COOK 
			case 49: return 314; // FRY - MEDIUM PRODUCTS
			case 50: return 314; // FRY - MEDIUM PRODUCTS & COOK 
			case 51: return 436; // FRY - SMALL PRODUCTS
			case 52: return 436; // FRY - SMALL PRODUCTS + COOK 
			case 53: return 436; // FRY - vegetables
			case 54: return 450; // HASH BROWNS
			case 55: return 450; // HASH BROWNS & COOK
			case 56: return 438; // FRIES
			case 57: return 438; // FRIES & COOK
			case 58: return 438; // FRIES SPECIAL	 
			case 59: return 438; // FRIES SPECIAL & COOK
			case 60: return 377; // DEFROST ON TRANSFER
			case 61: return 377; // DEFROST AIR
			case 62: return 377; // DEFROST SIMPLIFY
			case 63: return 377; // DEFROST STORAGE
			case 64: return 448; // BEEF STORAGE
			case 65: return 448; // POULTRY STORAGE
			case 66: return 448; // VEGGIES STORAGE + YVSAC
			case 67: return 448; // VEGGIES STORAGE 
			case 68: return 250; // BEEF TRANSFER
			case 69: return 250; // POULTRY TRANSFER
			case 70: return 249; // HEATMAX
			case 71: return 249; // HEATMAX & COOK 	
			case 72: return 413; // COOK & CHILL
			case 73: return 413; // COOK & CHILL	& COOK
			case 74: return 264; // LOW AND FAST
			case 75: return 264; // LOW AND FAST & COOK 
			// There is no case for 76, so it returns -1 between the mapped IDs 75 and 77.
			case 77: return 210; // FAN (Side 2)
			case 78: return 210; // FAN (Side 2) & COOK
			case 79: return 210; // FAN PANEL (Side 2)
			case 80: return 210; // FAN PANEL (Side 2) & COOK
			// IDs 81 to 88 all return 247, covering both the crisp and the 3D labels.
			case 81: return 247; // FAN CRISP
			case 82: return 247; // CONVENTIONAL CRISP
			case 83: return 247; // FAN CRISP & COOK
			case 84: return 247; // CONVENTIONAL CRISP & COOK
			case 85: return 247; // FAN 3D (Side 1)
			case 86: return 247; // CONVENTIONAL 3D (Side 1)
			case 87: return 247; // FAN 3D (Side 1) & COOK
			case 88: return 247; // CONVENTIONAL 3D (Side 1) & COOK
			case 89: return 405; // FRUIT & VEGETABLE
			case 90: return 405; // FRUIT
			case 91: return 405; // VEGETABLES
			case 92: return 405; // FRUIT & VEGETABLE & COOK
			case 93: return 202; // BEEF/MEAT
			case 94: return 202; // BEEF/MEAT & COOK
			case 95: return 202; // PORK/RED MEATS
			case 96: return 285; // SLOW BAKING
			case 97: return 311; // MYSTERIOUS MAN PROGRAM
			case 98: return 311; // MYSTERIOUS MAN PROGRAM
			// There is no case for 99, so it returns -1.
			case 100: return 286; // LEVEL 1 (Side 2)
			case 101: return 286; // LEVEL 2 (Side 2)
			case 102: return 286; // LEVEL 3 (Side 2)
			case 103: return 286; // LEVEL 4 (Side 2)
			case 104: return 316; // FAN ROAST 1 (Side 1)
			case 105: return 316; // FAN ROAST 2 (Side 1)
			case 106: return 316; // FAN ROAST 3 (Side 1)
			case 107: return 316; // FAN ROAST 4 (Side 1)
			case 108: return 316; // FAN ROAST 5 (Side 1)
			case 109: return 316; // FAN ROAST 6 (Side 1)
			case 110: return 316; // FAN ROAST 7 (Side 1)
			case 111: return 316; // FAN ROAST 8 (Side 1)
			case 112: return 79; // MECHANICAL VENTILATION # 1
			case 113: return 79; // MECHANICAL VENTILATION # 2
			case 114: return 79; // MECHANICAL VENTILATION # 3
			case 115: return 79; // MECHANICAL VENTILATION # 4
			case 116: return 394; // THAWING	+ COOK
			case 117: return 394; // THAWING 4/6 + COOK
			case 118: return 394; // THAWING FAN + COOK
			case 119: return 394; // THAWING 5/6 + COOK 
			case 120: return 394; // THAWING -20
			case 121: return 394; // THAWING -20 + COOK 
			// IDs 122 to 127 share 300, across both the warm air and the steam labels.
			case 122: return 300; // WARM AIR - 190 (Side 1)
			case 123: return 300; // WARM AIR 205 (Side 1)
			case 124: return 300; // WARM AIR 255 (Side 1)
			case 125: return 300; // STEAM 30 (Side 1)
			case 126: return 300; // STEAM 60 (Side 1)
			case 127: return 300; // STEAM 90 (Side 1)
			case 128: return 449; // CLEANING
			case 129: return 449; // CLEANING PLUS
			case 130: return 61; // MOISTUBE
			case 131: return 61; // MOISTUBE & COOK 	
			case 132: return 412; // FLOWERS & LEAVES
			case 133: return 354; // DESTRING
			case 134: return 354; // DESTRING & COOK
			case 135: return 388; // TEMPERED
			case 136: return 388; // TEMPERED & COOK 
			case 137: return 246; // TAMIS
			case 138: return 246; // TAMIS & COOK
			case 139: return 455; // DEFLATE
			case 140: return 198; // MARINATED ROAST BEEF
			case 141: return 198; // MARINATED ROAST BEEF & COOK
			case 142: return 383; // CEVICHE
			case 143: return 383; // CEVICHE & COOK
			case 144: return 130; // EASY BAKING - BREAD
			case 145: return 284; // ROLLS
			// IDs 146 to 151 have no case and return -1.
			case 152: return 485; // VEGGIES
			case 153: return 163; // PUFFINESS	
			case 154: return 287; // HOLDING (Side 2)
			case 155: return 287; // CLAMBERING (Side 2)
			case 156: return 411; // MEAT
			case 157: return 462; // LOCK & PRESERVE
			case 158: return 462; // LOCK & PRESERVE + COOK
			case 159: return 454; // LOCK & MATURE
			case 160: return 454; // LOCK & MATURE + COOK 
			// Any ID not listed, including zero and negatives, returns -1. All mapped values are
			// positive.
			default: return -1;
		}
	}

}
