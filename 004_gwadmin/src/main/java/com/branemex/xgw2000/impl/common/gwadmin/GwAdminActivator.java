/*
 * Wires the gateway admin bundle into the OSGi framework. start creates one GwConnManagerImpl and
 * registers that same object as both a DialOutConnectionListener and a ManagedControlUnit, then
 * creates and starts a TimeAdminImpl and feeds it a BranemexTimeService and a Timer. Those two
 * services come either from a direct lookup in start or later from serviceChanged events. timeRef
 * and timerRef record the single bound instance of each, so later arrivals are ignored. stop
 * unregisters both registrations, closes the manager and stops the time admin, and the static log
 * helpers prefix every message with a fixed tag.
 */
package com.branemex.xgw2000.impl.common.gwadmin;

import com.branemex.xgw2000.impl.common.gwadmin.connmngr.GwConnManagerImpl;
import com.branemex.xgw2000.impl.common.gwadmin.timemngr.TimeAdminImpl;
import com.branemex.xgw2000.services.common.connection.DialOutConnectionListener;
import com.branemex.xgw2000.services.common.time.BranemexTimeService;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;

import java.util.Hashtable;

import org.mbs.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Publishes one connection manager as both a dial-out listener and a control unit. It also binds
 * the first BranemexTimeService and Timer it sees into the TimeAdminImpl.
 */
public class GwAdminActivator implements BundleActivator, ServiceListener {
    private ServiceRegistration dialOutListenerReg;

    private ServiceRegistration connectionManagerCUReg;

    private GwConnManagerImpl connectionManger;

    private TimeAdminImpl gwTimeAdmin;

    /**
     * Shared by the static helpers below, which GwConnManagerImpl also calls; it is assigned in
     * start, so those helpers can only be used once start has run.
     */
    public static Log log;

    private ServiceReference timeRef;

    private ServiceReference timerRef;

    private Timer timer;

    private BundleContext bc;

    public void start(BundleContext bc) throws Exception {
        this.bc = bc;
        log = new Log(bc);
        connectionManger = new GwConnManagerImpl(bc);
        dialOutListenerReg = bc
                .registerService(DialOutConnectionListener.class.getName(),
                        connectionManger, null);

        // Capacity 3 with load factor 1 holds the two control-unit properties without rehashing;
        // type and id are taken from GwConnManagerImpl's constants so the unit reports the same
        // identity it is registered under.
        Hashtable cuProperties = new Hashtable(3, 1);
        cuProperties
                .put("mbs.control.type", GwConnManagerImpl.CU_TYPE);
        cuProperties.put("mbs.control.id",
                GwConnManagerImpl.CU_ID);
        connectionManagerCUReg = bc.registerService(
                ManagedControlUnit.class.getName(), connectionManger,
                cuProperties);

        gwTimeAdmin = new TimeAdminImpl(bc);
        gwTimeAdmin.start();
        // The listener is added before the direct lookups so a service registered in between is
        // still caught; the filter matches any registration offering either class.
        bc.addServiceListener(this,
                "(|(objectClass=" + BranemexTimeService.class.getName() + ")"
                        + "(objectClass=" + Timer.class.getName() + "))");
        // The null check stops a reference already bound by serviceChanged in that window from
        // being replaced; if nothing is registered yet, the event path binds it later.
        ServiceReference ref = timeRef == null
                ? bc.getServiceReference(BranemexTimeService.class.getName()) : null;
        if (ref != null) {
            timeRef = ref;
            BranemexTimeService mts = (BranemexTimeService) bc.getService(timeRef);
            gwTimeAdmin.setTimeService(mts);
        }
        ref = timerRef == null
                ? bc.getServiceReference(Timer.class.getName()) : null;
        if (ref != null) {
            timerRef = ref;
            timer = (Timer) bc.getService(timerRef);
            gwTimeAdmin.setTimer(timer);
        }

        if (getDebug()) {
            debug("Gateway admin is started.", null);
        }
    }

    public void stop(BundleContext bc) {
        dialOutListenerReg.unregister();
        dialOutListenerReg = null;
        connectionManagerCUReg.unregister();
        connectionManagerCUReg = null;
        connectionManger.close();
        connectionManger = null;

        // The time admin is detached and stopped before timeRef is released, so it no longer uses
        // the service object once the framework reference is given back.
        gwTimeAdmin.setTimeService(null);
        gwTimeAdmin.stop();
        gwTimeAdmin = null;
        if (timeRef != null) {
            bc.ungetService(timeRef);
            timeRef = null;
        }
        if (getDebug()) {
            debug("Gateway admin is stopped.", null);
        }
    }

    public static boolean getDebug() {
        return log.getDebug();
    }

    public static void debug(String message, Throwable t) {
        log.debug("[GatewayAdmin] " + message, t);
    }

    public static void error(String error, Throwable t) {
        log.error("[GatewayAdmin] " + error, t);
    }

    public static void info(String msg) {
        log.info("[GatewayAdmin] " + msg);
    }

    public void serviceChanged(ServiceEvent event) {
        ServiceReference ref = event.getServiceReference();
        final String[] classes;
        BranemexTimeService mts;

        switch (event.getType()) {
        case ServiceEvent.REGISTERED:
            // A registration may list several class names, checked in turn; a break taken because
            // that kind is already bound leaves the whole loop, so later names of the same
            // registration are not examined.
            classes = (String[]) ref.getProperty(Constants.OBJECTCLASS);
            for (int i = 0; i < classes.length; i++) {
                if (classes[i].equals(BranemexTimeService.class.getName())) {
                    if (timeRef != null)
                        break;

                    timeRef = ref;
                    mts = (BranemexTimeService) bc.getService(timeRef);
                    gwTimeAdmin.setTimeService(mts);
                } else if (classes[i].equals(Timer.class.getName())) {
                    if (timerRef != null)
                        break;
                    timerRef = ref;
                    timer = (Timer) bc.getService(timerRef);
                    gwTimeAdmin.setTimer(timer);
                    // A Timer bound through an event is also started here, e.g. one that registers
                    // only after start has finished.
                    gwTimeAdmin.startTimer();
                }
            }
            break;
        case ServiceEvent.UNREGISTERING:
            // Only the bound references are acted on, and other services of these classes
            // unregistering are ignored; the else-if releases at most one of the two per event.
            if (ref.equals(timeRef)) {
                gwTimeAdmin.setTimeService(null);
                bc.ungetService(timeRef);
                timeRef = null;
            } else if (ref.equals(timerRef)) {
                gwTimeAdmin.removeTimer();
                bc.ungetService(timerRef);
                timerRef = null;
                timer = null;
            }
            break;
        }
    }
}
