package com.branemex.xgw2000.impl.gateway.smartgrid;

/**
 * 
 *         ShiftPeriod - contains the energy level tariff for a given period.
 * 
 */
public class ShiftPeriod {

    protected int time;

    protected int level;

    protected ShiftPeriod(int time, int level) {
        this.time = time;
        this.level = level;
    }

}
