/*
 * Picks the start minute with the lowest program weight for one device and, when it beats the
 * programmed start, registers a smart start. The constructor resolves the device's control unit
 * service and descriptor and fails if none exists. run then waits briefly, checks support, remote
 * enablement and load duration, fetches tariff periods for the whole window, and scans each
 * candidate minute. Device data comes from the control unit's state variables, while timing,
 * tariffs and weights come from the activator's shared static objects. Every path out of run
 * removes the device from the service's cache and releases the control unit reference.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid;

import com.branemex.xgw2000.services.gateway.smartgrid.DeviceLoadPeriod;
import com.branemex.xgw2000.services.gateway.smartgrid.DeviceLoadProfile;

import org.mbs.services.cu.ControlUnit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * 
 *         ShiftCalculationRunnable - calculates the best start time for a
 *         device and registers it for a smart start.
 * 
 */
public class ShiftCalculationRunnable implements Runnable {

    private BundleContext bc;

    private SmartGridServiceImpl smartGrid;

    protected String type;

    protected String id;

    protected ControlUnit deviceCu;

    private ServiceReference cuRef;

    /**
     * Low 16 bits of the device's deviceDescriptor state variable; used for the support check and
     * the tie-break rule.
     */
    private int descriptor;

    /**
     * When false, run still computes and logs the best time but never calls addSmartStartDevice.
     */
    private boolean toRegister = true;

    /**
     * Loaded on first use through classForName and reused for later lookups.
     */
    static Class managedControlUnitClass;

    protected ShiftCalculationRunnable(BundleContext bc,
            SmartGridServiceImpl smartGrid, String type, String id)
            throws Exception {
        this.bc = bc;
        this.smartGrid = smartGrid;
        this.type = type;
        this.id = id;

        // Looks up ManagedControlUnit services whose mbs.control.id property equals the id; only
        // the first match is used.
        ServiceReference refs[] = bc
                .getServiceReferences(
                        (managedControlUnitClass == null ? (managedControlUnitClass = classForName("org.mbs.services.cu.spi.ManagedControlUnit"))
                                : managedControlUnitClass)
                                .getName(), "("
                                + "mbs.control.id" + "=" + id + ")");

        if (refs != null && refs.length > 0) {
            cuRef = refs[0];
            deviceCu = (ControlUnit) bc.getService(cuRef);
            // The mask keeps the low 16 bits, so 0x12345 becomes 0x2345.
            descriptor = ((Number) deviceCu
                    .queryStateVariable("deviceDescriptor"))
                    .intValue() & 0xFFFF;
        } else {
            throw new Exception("Canoot get the CU for device: " + id);
        }
    }

    protected void setToRegister(boolean toRegister) {
        this.toRegister = toRegister;
    }

    /**
     * Returns the descriptor.
     * 
     * @return int
     */
    protected int getDescriptor() {
        return descriptor;
    }

    /**
     * Searches the start time with the least program weight between now and
     * the programmed start time and registers the device for a smart start
     * if a better one is found.
     */
    public void run() { // start calculations
        // ----
        synchronized (this) {// just a little wait...
            try {
                // Waits up to 5 seconds on its own monitor before reading device state; a notify
                // on this object or an interrupt ends the wait early, and the interrupt is
                // swallowed.
                this.wait(5000);
            } catch (InterruptedException e) {
            }
        }
        // ----

        try {

            // Unsupported descriptors skip straight to the cleanup at the end with nothing
            // scheduled.
            if (SmartGridActivator.utils.isDeviceSupported(descriptor,
                    deviceCu)) { // supported

                int remoteFlag = ((Number) deviceCu
                        .queryStateVariable("remoteEnabled"))
                        .intValue();

                // A remoteEnabled value of 0 ends the run without scheduling; the device is
                // removed from the cache and its reference released first, because these early
                // returns skip the cleanup at the end.
                if (remoteFlag == 0) { // remote not enabled
                    smartGrid.removeFromCache(id);
                    bc.ungetService(cuRef);
                    return;
                }

                DeviceLoadProfile deviceProfile = smartGrid
                        .getCurrentLoadProfile(deviceCu);

                // A profile duration of 10 or less ends the run the same way, so only longer
                // programs are shifted.
                if (deviceProfile.getDuration() <= 10) { // too little
                    // duration
                    smartGrid.removeFromCache(id);
                    bc.ungetService(cuRef);
                    return;
                }

                if (SmartGridActivator.DEBUG) {
                    System.out
                            .println("*** Device Load Profile *** - "
                                    + deviceProfile);

                    if (deviceProfile != null) {
                        System.out.println("  Total Duration: "
                                + deviceProfile.getDuration());
                        DeviceLoadPeriod[] periods = deviceProfile.getPeriods();
                        for (int i = 0; i < periods.length; i++) {
                            System.out.println("---------------------------");
                            System.out.println("    Start Period " + i);
                            System.out.println("    Period Duration "
                                    + periods[i].getDuration());
                            System.out.println("    Period Level "
                                    + periods[i].getLevel());
                            System.out.println("    End Period " + i);
                        }
                        System.out.println("---------------------------");
                        System.out.println("*** End Device Load Profile ***");
                    }
                }
                // translate all to minutes
                int currentTime = SmartGridActivator.smartGridShift
                        .currentTimeMinutes() + 1;

                // currentTime is one minute past now, so the search starts at the next minute;
                // startTime is used as an offset from that point.
                int relativeStartTime = ((Number) deviceCu
                        .queryStateVariable("startTime")).intValue();

                if (SmartGridActivator.DEBUG)
                    System.out
                            .println("Must return the values for the interval ["
                                    + currentTime
                                    + " - "
                                    + (currentTime + relativeStartTime + deviceProfile
                                            .getDuration()) + "]");

                // get the tariff level info
                ShiftPeriod[] shiftPeriods = SmartGridActivator.smartGridShift
                        .getTariffShiftPeriods(currentTime, currentTime
                                + relativeStartTime
                                + deviceProfile.getDuration());
                if (SmartGridActivator.DEBUG) {
                    System.out.println("---------------------------");
                    System.out.println("*** Tariffs Periods *** - ");

                    for (int i = 0; i < shiftPeriods.length; i++) {
                        System.out.println("  Perions." + i + ".time = "
                                + shiftPeriods[i].time);
                        System.out.println("  Perions." + i + ".level = "
                                + shiftPeriods[i].level);
                        System.out.println();
                    }
                    System.out.println("---------------------------");
                }

                // Candidates run from currentTime through toTime inclusive; the tariff periods
                // were requested up to toTime plus the profile duration, so the latest start still
                // covers the whole program.
                int fromTime = currentTime;
                int toTime = currentTime + relativeStartTime;
                // bestTime starts at the programmed minute and leastWeight at Integer.MAX_VALUE,
                // so the first candidate always becomes the current best.
                int bestTime = toTime;
                int leastWeight = Integer.MAX_VALUE;
                int curentWeight;

                for (int i = fromTime; i <= toTime; i++) {
                    curentWeight = SmartGridActivator.smartGridShift
                            .getProgramWeight(shiftPeriods, deviceProfile, i);
                    if (SmartGridActivator.DEBUG) {
                        System.out
                                .println("Program weight for starting the device at "
                                        + i + " is " + curentWeight);
                    }

                    // Strict less-than keeps the earliest minimum; for descriptors where
                    // isLatestStart is true, ties move the choice later. With currentTime 101,
                    // relativeStartTime 3 and weights 5, 3, 3, 7 for minutes 101 to 104, the
                    // result is 102, or 103 under latest start.
                    if (curentWeight < leastWeight) {
                        leastWeight = curentWeight;
                        bestTime = i;
                    } else if (curentWeight == leastWeight
                            && SmartGridActivator.utils.isLatestStart(descriptor)) {
                        leastWeight = curentWeight;
                        bestTime = i;
                    }
                }
                // Ending on toTime counts as no improvement and only logs, including a tie won at
                // toTime under latest start.
                if (bestTime == toTime) {
                    SmartGridActivator.log
                            .info("[SmartGrid] Cannot find better start time than the programmed one for device: "
                                    + deviceProfile.getCu().getId());
                } else {
                    if (toRegister) {
                        // afterMin is taken from a fresh clock read, so with bestTime 103 and the
                        // clock at 100 it is 3 minutes; that offset and the absolute bestTime are
                        // both passed to addSmartStartDevice.
                        int afterMin = bestTime
                                - SmartGridActivator.smartGridShift
                                        .currentTimeMinutes();
                        SmartGridActivator.log
                                .info("[SmartGrid] Will start the device with ID "
                                        + deviceProfile.getCu().getId()
                                        + " after "
                                        + afterMin
                                        + " in minutes.");
                        smartGrid
                                .addSmartStartDevice(
                                        deviceProfile.getCu(),
                                        bestTime
                                                - SmartGridActivator.smartGridShift
                                                        .currentTimeMinutes(),
                                        bestTime);
                    }
                }
            }
        } catch (Throwable e) {
            // Any Throwable is logged and then falls through to the cleanup below, so the cache
            // entry and service reference are still released.
            if (SmartGridActivator.DEBUG)
                e.printStackTrace();

            SmartGridActivator.log
                    .error("[SmartGrid] Cannot get the driver for device: "
                            + id, e);
        }
        // Shared cleanup for the normal and failed paths.
        smartGrid.removeFromCache(id);
        bc.ungetService(cuRef);
    }

    /**
     * Turns a missing class into NoClassDefFoundError so the lookup can sit inside expressions
     * without a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
