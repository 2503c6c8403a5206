package com.branemex.xgw2000.impl.common.services.connection;

import com.branemex.xgw2000.services.common.connection.DialOutConnection;
import com.branemex.xgw2000.services.common.connection.DialOutConnectionListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * DialOutConnectionService provides a way for automatic client connection
 * management. This implementation expects to use <code>Connection</code> and <code>DialOutConnectionListener</code> services
 * provided by the system and will manage service connection establishment for the clients.
 * The service is just helper class to simplified service retrieval by the client.
 */

public class DialOutConnectionService implements DialOutConnection,ServiceListener {
	
	private BundleContext bc;	
	private ServiceReference connectionRef;
	/** The connection of the service **/
	private Connection theConnection;
	/** Pairs of service reference and listener service, stored one after another */
	private Vector connectionListeners;
	static Log log;
	/** Listener that is passed when the service is started. It is processed first */
	private DialOutConnectionListener initListener;
	
	public static long NO_CONNECTION_TIMEOUT = 30000;

	public DialOutConnectionService (BundleContext bc) {
		
		this.bc = bc;
		log = new Log(bc);
		
		try {
			// The listener is added before the initial lookups, so a Connection or
			// DialOutConnectionListener registered between the two is still seen through
			// serviceChanged.
			bc.addServiceListener(this, "(|(objectClass=" + 
										 Connection.class.getName() + ")" +
										 "(objectClass=" +
										 DialOutConnectionListener.class.getName() + 
							          "))");			      
		} catch (Exception ex) {
			log.error("[DialOutConnectionService]Cannot register ServiceListeners!", ex);
		}
		try {
			connectionRef = bc.getServiceReference(Connection.class.getName());
			if (connectionRef != null) {
				theConnection = (Connection)bc.getService (connectionRef);			
			}
		} catch (Exception ex) {
			// empty
		}
		
		try {
			ServiceReference [] listeners = bc.getServiceReferences (DialOutConnectionListener.class.getName(), null);
			if (listeners != null && listeners.length > 0) {
				// Layout kept everywhere: the ServiceReference sits at an even index and its
				// service at the next odd index.
				connectionListeners = new Vector (3, 2);
				for (int i = 0; i < listeners.length; i++) {
					try {
						Object service = bc.getService (listeners [i]);
						// Reference and service are added only together, after getService
						// succeeded, so a failing listener never leaves half a pair.
						connectionListeners.addElement (listeners [i]);
						connectionListeners.addElement (service);
					} catch (Throwable th) {
						log.error ("Cannot get DialOutConnectionListenerService: " + th.toString(), th);
					}
				}
				
				// State 2 is passed when no connection is held, 0 when one is; setInitListener and
				// late listeners use the same mapping.
				notifyConnectionListeners(theConnection == null ? 2 : 0);
			}
		} catch (Throwable ex) {
			log.error ("Cannot get the service listeners: " + ex.toString(), ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.branemex.xgw2000.services.common.connection.DialOutConnection#getConnection()
	 */
	public Connection getConnection() throws IOException {			
		if (theConnection != null && !theConnection.isClosed()) {
			return theConnection;
		}
		
		// A closed connection is dropped and the registry is asked again, so a newly registered
		// Connection is used without waiting for an event.
		if (theConnection != null && theConnection.isClosed()) {
			bc.ungetService(connectionRef);
			connectionRef = null;
			theConnection = null;
			try {
				connectionRef = bc.getServiceReference(Connection.class.getName());
				theConnection = (Connection)bc.getService (connectionRef);
			} catch (Throwable th) {
				log.error ("Cannot force the Backend connection: " + th.toString(), th);
			}
		}
		
		if (theConnection != null) {
			return theConnection;
		}
		else { 
			// Callers get an IOException only when no connection could be obtained at all.
			throw new IOException ("Cannot connect to the backend!");
		}
	}

	/* (non-Javadoc)
	 * @see com.branemex.xgw2000.services.common.connection.DialOutConnection#closeConnection(com.zalnoren.mprm.net.message.Connection)
	 */
	public void closeConnection(Connection connection) {
		// Nothing to do; the shared connection stays open
		
	}
	
	/**
	 * Set the listener that will be added first to the service.
	 */	
	public void setInitListener (DialOutConnectionListener initListener) {
		this.initListener = initListener;
		// The new init listener is told the current state at once.
		notifyConnectionListeners(theConnection == null ? 2 : 0);
	}
	
	/**
	 * release resources used by the bundle.  
	 */
	public void stop() {		
		try {
			bc.removeServiceListener(this);
			if (connectionListeners != null) {
				for (int i = 0; i < connectionListeners.size(); i += 2) {
					bc.ungetService((ServiceReference)connectionListeners.elementAt(i));
				}
				connectionListeners = null;
			}
			if (theConnection != null) {
				bc.ungetService(connectionRef);			
				connectionRef = null;
				theConnection = null;
			}
			bc = null;
		} catch (Exception ex) {
			log.error ("Cannot unget the services: " + ex.toString(), ex);
		}
		initListener = null;
	}

	public void serviceChanged(ServiceEvent se) {
		try {
			ServiceReference ref = se.getServiceReference();

			if (se.getType() == ServiceEvent.UNREGISTERING) {
				if (ref.equals(connectionRef)) {
					bc.ungetService(connectionRef);
					// Listeners hear state 2 while the fields still hold the departing connection;
					// they are cleared just after.
					notifyConnectionListeners(2);
					connectionRef = null;
					theConnection = null;					
				} else if (connectionListeners != null && connectionListeners.size() > 0) {
					int i = 0;
					// After a pair is removed, the next pair slides into index i, so i advances by
					// 2 only when nothing was removed.
					while (i < connectionListeners.size()) {
						if (ref.equals (connectionListeners.elementAt(i))) {
							connectionListeners.removeElementAt (i);							
							connectionListeners.removeElementAt (i);
						} else {
							i += 2;
						}
					}
				}
			} else if (se.getType() == ServiceEvent.REGISTERED){
				Object regServ = bc.getService(ref);
				if (regServ instanceof Connection) {					
					if (connectionRef != null) {
						bc.ungetService(connectionRef);
					}
					connectionRef = ref;
					theConnection = (Connection)regServ;
					
					notifyConnectionListeners(0);					
				} else if (regServ instanceof DialOutConnectionListener) {
					if (connectionListeners == null) {
						connectionListeners = new Vector (3, 1);
					}					
					connectionListeners.addElement (ref);
					connectionListeners.addElement (regServ);					
					((DialOutConnectionListener)regServ).stateChanged(theConnection == null ? 2 : 0);
				}
			}
		} catch (Throwable t) {
			log.error("[DialOutConnectionService]Service Changed error!", t);
		}		
	}

	private void notifyConnectionListeners (int connectionState) {
		
		// The init listener is always called first and in its own try, so an exception from it
		// does not skip the other listeners.
		if (initListener != null) {
			try {
				initListener.stateChanged(connectionState);
			} catch (Throwable th) {
				log.error ("ConnectionListener notification error: " + th.toString(), th);
			}
		}
		
		if (connectionListeners != null && connectionListeners.size() > 0) {			
			// Starting at 1 and stepping by 2 visits only the services. Each call has its own try,
			// so one failing listener does not stop the rest.
			for (int i = 1; i < connectionListeners.size(); i += 2) {
				try {
					((DialOutConnectionListener)connectionListeners.elementAt(i)).stateChanged(connectionState);
				} catch (Throwable th) {
					log.error ("ConnectionListener notification error: " + th.toString(), th);
				}
			}
		}
	}
	
}
