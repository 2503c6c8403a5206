/*
 * Bundles a profile descriptor, a list of software version numbers and the ordered periods, and
 * renders them as text by delegating to each period's toString. The protected constructor limits
 * construction to this package and subclasses.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid.profile;

public class ProfileDefinition {
    private int                 descriptor;
    private int[]               softwareVersions;
    private PeriodDefinition[]  periods;
    
    protected ProfileDefinition(int initialDescriptor, int[] initialSwVersions, PeriodDefinition[] initialPeriods) {
        this.descriptor = initialDescriptor;
        this.softwareVersions = initialSwVersions;
        this.periods = initialPeriods;
    }

    public int getDescriptor() {
        return this.descriptor;
    }
    
    public int[] getSoftwareVersions() {
        return this.softwareVersions;
    }

    public PeriodDefinition[] getPeriods() {
        return this.periods;
    }

    /**
     * Software versions are left out of the text, and a null periods array yields only the header,
     * descriptor and footer.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
    
        b.append("--- Start Profile ---");
        b.append("\n\r").append("Descriptor: ").append(this.descriptor);
        b.append("\n\r");
        if (this.periods != null) {
            for (int i = 0; i < this.periods.length; i++) {
                b.append(this.periods[i].toString());
                b.append("\n\r");
            }
        }
        b.append("--- End Profile ---");
        
        return b.toString();
    }
}
