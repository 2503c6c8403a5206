/*
 * Holds one period of a profile, made of a defined duration, a level and an ordered chain of
 * impacts, and derives an effective duration and level from them for a given control unit. Until
 * calculateValues runs, the calculated getters return 0 and null. Each call overwrites both
 * calculated fields, so they reflect only the latest call.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid.profile;

import org.mbs.services.cu.ControlUnit;

public class PeriodDefinition {
    public static final int REMAINING_DURATION = -1;
    
    private int                 duration;
    private String              level;
    private ImpactDefinition[]  impacts;

    private int                 calculatedDuration;
    private String              calculatedLevel;
    
    public PeriodDefinition(int initialDuration, String initialLevel, ImpactDefinition[] initialImpacts) {
        this.duration = initialDuration;
        this.level = initialLevel;
        this.impacts = initialImpacts;
    }

    public int getDuration() {
        return duration;
    }

    public String getLevel() {
        return level;
    }

    public int getCalculatedDuration() {
        return calculatedDuration;
    }

    public String getCalculatedLevel() {
        return calculatedLevel;
    }
    
    /**
     * Each impact receives the duration and level produced by the one before it, so array order
     * matters. For example, a defined duration of 60 with initialDuration 30 feeds 30 into the
     * first impact.
     */
    public void calculateValues(ControlUnit deviceCu, int initialDuration) {
        // A zero or negative initialDuration, REMAINING_DURATION included, keeps the defined
        // duration.
        int dur = this.duration;
        this.calculatedLevel = this.level;
        
        // a positive initial duration overrides the defined one
        if (initialDuration > 0) {
            dur = initialDuration;
        }
        
        // With a null impacts array the result is just the start duration and the defined level.
        if (this.impacts != null) {
            for (int i = 0; i < this.impacts.length; i++) {
                dur = this.impacts[i].calculateDuration(dur, deviceCu);
                this.calculatedLevel = this.impacts[i].getLevel(this.calculatedLevel, deviceCu);
            }
        }
        this.calculatedDuration = dur;
    }
    
    public String toString() {
        StringBuffer b = new StringBuffer();
        
        b.append("--- Start Period ---");
        b.append("\n\r").append("Defined Duration: ").append(this.duration);
        b.append("\n\r").append("Defined Level: ").append(this.level);
        b.append("\n\r");
        if (this.impacts != null) {
            for (int i = 0; i < this.impacts.length; i++) {
                b.append(this.impacts[i].toString());
                b.append("\n\r");
            }
        }
        b.append("--- End Period ---");
        
        return b.toString();
    }
}
