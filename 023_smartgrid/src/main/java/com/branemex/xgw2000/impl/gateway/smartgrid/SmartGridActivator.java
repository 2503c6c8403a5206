/*
 * Starts the smart grid bundle. It builds the grid, configuration and shift objects, publishes the
 * grid and configuration services, and tracks the database manager, timer, thread pool and tariff
 * provider services through one ServiceTracker. Tracked services and the created objects are kept
 * in static fields that other classes read directly, such as the log, utils and smartGridShift
 * used when shift calculations run. start must open the tracker before utils is built so that an
 * already present database is handed over. stop clears the created objects and provider tables
 * before closing the tracker and, last, the log.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid;

import com.branemex.xgw2000.services.gateway.smartgrid.tariffprovider.SmartGridTariffProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class SmartGridActivator implements BundleActivator,
        ServiceTrackerCustomizer {

    /**
     * Reads the branemex.smart.grid.debug system property once at class load; any value other than
     * a case-insensitive true leaves it false.
     */
    public static final boolean DEBUG = Boolean.valueOf(
            System.getProperty("branemex.smart.grid.debug", "false"))
            .booleanValue();

    private BundleContext bc;

    public static Log log;

    private ServiceRegistration configRef;

    public static SmartGridConfigImpl smartGridConfig;

    private DB db;

    private ServiceTracker tracker;

    private DBManager dbMan;

    private ServiceReference dbRef;

    protected static Timer timer;

    private ServiceReference timerRef;

    protected static ThreadPoolManager threadPool;

    private ServiceReference threadPoolRef;

    public static SmartGridServiceImpl smartGrid;

    private ServiceRegistration gridReg;

    protected static SmartGridUtils utils;

    protected static SmartGridShiftImpl smartGridShift;

    /**
     * Tariff providers keyed by their smart.grid.tariff.plan.mode property; tariffRefs holds the
     * matching service references under the same keys, and a later provider with an existing mode
     * replaces the earlier one in both.
     */
    protected static Hashtable/* < String tariff plan mode , TariffProvider > */tariffProviders = new Hashtable/* < String tariff plan mode , TariffProvider > */(2);

    protected static Hashtable/* < String tariff plan mode , ServiceReference > */tariffRefs = new Hashtable/* < String tariff plan mode , ServiceReference > */(2);

    protected static final boolean RWE_RELEASE = Boolean
            .getBoolean("branemex.rwe.release");

    protected static final boolean debug = Boolean
            .getBoolean("branemex.gateway.infoservice.debug");

    /**
     * OR filter matching any of the four tracked service types by object class; each class name
     * comes from a lazily loaded Class field.
     */
    private static final String FILTER = "(|(objectClass="
            + (SmartGridActivator.dbManagerClass == null ? (SmartGridActivator.dbManagerClass = classForName("com.zalnoren.mbs.services.db.DBManager"))
                    : SmartGridActivator.dbManagerClass).getName() + ')' + '(' + Constants.OBJECTCLASS + "="
            + (SmartGridActivator.timerClass == null ? (SmartGridActivator.timerClass = classForName("com.zalnoren.util.timer.Timer"))
                    : SmartGridActivator.timerClass).getName() + ')' + '(' + Constants.OBJECTCLASS + "="
            + (SmartGridActivator.tariffProviderClass==null?(SmartGridActivator.tariffProviderClass=classForName("com.branemex.xgw2000.services.gateway.smartgrid.tariffprovider.SmartGridTariffProvider")):SmartGridActivator.tariffProviderClass).getName() + ')' + '('
            + Constants.OBJECTCLASS + "="
            + (SmartGridActivator.threadPoolManagerClass==null?(SmartGridActivator.threadPoolManagerClass=classForName("com.zalnoren.util.threadpool.ThreadPoolManager")):SmartGridActivator.threadPoolManagerClass).getName() + ')' + ')';

    /**
     * starts the bundle
     * 
     * @param bc
     *            bundle context
     * @exception java.lang.Exception
     *                if any failure occurs during bundle start.
     */
    public void start(BundleContext bc) throws Exception {
        this.bc = bc;
        // The log must exist before tracker.open, because addingService logs a database failure.
        log = new Log(bc);

        // The grid service exists before the tracker opens, so a provider found then gets it.
        smartGrid = new SmartGridServiceImpl(bc, log);
        tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
        tracker.open();

        // Built after tracker.open: if a DB manager was already registered, addingService has set
        // db by now; otherwise utils is still null when that happens and gets the database later
        // through setDB.
        utils = new SmartGridUtils(db, log, smartGrid);

        smartGridConfig = new SmartGridConfigImpl(log);
        smartGridShift = new SmartGridShiftImpl(smartGridConfig);
        Dictionary props = new Hashtable(3);
        props.put(Constants.SERVICE_PID, "branemex.smart.grid.config.pid");
        // Registered under both the SmartGridConfig and ManagedService names with a fixed PID, so
        // configuration updates reach smartGridConfig.
        configRef = bc.registerService(new String[] {
                (smartGridConfigClass == null ? (smartGridConfigClass = classForName("com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig"))
                        : smartGridConfigClass).getName(),
                (managedServiceClass == null ? (managedServiceClass = classForName("org.osgi.service.cm.ManagedService"))
                        : managedServiceClass).getName() }, smartGridConfig, props);

        smartGrid.loadData(utils.isActive());
        gridReg = bc.registerService((smartGridServiceClass == null ? (smartGridServiceClass = classForName("com.branemex.xgw2000.services.gateway.smartgrid.SmartGridService"))
                : smartGridServiceClass).getName(), smartGrid, null);
    }

    /**
     * stops the bundle
     * 
     * @param bc
     *            bundle context
     * @exception java.lang.Exception
     *                if any failure occurs during bundle stop.
     */
    public void stop(BundleContext bc) throws Exception {
        smartGridShift = null;

        if (configRef != null) {
            configRef.unregister();
            configRef = null;
            smartGridConfig = null;
        }

        gridReg.unregister();
        gridReg = null;
        smartGrid = null;

        // utils is nulled before the tracker closes, which is why removedService checks it for
        // null.
        utils.setDB(null);
        utils = null;

        // Each tariff provider entry is removed along with its reference, which is released back
        // to the framework.
        Enumeration keys = tariffProviders.keys();

        while (keys.hasMoreElements()) {
            Object mode = keys.nextElement();

            tariffProviders.remove(mode);
            ServiceReference ref = (ServiceReference) tariffRefs.remove(mode);

            if (ref != null) {
                bc.ungetService(ref);
            }
        }

        if (tracker != null) {
            // Closing the tracker calls removedService for each remaining tracked service,
            // releasing the database, timer and thread pool.
            tracker.close();
            tracker = null;
        }

        log.close();
        log = null;
    }

    /**
     * takes the DB manager, timer, thread pool and tariff provider services
     * when available
     */
    public Object addingService(ServiceReference serRef) {
        // The service is fetched before its type is known; every branch that does not keep it
        // releases it again.
        Object obj = bc.getService(serRef);

        // Only the first service of each of the database, timer and thread pool types is kept; a
        // second DB manager, for instance, falls through, is released and gets null, so the
        // tracker ignores it.
        if (obj instanceof DBManager && dbMan == null) {
            dbRef = serRef;
            dbMan = (DBManager) obj;
            // Storage is ./smartgrid when branemex.country.file is set, else under mbs.storage.root
            // when branemex.edema is true, else /dynamic/smartgrid.
            boolean isWindows = System.getProperty("branemex.country.file") != null;
            boolean isEdema = Boolean.getBoolean("branemex.edema");

            try {
                db = dbMan.getCustomDB("smartgrid",
                        isWindows ? new File("./smartgrid") : isEdema ? new File(System.getProperty("mbs.storage.root"), "smartgrid") : new File("/dynamic/smartgrid"));

                if (utils != null) {
                    utils.setDB(db);
                }
            } catch (IOException e) {
                log.error("[SmartGrid] Cannot get custom db!", e);
            }
            // dbMan is returned and tracked even when the custom database could not be opened,
            // leaving db unchanged.
            return dbMan;
        } else if (obj instanceof Timer && timer == null) {
            timerRef = serRef;
            timer = (Timer) obj;
            return timer;
        } else if (obj instanceof ThreadPoolManager && threadPool == null) {
            threadPoolRef = serRef;
            threadPool = (ThreadPoolManager) obj;
            return threadPool;
        }

        if (obj instanceof SmartGridTariffProvider) {
            String mode = (String) serRef
                    .getProperty("smart.grid.tariff.plan.mode");

            // The provider receives the grid service before it is stored; a provider without a
            // mode is released, and the null return keeps the tracker from tracking it.
            if (mode != null) {
                ((SmartGridTariffProvider) obj).setSmartGridService(smartGrid);
                tariffProviders.put(mode, obj);
                tariffRefs.put(mode, serRef);
                return obj;
            } else {
                bc.ungetService(serRef);
            }
        }

        if (!(obj instanceof SmartGridTariffProvider)) {
            bc.ungetService(serRef);
        }

        return null;
    }

    /**
     * Property changes are ignored, so a provider whose mode changes stays under its old key.
     */
    public void modifiedService(ServiceReference ref, Object service) {
    }

    /**
     * releases a tracked service
     */
    public void removedService(ServiceReference serRef, Object obj) {
        if (obj instanceof DBManager && dbMan != null) {
            bc.ungetService(dbRef);
            dbRef = null;
            dbMan = null;

            if (utils != null) {
                utils.setDB(null);
            }
        } else if (obj instanceof SmartGridTariffProvider) {
            // Providers with a mode are dropped from both tables; a provider without one is
            // released here.
            String mode = (String) serRef
                    .getProperty("smart.grid.tariff.plan.mode");

            if (mode != null) {
                tariffProviders.remove(mode);
                tariffRefs.remove(mode);
            } else {
                bc.ungetService(serRef);
            }
        } else {
            // Timer and thread pool are matched by identity with the held instance before the
            // fields are cleared; the reference is released in either case.
            if (obj == timer) {
                timer = null;
                timerRef = null;
            } else if (obj == threadPool) {
                threadPool = null;
                threadPoolRef = null;
            }
            bc.ungetService(serRef);
        }
    }

    protected static boolean hasTariffPlan(String mode) {
        return tariffProviders.get(mode) != null;
    }

    static Class dbManagerClass;
    static Class timerClass;
    static Class tariffProviderClass;
    static Class threadPoolManagerClass;

    static Class smartGridConfigClass;

    static Class managedServiceClass;

    static Class smartGridServiceClass;

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError, letting the static initializers
     * and start use it without a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
