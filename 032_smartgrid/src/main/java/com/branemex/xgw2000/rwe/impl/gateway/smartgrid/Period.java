/*
 * Holds a time, a tariff and a blocked flag as mutable fields. Each constructor sets only the
 * values it takes and the rest keep Java defaults, so Period(time, true) has tariff 0 and
 * Period(time, tariff) is not blocked.
 */
package com.branemex.xgw2000.rwe.impl.gateway.smartgrid;

public class Period {

    private int time;

    private int tariff;

    private boolean isBlocked;

    /**
     * Leaves time and tariff at 0 and the flag false, to be filled through the setters.
     */
    public Period(){

    }

    public Period( final int time, final int tariff ) {
        this.time = time;
        this.tariff = tariff;
    }

    public Period( final int time, boolean isBlocked) {
        this.time = time;
        this.isBlocked = isBlocked;
    }

    public Period( final int time, final int tariff, boolean isBlocked ) {
        this.time = time;
        this.tariff = tariff;
        this.isBlocked = isBlocked;
    }

    public int getTime() {
        return time;
    }

    public void setTime( final int time ) {
        this.time = time;
    }

    public int getTariff() {
        return tariff;
    }

    public void setTariff( final int tariff ) {
        this.tariff = tariff;
    }

    public void setBlocked(boolean isBlocked){
        this.isBlocked = isBlocked;
    }

    public boolean isBlocked(){
        return isBlocked;
    }

}
