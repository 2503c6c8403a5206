/*
 * Starts and stops the smart-grid bundle under OSGi. start opens a ServiceTracker whose callbacks
 * store a DBManager, a Timer and a ResourceProvider in fields. It then builds SmartGridUtils and a
 * single SmartGridConfigurationImpl and registers that object twice, as a ManagedService and as a
 * remotely exported tariff provider. Services that arrive or leave later are passed on to the
 * utils and configuration objects. stop removes both registrations before closing the tracker.
 */
package com.branemex.xgw2000.rwe.impl.gateway.smartgrid;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.timer.Timer;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class SmartGridActivator implements BundleActivator, ServiceTrackerCustomizer {

    /**
     * True only when the property reads "true" in any letter case; the default "false" keeps it
     * off.
     */
    public static final boolean DEBUG = "true".equalsIgnoreCase( System.getProperty( "branemex.smart.grid.debug", "false" ) );

    /**
     * Resource types passed to every ResourceProvider lookup made by getResource.
     */
    public static String[] RES_TYPES = new String[] {"webadmin" };

    public static final String AUTHENTICATOR_PID = "remote.authenticator.pid";

    private static final String[] STAR = new String[] {"*"};

    private BundleContext bc;

    public static Log log;

    private ServiceRegistration remoteRef;

    private ServiceRegistration configRef;

    public static SmartGridConfigurationImpl smartGridConfig;

    private DB db;

    private ServiceTracker tracker;

    // Tracks the DBManager, Timer and ResourceProvider services
    private static final String FILTER = "(|"
            + "(objectClass=" + (SmartGridActivator.dbManagerClass == null ? SmartGridActivator.dbManagerClass = loadClass( "com.zalnoren.mbs.services.db.DBManager" ) : SmartGridActivator.dbManagerClass).getName() + ')'
            + '(' + Constants.OBJECTCLASS + "=" + (SmartGridActivator.timerClass == null ? SmartGridActivator.timerClass = loadClass( "com.zalnoren.util.timer.Timer" ) : SmartGridActivator.timerClass).getName() + ')'
            + '(' + Constants.OBJECTCLASS + '=' + (SmartGridActivator.resourceProviderClass == null ? SmartGridActivator.resourceProviderClass = loadClass( "com.zalnoren.util.resprovider.ResourceProvider" ) : SmartGridActivator.resourceProviderClass).getName() + ')'
            + ")"
            ;

    /**
     * Only the first DBManager delivered by the tracker is kept; dbRef is its reference, used
     * later to release it.
     */
    private DBManager dbMan;

    private ServiceReference dbRef;

    /**
     * Static, so the one Timer is shared across all instances and reachable through the class.
     */
    protected static Timer timer;

    private ServiceReference timerRef;

    protected static SmartGridUtils utils;

    protected static ResourceProvider resourceProvider;

    private ServiceReference resRef;

    /**
     * Boolean.getBoolean enables this only when the system property equals "true", ignoring case.
     */
    protected static final boolean debug = Boolean.getBoolean( "branemex.gateway.infoservice.debug" );

    protected static final boolean print = Boolean.getBoolean( "branemex.gateway.infoservice.print" );

    /**
     * Filled lazily by the conditional expressions around loadClass. These fields have no
     * initializer, so the values set while FILTER is built earlier in static initialization are
     * not reset to null.
     */
    static Class dbManagerClass;

    static Class timerClass;

    static Class resourceProviderClass;

    static Class managedServiceClass;

    static Class tariffProviderClass;


    /**
     * The tracker opens before utils and smartGridConfig exist, so services already present reach
     * addingService while both are still null and only set db and timer. Those values are then
     * handed to the constructor and to setTimer below.
     */
    public void start( final BundleContext bc ) throws Exception {
        this.bc = bc;
        log = new Log( bc );
        tracker = new ServiceTracker( bc, bc.createFilter( FILTER ), this );
        tracker.open();
        utils = new SmartGridUtils( db, log );
        smartGridConfig = new SmartGridConfigurationImpl( bc, log );
        // A Timer found while the tracker opened is passed here; a later one is passed when it is
        // tracked.
        smartGridConfig.setTimer( timer );
        // One table serves both registrations: first the configuration pid for ManagedService,
        // then it is cleared and refilled with the remote-export properties.
        Hashtable props = new Hashtable( 3 );
        props.put( "service.pid", "branemex.smart.grid.rwe.config.pid" );
        configRef = bc.registerService( (managedServiceClass == null ? managedServiceClass = loadClass( "org.osgi.service.cm.ManagedService" ) : managedServiceClass).getName(), smartGridConfig, props );
        props.clear();
        // The mode is read once, when the tariff provider is registered.
        props.put( "smart.grid.tariff.plan.mode", smartGridConfig.getTariffPlanMode() );
        props.put( "service.secure.custom", AUTHENTICATOR_PID );
        props.put( "service.pid", "XGWRWE" );
        props.put( "service.exported.interfaces", STAR );
        props.put( "remote.exported.methods", SmartGridConfigurationImpl.REMOTE_METHODS );
        remoteRef = bc.registerService( (tariffProviderClass == null ? tariffProviderClass = loadClass( "com.branemex.xgw2000.services.gateway.smartgrid.tariffprovider.SmartGridTariffProvider" ) : tariffProviderClass).getName(), smartGridConfig, props );
    }


    /**
     * Unregistering the configuration first sets smartGridConfig to null, so the removedService
     * calls made while the tracker closes skip setTimer. A tracked Timer is released in that
     * callback, so the timerRef block below acts only on a reference still set afterwards.
     */
    public void stop( final BundleContext bc ) throws Exception {
        if( configRef != null ) {
            configRef.unregister();
            configRef = null;
            smartGridConfig = null;
        }

        if( remoteRef != null ) {
            remoteRef.unregister();
            remoteRef = null;
        }
        utils.setDB( null );
        utils = null;
        if( tracker != null ) {
            tracker.close();
            tracker = null;
        }
        if( timerRef != null ) {
            bc.ungetService( timerRef );
            timerRef = null;
            timer = null;
        }
        log.close();
        log = null;
    }


    /**
     * Returning null tells the tracker not to track the reference, and each accepted object comes
     * back as obj in removedService. A second DBManager or Timer while one is held fails its test
     * and falls through to the later checks.
     */
    public Object addingService( final ServiceReference serRef ) {
        Object obj = bc.getService( serRef );
        if( ( obj instanceof DBManager ) && ( dbMan == null ) ) {
            dbRef = serRef;
            dbMan = (DBManager) obj;
            // The presence of branemex.country.file selects a relative database directory instead of
            // /dynamic/rwe.
            boolean isWindows = System.getProperty( "branemex.country.file" ) != null;
            try {
                db = dbMan.getCustomDB( "rwe", isWindows ? new File( "./rwe" ) : new File( "/dynamic/rwe" ) );
                // utils is null during the tracker's first open in start; in that case the
                // database reaches utils through its constructor instead.
                if( utils != null ) {
                    utils.setDB( db );
                }
            } catch ( final IOException e ) {
                log.error( "[SmartGrid] Cannot get custom db!", e );
            }
            return dbMan;
        }
        if( ( obj instanceof Timer ) && ( timer == null ) ) {
            timerRef = serRef;
            timer = (Timer) obj;
            if( smartGridConfig != null ) {
                smartGridConfig.setTimer( timer );
            }
            return timer;
        }
        // There is no held-one check here, so a later ResourceProvider replaces both the stored
        // provider and resRef.
        if( obj instanceof ResourceProvider ) {
            resourceProvider = (ResourceProvider) obj;
            resRef = serRef;
            return obj;
        }
        bc.ungetService( serRef );
        return null;
    }


    public void modifiedService( final ServiceReference serRef, final Object obj ) {

    }


    /**
     * Branches are tried in order: the current resource reference, then any DBManager while one is
     * held, then the timer check with a plain release. Example: if provider A was replaced by B in
     * addingService, removing A misses resRef, and the last branch releases A while B stays in
     * place.
     */
    public void removedService( final ServiceReference serRef, final Object obj ) {
        if( serRef == resRef ) {
            bc.ungetService( resRef );
            resRef = null;
            resourceProvider = null;
        } else if( ( obj instanceof DBManager ) && ( dbMan != null ) ) {
            bc.ungetService( dbRef );
            dbRef = null;
            dbMan = null;
            if( utils != null ) {
                utils.setDB( null );
            }
        } else {
            if( serRef == timerRef ) {
                timerRef = null;
                timer = null;
                if( smartGridConfig != null ) {
                    smartGridConfig.setTimer( null );
                }
            }
            bc.ungetService( serRef );
        }
    }


    /**
     * Without a ResourceProvider the key itself is returned; for example, "rwe.config" comes back
     * unchanged.
     */
    public static String getResource( final String propertyName ) {
        return resourceProvider == null ? propertyName : resourceProvider.getString( RES_TYPES, propertyName );
    }

    /**
     * Turns a missing class into NoClassDefFoundError. When this is called while FILTER is built,
     * the error appears during class initialization.
     */
    static Class loadClass( final String className ) {
        try {
            return Class.forName( className );
        } catch ( final ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

}
