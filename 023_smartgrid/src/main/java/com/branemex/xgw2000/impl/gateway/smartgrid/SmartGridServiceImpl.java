package com.branemex.xgw2000.impl.gateway.smartgrid;

import com.branemex.xgw2000.impl.gateway.smartgrid.profile.LoadProfileParser;
import com.branemex.xgw2000.impl.gateway.smartgrid.profile.PeriodDefinition;
import com.branemex.xgw2000.impl.gateway.smartgrid.profile.ProfileDefinition;
import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.branemex.xgw2000.services.gateway.smartgrid.DeviceLoadPeriod;
import com.branemex.xgw2000.services.gateway.smartgrid.DeviceLoadProfile;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartGridService;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartStartDevice;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartStartDeviceLog;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.util.ref.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.StateVariableListener;
import org.mbs.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Smart Grid main class performing all the required actions for the Smart Grid
 * Service.
 */
public class SmartGridServiceImpl implements SmartGridService, StateVariableListener {

    /**
     * System property for the default location where the device profile
     * configutaion files are located.
     */
    public static final String DEFAULT_LOCATION = System
            .getProperty("branemex.profile.directory");
    /**
     * Path in the MIS of the smart grid logs for a device.
     */
    public final static String[] SMART_GRID_LOGS_PATH = new String[] { "SmartGrid", "DeviceLogs" };
    /**
     * indicator for the service status.
     */
    private boolean active = false;
    /**
     * instance of the encapsulation class for the device logs from the start
     * time calculations.
     */
    private DeviceLogsExternalizable deviceLogs;
    /**
     * instace of the logging service.
     */
    private Log log;
    /**
     * instace of the system context.
     */
    private BundleContext bc;
    /**
     * container for the devices which are waiting for a start.
     */
    private Vector waitingDevices;
    /**
     * cintainer for all the load profiles for the devices in the netwok.
     */
    private Vector deviceProfiles;
    /**
     * listener registration.
     */
    private ServiceRegistration listenerRegistration;
    /**
     * the cache which is used for managing the calculation runnables. Some time
     * when the device parameters are not 100% correct this could cause a very
     * fast fire of calculation which cannot be done properly. In this case this
     * cache will be used to cancel the calculation of the previous parameters
     * if we have new ones.
     */
    private Hashtable calculationCache;

    public SmartGridServiceImpl(BundleContext bc, Log log) {
        this.bc = bc;
        this.log = log;
        waitingDevices = new Vector(2, 2);
        calculationCache = new Hashtable(5);
    }

    /**
     * Start the Smart Grid Service.
     */
    protected void loadData(boolean active) {
        // Setting the status first means a false value clears any pending calculations and waiting
        // starters before the listener is registered.
        statusChanged(active);
        deviceLogs = new DeviceLogsExternalizable();
        // Fills deviceLogs from the stored value at SMART_GRID_LOGS_PATH, so logs persist across
        // restarts.
        SmartGridActivator.utils.getExternalizableValue(SMART_GRID_LOGS_PATH, deviceLogs);
        // now register a listener for these components
        String filter = "(|(mbs.control.var.id=deviceState)(mbs.control.var.id=startTimeAbs))";
        Hashtable props = new Hashtable(4);
        props.put("mbs.control.event.filter", filter);
        props.put("mbs.control.event.sv_on_register", "");
        listenerRegistration = bc.registerService(StateVariableListener.class
                .getName(), this, props);
    }

    /**
     * Unregisters the state variable listener.
     */
    protected void unregisterListener() {
        // Clearing the field makes repeated calls harmless.
        if (listenerRegistration != null) {
            listenerRegistration.unregister();
            listenerRegistration = null;
        }
    }

    // profiles are loaded from the bundle resources only when no profile
    // directory is configured
    protected void loadProfileXMLs(int[] profileIds) {
        deviceProfiles = new Vector(2, 2);
        // Profiles are read from bundle resources only when the property is unset. Otherwise
        // deviceProfiles stays empty, and getProfile returns null for every descriptor. The vector
        // is replaced on every call, which drops previously loaded profiles.
        if (DEFAULT_LOCATION == null && profileIds != null) {
            for (int i = 0; i < profileIds.length; i++) {
                String location = new StringBuffer().append("/profiles/")
                        .append(profileIds[i]).append(".xml")
                        .toString();
                try {
                    InputStream is = new BufferedInputStream(
                            SmartGridServiceImpl.class
                                    .getResourceAsStream(location),
                            5 * 1024);
                    ProfileDefinition profile = LoadProfileParser
                            .parseProfileXML(location, is, log);
                    if (profile != null) {
                        deviceProfiles.addElement(profile);
                    }
                    if (SmartGridActivator.DEBUG) {
                        System.out
                                .println("******** START PROFILE DEBUG ********");
                        System.out.println(profile.toString());
                        System.out
                                .println("******** END PROFILE DEBUG ********");
                    }
                } catch (Throwable th) {
                    // A profile that fails to load or parse is logged and skipped. The remaining
                    // ids are still processed.
                    log
                            .error(
                                    new StringBuffer()
                                            .append(
                                                    "[SmartGrid] Exception while parsing profile from location '")
                                            .append(location)
                                            .append("': ")
                                            .append(th).toString(), th);
                }
            }
        }
    }

    /**
     * add device log into the storage for the devices which has reached
     * relizeTime
     * 
     * @param cu
     * @param time
     * @param starter
     */
    protected void addDeviceLog(ControlUnit cu, long time,
            SmartGridStarter starter) {
        // remove the starter from queue
        waitingDevices.removeElement(starter);
        // adding the device log
        Number tmp = (Number) cu.queryStateVariable("deviceDescriptor");
        // Only the low 16 bits of the descriptor are used. The same mask is applied wherever
        // descriptors are compared, so profile and support lookups match.
        int dd = tmp.intValue() & 0xffff;
        int branemexId = GWUtils.getBranemexId(cu);
        SmartStartDeviceLog deviceLog = new SmartStartDeviceLog(cu.getType(),
                cu.getId(), dd, branemexId, time);
        deviceLogs.addDeviceLog(deviceLog);
        // The whole log collection is stored again after each added entry.
        SmartGridActivator.utils.setExternalizableValue(
                SMART_GRID_LOGS_PATH, deviceLogs, (byte) 20);
    }

    /**
     * adds new device for start a smart grid start queue. All the calculations
     * are done but the real start will be done as soon as possible from
     * the time window which is resulted from the calculation.
     * 
     * If the Smart Grid is not active notthing is done.
     * 
     * @param cu
     * @param startAfterInMins
     * @param timeOfTheDay
     */
    protected void addSmartStartDevice(ControlUnit cu, int startAfterInMins,
            int timeOfTheDay) {
        // While inactive, no device is queued.
        if (!active) {
            return;
        }
        // Minutes since the epoch, reduced modulo 1440 to the minute of the day. For example,
        // 1,000,000 minutes % 1440 = 640, which is 10:40. The target minute is this value plus
        // startAfterInMins, so it may reach 1440 or more when it falls on the next day.
        long now = CommonUtils.currentTimeMillis() / 60000l; // minutes
        // of the day
        now %= 1440;
        SmartGridStarter starter = new SmartGridStarter(bc, cu, this, log,
                SmartGridActivator.timer,
                ((int) now) + startAfterInMins, timeOfTheDay);
        // The starter is queued before init so it is already visible in waitingDevices by the time
        // it starts running.
        waitingDevices.addElement(starter);
        starter.init();
    }

    /**
     * Devices whose parameters where changed while waiting for the start will
     * be removed from the current waiting queue but added again with the new
     * parameters.
     * 
     * @param starter
     */
    protected void deviceParametersChanged(SmartGridStarter starter) {
        // remove from the queue
        waitingDevices.removeElement(starter);
        int state = ((Number) starter.deviceCu.queryStateVariable("deviceState"))
                .intValue();
        // Only state 4 starts a new shift calculation. In any other state the starter is simply
        // dropped from the queue.
        if (state == 4) {
            try {
                String id = starter.deviceCu.getId();
                ShiftCalculationRunnable runnable = new ShiftCalculationRunnable(
                        bc, this, starter.deviceCu.getType(), id);
                // check the cache and remove the previous if is
                // waiting/working
                ShiftCalculationRunnable old = (ShiftCalculationRunnable) calculationCache
                        .get(id);
                if (old != null) {
                    old.setToRegister(false);
                }
                calculationCache.put(id, runnable);
                SmartGridActivator.threadPool.execute(
                        runnable,
                        new StringBuffer().append(
                                "[Smart Grid] Device Shift Calculator: ")
                                .append(id).toString());
            } catch (Throwable th) {
                log
                        .error(
                                new StringBuffer()
                                        .append(
                                                "[SmartGrid] Cannot load shift runnable for device with id: ")
                                        .append(
                                                starter.deviceCu
                                                        .getId())
                                        .toString(), null);
            }
        }
    }

    /**
     * 
     * @return array of all currently waiting devices.
     */
    public SmartStartDevice[] getCurrentDevices() {
        SmartStartDevice[] devices = new SmartStartDevice[waitingDevices.size()];
        for (int i = 0; i < devices.length; i++) {
            SmartGridStarter starter = (SmartGridStarter) waitingDevices
                    .elementAt(i);
            int dd = ((Number) starter.deviceCu
                    .queryStateVariable("deviceDescriptor")).intValue() & 0xffff;
            int programId = ((Number) starter.deviceCu
                    .queryStateVariable("programId")).intValue();
            int duration = ((Number) starter.deviceCu
                    .queryStateVariable("remainingTime")).intValue();
            // Start times on the next day are stored as 1440 or more and folded back once into the
            // 0..1439 range. For example, 1500 is reported as 60.
            int startTime = starter.timeOfTheDay >= 1440 ? starter.timeOfTheDay - 1440
                    : starter.timeOfTheDay;
            devices[i] = new SmartStartDevice(starter.deviceCu, dd, programId,
                    duration, null, startTime);
        }
        return devices;
    }

    /**
     * 
     * @return array of all device start logs
     */
    public SmartStartDeviceLog[] getSmartStartDeviceLogs() {
        Vector logs = deviceLogs.logs;
        // A missing log vector yields an empty array, never null.
        SmartStartDeviceLog[] data = new SmartStartDeviceLog[logs == null ? 0
                : logs.size()];
        if (logs != null) {
            logs.copyInto(data);
        }
        return data;
    }

    /**
     * for the given device: -) calculating the required periods and parameters
     * using the current device values.
     * 
     * -) use the consumption parameters for the power consumption calculations
     * 
     * The result will be filled into the DeviceLoadProfile.
     * 
     * 
     * @param cu
     * @return the full profile data for the given device
     */
    public DeviceLoadProfile getCurrentLoadProfile(ControlUnit cu) {
        int descriptor = ((Number) cu.queryStateVariable("deviceDescriptor"))
                .intValue() & 0xffff;
        // Unsupported devices return null before any profile lookup or error logging.
        if (!SmartGridActivator.utils.isDeviceSupported(descriptor, cu)) {
            return null;
        }
        // find the profile
        ProfileDefinition profile = getProfile(descriptor);
        // Returns null when no profile matches the masked descriptor, for example when profiles
        // were not loaded from resources.
        if (profile == null) {
            log.error(new StringBuffer().append(
                    "[SmartGrid] Cannot find load profile definition for device: ")
                    .append(cu.getId()).toString(), null);
            return null;
        }
        // calculate the periods durations depending on this profile & the given
        // device
        int totalDuration = ((Number) cu.queryStateVariable("remainingTime"))
                .intValue();
        PeriodDefinition[] periods = profile.getPeriods();
        if (periods == null || periods.length == 0) {
            log.error(new StringBuffer().append(
                    "[SmartGrid] No profile periods are loaded for device: ")
                    .append(cu.getId()).toString(), null);
            return null;
        }
        int[] durations = new int[periods.length];
        String[] levels = new String[periods.length];
        // check the valid duration for the open period
        int leftDuration = totalDuration;
        int index = 0;
        // A period with duration -1 is the open period, whose length is whatever the fixed periods
        // leave over. Only the last such period counts. If none exists, index stays 0 and period 0
        // takes the remainder. For example, total 120 with periods [30, -1, 20] gives the open
        // period a provisional 70.
        for (int i = 0; i < periods.length; i++) {
            int periodDuration = periods[i].getDuration();
            if (periodDuration == -1) {
                index = i;
            } else {
                leftDuration -= periodDuration;
            }
        }
        for (int i = 0; i < periods.length; i++) {
            // Fixed periods get -1. Only the open period receives the provisional remaining
            // duration.
            int parameter = -1;
            if (index == i) {
                parameter = leftDuration;
            }
            periods[i].calculateValues(cu, parameter);
            durations[i] = periods[i].getCalculatedDuration();
            levels[i] = periods[i].getCalculatedLevel();
        }
        // complete the duration of the unknown periods - in some special cases
        // this
        // duration can be > totalDuration
        leftDuration = totalDuration;
        for (int i = 0; i < periods.length; i++) {
            if (i != index) {
                leftDuration -= durations[i];
            }
        }
        durations[index] = leftDuration;
        // filling the DeviceLoadProfile
        int count = 0;
        // The first pass counts the positive durations so the result array has exactly that size.
        // Periods of zero or negative length are left out of the profile.
        for (int i = 0; i < durations.length; i++) {
            if (durations[i] > 0) {
                count++;
            }
        }
        index = 0;
        DeviceLoadPeriod[] devicePeriods = new DeviceLoadPeriod[count];
        for (int i = 0; i < durations.length; i++) {
            if (durations[i] > 0) {
                devicePeriods[index++] = new DeviceLoadPeriod(durations[i],
                        levels[i], SmartGridActivator.utils.getPeriodConsumtion(
                        descriptor, levels[i]));
            }
        }
        int programId = ((Number) cu.queryStateVariable("programId"))
                .intValue();
        return new DeviceLoadProfile(cu, descriptor, programId, totalDuration,
                devicePeriods);
    }

    /**
     * 
     * @param dd
     * @return load profile for the given device or null if not found
     */
    private ProfileDefinition getProfile(int dd) {
        if (deviceProfiles != null) {
            for (int i = 0; i < deviceProfiles.size(); i++) {
                ProfileDefinition profile = (ProfileDefinition) deviceProfiles
                        .elementAt(i);
                // The first profile with a matching descriptor wins.
                if (profile.getDescriptor() == dd) {
                    return profile;
                }
            }
        }
        return null;
    }

    protected void statusChanged(boolean active) {
        this.active = active;
        // when the service is deactivated, stop all current calculations and
        // timers.
        if (!active) {
            // remove all current calculations
            if (calculationCache.size() > 0) {
                // Pending calculations are only told not to register. They stay in the cache until
                // removeFromCache is called for their id.
                Enumeration keys = calculationCache.keys();
                while (keys.hasMoreElements()) {
                    String id = (String) keys.nextElement();
                    ShiftCalculationRunnable calculation = (ShiftCalculationRunnable) calculationCache
                            .get(id);
                    if (calculation != null) {
                        calculation.setToRegister(false);
                    }
                }
            }
            // now stop the currently active devices
            if (waitingDevices.size() > 0) {
                // The loop walks backwards so removeElementAt does not shift elements that have
                // not been visited yet.
                for (int i = waitingDevices.size() - 1; i > -1; i--) {
                    SmartGridStarter starter = (SmartGridStarter) waitingDevices
                            .elementAt(i);
                    // The timer listener is removed before the starter is closed, so the timer
                    // cannot fire for a starter that has been closed.
                    SmartGridActivator.timer.removeListener(starter, 0);
                    starter.close();
                    waitingDevices.removeElementAt(i);
                }
            }
        }
    }

    /**
     * All devices which are waiting for a start will be removed and recalculate
     * they start periods. The devices which are finished since then are not
     * touched.
     */
    public void forceRecalculation() {
        if (waitingDevices.size() > 0) {
            Vector recalcList = new Vector();
            // All starters are detached and removed first, and the calculations are scheduled only
            // afterwards. A starter is removed even if its runnable cannot be created, so that
            // device drops out without being recalculated.
            for (int i = waitingDevices.size() - 1; i > -1; i--) {
                SmartGridStarter starter = (SmartGridStarter) waitingDevices
                        .elementAt(i);
                SmartGridActivator.timer.removeListener(starter, 0);
                try {
                    recalcList.addElement(new ShiftCalculationRunnable(bc, this,
                            starter.deviceCu.getType(), starter.deviceCu
                                    .getId()));
                } catch (Exception e) {
                    // the device is skipped and not recalculated
                }
                starter.close();
                waitingDevices.removeElementAt(i);
            }
            for (int i = 0; i < recalcList.size(); i++) {
                String id = null;
                try {
                    ShiftCalculationRunnable runnable = (ShiftCalculationRunnable) recalcList
                            .get(i);
                    id = runnable.id;
                    ShiftCalculationRunnable old = (ShiftCalculationRunnable) calculationCache
                            .put(id, runnable);
                    if (old != null) {
                        old.setToRegister(false);
                    }
                    SmartGridActivator.threadPool.execute(
                            runnable,
                            new StringBuffer().append(
                                    "[Smart Grid] Device Shift Calculator: ")
                                    .append(runnable.id).toString());
                } catch (Throwable th) {
                    log
                            .error(
                                    new StringBuffer()
                                            .append(
                                                    "[SmartGrid] Cannot load shift runnable for device with id: ")
                                            .append(id).toString(), null);
                }
            }
        }
        // otherwise nothing to do
    }

    /**
     * 
     * @param id
     */
    protected void removeFromCache(String id) {
        // Removes the entry for the id whether or not it belongs to the runnable that calls this.
        calculationCache.remove(id);
    }

    public void stateVariableChanged(String type, String id, String svar,
            Object value) {
        // Events arriving while inactive are ignored entirely.
        if (!active) {
            return;
        }
        if ("deviceState".equals(svar)) {
            int state = ((Number) value).intValue();
            if (state == 4) {
                try {
                    ShiftCalculationRunnable runnable = new ShiftCalculationRunnable(
                            bc, this, type, id);
                    // check the cache and remove the previous if is
                    // waiting/working
                    ShiftCalculationRunnable old = (ShiftCalculationRunnable) calculationCache
                            .get(id);
                    if (old != null) {
                        old.setToRegister(false);
                    }
                    calculationCache.put(id, runnable);
                    SmartGridActivator.threadPool.execute(
                            runnable,
                            new StringBuffer().append(
                                    "[Smart Grid] Device Shift Calculator: ")
                                    .append(id).toString());
                } catch (Throwable th) {
                    log.error(new StringBuffer().append(
                            "[SmartGrid] Cannot load shift runnable for device with id: ")
                            .append(id).toString(), null);
                }
            }
        } else if ("startTimeAbs".equals(svar)) {
            // get the device first and check its state
            ServiceReference[] refs = null;
            ControlUnit deviceCu = null;
            try {
                refs = bc
                        .getServiceReferences(
                                ManagedControlUnit.class.getName(),
                                new StringBuffer()
                                        .append("(mbs.control.id=")
                                        .append(id).append(")").toString());
            } catch (InvalidSyntaxException isex) {
                return;
            }
            if (refs != null && refs.length > 0) {
                deviceCu = (ControlUnit) bc.getService(refs[0]);
            }
            // A device already waiting in a starter ignores startTimeAbs changes. Matching is by
            // ControlUnit identity, and the reference obtained above is released before returning.
            for (int i = 0; i < waitingDevices.size(); i++) {
                SmartGridStarter starter = (SmartGridStarter) waitingDevices
                        .elementAt(i);
                if (starter.deviceCu == deviceCu) {
                    bc.ungetService(refs[0]);
                    return; // we waiting for the start so nothing to
                    // calculate
                }
            }
            if (deviceCu != null) {
                int state = ((Number) deviceCu
                        .queryStateVariable("deviceState")).intValue();
                if (state == 4) {
                    try {
                        ShiftCalculationRunnable runnable = new ShiftCalculationRunnable(
                                bc, this, type, id);
                        // check the cache and remove the previous if is
                        // waiting/working
                        ShiftCalculationRunnable old = (ShiftCalculationRunnable) calculationCache
                                .get(id);
                        if (old != null) {
                            old.setToRegister(false);
                        }
                        calculationCache.put(id, runnable);
                        SmartGridActivator.threadPool
                                .execute(
                                        runnable,
                                        new StringBuffer()
                                                .append(
                                                        "[Smart Grid] Device Shift Calculator: ")
                                                .append(id).toString());
                    } catch (Throwable th) {
                        log
                                .error(
                                        new StringBuffer()
                                                .append(
                                                        "[SmartGrid] Cannot load shift runnable for device with id: ")
                                                .append(
                                                        id).toString(),
                                        null);
                    }
                }
                // Balances the getService call above so the service use count is released. This
                // runs on every path where deviceCu was obtained.
                bc.ungetService(refs[0]);
            }
        }
    }
}
