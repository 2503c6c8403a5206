package com.branemex.xgw2000.services.gateway.driver.oven.map;

import com.branemex.xgw2000.services.gateway.driver.oven.AutomaticProgramsMapping;

/**
 * Maps automatic program IDs to name values for CU type OV_H4000 at software version 675. IDs 11,
 * 12, 69 to 71, 75, 98, 121, 153, 159, 161, 163 and 169 have no case. Those IDs, together with
 * zero, negatives and anything above 174, return -1.
 */
public class AutomaticPrograms675 implements AutomaticProgramsMapping {

	@Override
	public String getCUType() {
		return "OV_H4000";
	}

	@Override
	public int getSoftwareVersion() {
		return 675;	
	}
	
	/**
	 * Every case returns directly with no fallthrough. Values repeat heavily, so the result does
	 * not identify a single automaticID.
	 */
	@Override
	public int getName(int automaticID) {
		switch (automaticID) {
			// IDs 1 to 6 all return 82, including the duplicated "Grill & Cook" labels at 2 and 4.
			case 1: return 82; // - Convection Crisp system - Medium - Grill
			case 2: return 82; // - Convection Crisp system - Medium - Grill & Cook
			case 3: return 82; // - Convection Crisp system - Medium - Browning
			case 4: return 82; // - Convection Crisp system - Medium - Grill & Cook
			case 5: return 82; // - Convection Crisp system - Medium - Low grill
			case 6: return 82; // - Convection Crisp system - Medium - Low grill&Cook
			case 7: return 45; // - Convection Crisp system - Medium - Grill 15'
			case 8: return 45; // - Convection Crisp system - Medium - Grill & Cook 15'
			case 9: return 48; // - Convection Crisp system - Medium - Grill 5'
			case 10: return 48; // - Convection Crisp system - Medium - Grill & Cook 5'
			case 13: return 67; // - Convection Crisp system - single level - Sous vide 70 C grill
			case 14: return 67; // - Convection Crisp system - single level - Sous vide 70 C cook & grill
			// Unlike the sous-vide IDs in AutomaticPrograms1441, each probe temperature here has
			// its own value. 50° gives 76, 55° gives 81, 60° gives 87, 65° gives 93 and 70° gives
			// 96, each for a plain and a cook ID.
			case 15: return 76; // Temperaturfuehler  50°: Sous vide
			case 16: return 76; // Temperaturfuehler  50°: Sous vide & cook
			case 17: return 81; // Temperaturfuehler  55°: Sous vide
			case 18: return 81; // Temperaturfuehler  55°: Sous vide & cook
			case 19: return 87; // Temperaturfuehler  60°: Sous vide
			case 20: return 87; // Temperaturfuehler  60°: Sous vide & cook
			case 21: return 93; // Temperaturfuehler  65°: Sous vide
			case 22: return 93; // Temperaturfuehler  65°: Sous vide & cook
			case 23: return 96; // Temperaturfuehler  70°: Sous vide
			case 24: return 96; // Temperaturfuehler  70°: Sous vide & cook
			case 25: return 79; // - Convection Crisp system - Grill 60m
			case 26: return 79; // - Convection Crisp system - Grill 60m
			case 27: return 79; // - Convection Crisp system - Grill & Cook 60 m
			case 28: return 79; // - Convection Crisp system - Grill & Cook 60 m
			// IDs 29 to 34 all give 91, and 35 to 40 all give 94, three plain/cook pairs each.
			case 29: return 91; // -Convection Crisp system - Sous vide high temperature 75er
			case 30: return 91; // -Convection Crisp system - sous vide high temperature 75er & cook
			case 31: return 91; // -Convection Crisp system - sous vide high temperature 75er
			case 32: return 91; // -Convection Crisp system - sous vide high temperature 75er & cook
			case 33: return 91; // -Convection Crisp system - sous vide high temperature 75er
			case 34: return 91; // -Convection Crisp system - sous vide high temperature 75er & cook
			case 35: return 94; // -Convection Crisp system - Sous vide Low temperature 50er browning
			case 36: return 94; // -Convection Crisp system - Sous vide Low temperature 50er & cook & browning
			case 37: return 94; // -Convection Crisp system - Sous vide Low temperature 50er browning
			case 38: return 94; // -Convection Crisp system - sous vide low temperature 50er & cook & browning
			case 39: return 94; // -Convection Crisp system - Sous vide Low temperature 50er browning
			case 40: return 94; // -Convection Crisp system - sous vide low temperature 50er & cook & browning
			case 41: return 95; // -Convection Crisp system - Sous vide high temperature 60er browning
			case 42: return 95; // -Convection Crisp system - sous vide high temperature 60er & cook & browning
			case 43: return 95; // -Convection Crisp system - Sous vide high temperature 60er browning
			case 44: return 95; // -Convection Crisp system - sous vide high temperature 60er & cook & browning
			case 45: return 59; // -Sous VIDE (multistage) - 10 librations - grill
			case 46: return 59; // -Sous vide (multi) - 10 librations - grill & cook
			case 47: return 59; // -Sous vide (multi) - 153 slabs - grill
			case 48: return 59; // - Sous vide (multi) - 153 slabs - grill & cook
			case 49: return 92; // -Sous VIDE (multistage) - curves powerful - grill
			case 50: return 92; // - Sous vide (multi) - krummen robust - grill & cook
			case 51: return 92; // - Sous vide (multi) - fluctuations slight - grill
			case 52: return 92; // - Sous vide (multi) - fluctuations slight - grill & cook
			// IDs 53 to 60 return 34. So do the Airstream IDs 138 to 143, so 34 alone does not
			// show which of the two groups an ID came from.
			case 53: return 34; // - Convection Crisp system - Sous vide Multistep curves large
			case 54: return 34; // - Convection Crisp system - Sous vide Multistep curves large & cook
			case 55: return 34; // - Convection Crisp system - Sous vide Multistep curves small
			case 56: return 34; // - Convection Crisp system - Sous vide Multistep curve small & cook			
			case 57: return 34; // - Convection Crisp system - Sous vide Multistep curves large
			case 58: return 34; // Convection Crisp system - Sous vide (multistage) - slices fluctuations
			case 59: return 34; // - Convection Crisp system - Sous vide Multistep curve small & cook
			case 60: return 34; // - Convection Crisp system - Sous vide Multistep curve small (60° cendere)
			case 61: return 70; // TCS-Pro system (TC2 vis) - steam 100° 	
			case 62: return 70; // TCS-Pro system (TC2 vis) - steam 100° & cook 	
			case 63: return 71; // TCS-Pro system (TC1 vis) - steam 100° 	
			case 64: return 71; // TCS-Pro system (TC1 vis) - steam 100° & cook 	
			case 65: return 74; // TCS-Pro system (TC2 vis) - Dampfbrot 100°
			case 66: return 74; // TCS-Pro system (TC2 vis) - Dampfbrot 100° & cook
			case 67: return 75; // TCS-Pro system (TC1 vis) - Dampfbrot 100°
		    case 68: return 75; // TCS-Pro system (TC1 vis) - Dampfbrot 100° & cook
			// IDs 69 to 71 have no case and return -1.
			case 72: return 85; // TCS-Pro system (regulator temperature 2 vis) extended steam
			case 73: return 85; // TCS-Pro system (regulator temperature 2 vis) extended steam & cook
			case 74: return 85; // TCS-Pro system (regulator temperature 2 vis) extended steam
			// There is no case for 75, so it returns -1 between the mapped IDs 74 and 76.
			case 76: return 89; // TCS-Pro system (TC1 vis) extended steam
			case 77: return 89; // TCS-Pro system (TC1 vis) extended steam & cook
			case 78: return 86; // TCS-Pro system (regulator temperature 2 vis) - steam 30
			case 79: return 86; // TCS-Pro system (regulator temperature 2 vis) - steam 30 & cook
			case 80: return 86; // TCS-Pro system (regulator temperature 2 vis) - steam 30
			case 81: return 86; // TCS-Pro system (regulator temperature 2 vis) - steam 30 & cook
			case 82: return 80; // TCS-Pro system (regulator temperature 2 vis) - steam 85
			case 83: return 80; // TCS-Pro system (regulator temperature 2 vis) - steam 85 & cook
			case 84: return 80; // TCS-Pro system (regulator temperature 2 vis) - steam 85
			case 85: return 80; // TCS-Pro system (regulator temperature 2 vis) - steam 85
			case 86: return 88; // TCS-Pro system (TC1 vis) - Steam 60
			case 87: return 88; // TCS-Pro system (TC1 vis) - Steam 60 & cook
			case 88: return 88; // TCS-Pro system (TC1 vis) - steam 60
			case 89: return 88; // TCS-Pro system (TC1 vis) - Steam 60 & cook
			// The TC2 and TC1 condensate pairs get different values: 90 and 91 give 66, while 92
			// and 93 give 65.
			case 90: return 66; // TCS-Pro system (TC2 vis) - Condensate 100°
			case 91: return 66; // TCS-Pro system (TC2 vis) - Condensate 100° & cook
			case 92: return 65; // TCS-Pro system (TC1 vis) - Condensate 100° 	
			case 93: return 65; // TCS-Pro system (TC1 vis) - Condensate 100° & cook
			case 94: return 84; // TCS-Pro system (regulator temperature 2 vis) - steam 65
			case 95: return 84; // TCS-Pro system (regulator temperature 2 vis) - steam 65 & cook
			case 96: return 68; // TCS-Pro system (TC1 vis) - Condensate 100° 	
			case 97: return 68; // TCS-Pro system (TC1 vis) - Condensate 100° & cook
			// There is no case for 98, so it returns -1.
			case 99: return 61; // TC system - Convection Crisp - 80 / 40
			case 100: return 61; // Sistema TC - Convection Crisp - 80 / 40 & cook
			case 101: return 61; // TC system - Convection Crisp - 80 / 40
			case 102: return 61; // Sistema TC - Convection Crisp - 80 / 40 & cook
			case 103: return 62; // TC system - Convection Crisp - browning
			case 104: return 62; // Sistema TC - Convection Crisp - rosolatura & cook
			case 105: return 62; // TC system - Convection Crisp - browning
			case 106: return 62; // Sistema TC - Convection Crisp - rosolatura & cook
			case 107: return 62; // TC system - Convection Crisp - browning
			case 108: return 62; // Sistema TC - Convection Crisp - rosolatura & cook
			case 109: return 62; // TC system - Convection Crisp - browning
			case 110: return 62; // TC system - Convection Crisp - rosolatura & cook
			case 111: return 83; // TC system - Convection Crisp - 30 min grill
			case 112: return 83; // Sistema TC - Convection Crisp - 30 min grill & cook
			case 113: return 83; // TC system - Convection Crisp - 30 min grill
			case 114: return 83; // Sistema TC - Convection Crisp - 30 min grill & cook
			case 115: return 60; // - TC system - Convection Crisp system - sous vide high temperature
			case 116: return 60; // - TC system - Convection Crisp system - sous vide high temperature
			case 117: return 60; // - TC system - Convection Crisp system - sous vide high temperature
			// ID 118 is a single entry with no paired cook ID.
			case 118: return 72; // - Convection Crisp TC (INCA) system - pre heat
			case 119: return 73; // - TCS-Pro system (TC1) - warm air
			case 120: return 73; // - TCS-Pro system (TC1) - warm air & cook
			// There is no case for 121. IDs 122 to 125 give 31, and 126 to 133 give 32.
			case 122: return 31; // airstream 1
			case 123: return 31; // Airstream 2
			case 124: return 31; // Airstream 3
			case 125: return 31; // Airstream 4
			case 126: return 32; // Airstream 1
			case 127: return 32; // Airstream 1 & cook
			case 128: return 32; // AIrstream 2
			case 129: return 32; // air cook 2 & cook
			case 130: return 32; // AIrstream 3
			case 131: return 32; // 3 Airstream & cook
			case 132: return 32; // AIrstream 4
			case 133: return 32; // 4 Airstream & cook
			case 134: return 33; // 2 Airstream
			case 135: return 33; // 2 Airstream & cook
			case 136: return 33; // 3 Airstream
			case 137: return 33; // 3 Airstream & cook
			case 138: return 34; // Airstream 1  browning -4' browning & cook
			case 139: return 34; // airCook 2 - browning & cook
			case 140: return 34; // Airstream 3 - browning -
			case 141: return 34; // Air stream & cook 3 browning &
			case 142: return 34; // 4 Airstream – broil 20 min height & cook
			case 143: return 34; // Airstream 4	
			case 144: return 36; // Airstream 1
			case 145: return 36; // air cook 1 & cook
			case 146: return 36; // Airstream 2
			case 147: return 36; // air cook 2 & cook
			case 148: return 36; // 3 Airstream
			case 149: return 36; // air cook 3 & cook
			case 150: return 37; // Airstream 1
			case 151: return 37; // air cook 1 & cook
			case 152: return 37; // Airstream 2
			// There is no case for 153, so 154 follows 152 directly, and both return 37.
			case 154: return 37; // air cook 2
			// From here the IDs are sparse. 159, 161, 163 and 169 have no case and return -1.
			case 155: return 198; // TOP grill - Boom Tower TOP grill level 2
			case 156: return 198; // FINE cooking
			case 157: return 199; // Boom Tower Boots 
			case 158: return 200; // Pescatorello TOP
			case 160: return 200; // through the Pescatorello semi rigid sea
			case 162: return 201; // Baccala in fry - in Tempura
			case 164: return 201; // Baccala in flour of chickpeas
			// IDs 165 and 166 give 293, but 167 gives 371. After that, 168 and 170 give 294, and
			// 171 and 172 give 295.
			case 165: return 293; // TCS system Live / Metro - fitting in cooking vegetables simply + cook
			case 166: return 293; // TCS system Live / Metro - fitting in cooking vegetables highly + cook
			case 167: return 371; // TCS system Live / Metro - fitting in cooking vegetables simply + smart heating
			case 168: return 294; // TCS system Live / Metro - fitting in cooking vegetables highly heat up smart
			case 170: return 294; // TCS system Live / Metro - fitting in cooking vegetables highly + cook
			case 171: return 295; // TCS system Live / Metro - fitting in cooking vegetables highly heat up smart
			case 172: return 295; // TCS system Live / Metro - fitting in cooking vegetables highly & cook
			case 173: return 296; // TCS system Live / Metro - TEMPERATURE CORE 1 slices fluctuations
			case 174: return 297; // - TCS system Live / Metro - TEMPERATURE CORE 2 BISTECCA Floors
		// Any ID above 174, zero or negative, as well as the gaps listed above, returns -1.
		default: return -1;
		}
	}

}
