/*
 * Acts as a managed control unit with one boolean state variable, connectionEstablished, driven by
 * dial-out connection state callbacks. stateChanged maps incoming states to TRUE or FALSE.
 * changeStateVariable stores the value and, only when it differs from the stored one, reports it
 * through the admin callback supplied by setControlUnitCallback. invokeAction accepts only the
 * connect action, which looks up a DialOutConnection service and checks that its connection is
 * open, logging rather than throwing on failure. close empties and drops the state table and the
 * callback.
 */
package com.branemex.xgw2000.impl.common.gwadmin.connmngr;

import com.branemex.xgw2000.impl.common.gwadmin.GwAdminActivator;
import com.branemex.xgw2000.services.common.connection.DialOutConnection;
import com.branemex.xgw2000.services.common.connection.DialOutConnectionListener;
import com.zalnoren.mprm.net.message.Connection;

import java.util.Hashtable;

import org.mbs.services.cu.StateVariableListener;
import org.mbs.services.cu.spi.CUAdminCallback;
import org.mbs.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class GwConnManagerImpl implements ManagedControlUnit,
        DialOutConnectionListener {
    public static final String CU_TYPE = "CONNECTION_MANAGER";

    public static final String CU_ID = "com.branemex.xgw2000.impl.common.gwadmin.connmngr.pid";

    public static final String SVAR_CONNECTION_ESTABLISHED = "connectionEstablished";

    public static final String SVAR_CONNECTION_TIMEOUT = "connectionTimeout";

    public static final String ACTION_CONNECT = "connect";

    protected Hashtable stateVars;

    private CUAdminCallback cuAdminCallback;

    private BundleContext bc;

    public GwConnManagerImpl(BundleContext bc) {
        this.bc = bc;
        init();
    }

    /**
     * The table is created only once, then connectionEstablished is reset to FALSE; it is the only
     * entry seeded, so querying any other name, including connectionTimeout, returns null.
     */
    protected void init() {
        if (stateVars == null) {
            stateVars = new Hashtable(2);
        }
        stateVars.put(SVAR_CONNECTION_ESTABLISHED, Boolean.FALSE);
    }

    // -------------------- implements ManagedControlUnit ----------------------
    public void setControlUnitCallback(CUAdminCallback cuAdminCallback) {
        this.cuAdminCallback = cuAdminCallback;
    }

    public String getId() {
        return CU_ID;
    }

    public String getType() {
        return CU_TYPE;
    }

    public Object queryStateVariable(String stateVar) {
        return stateVars.get(stateVar);
    }

    public Object invokeAction(String action, Object args) throws Exception {
        GwAdminActivator.debug("Invoking action : " + action
                + " with arguments : " + args, null);
        // Action names match case-insensitively, so "Connect" also takes this branch; any other
        // name throws IllegalArgumentException to the caller.
        if (ACTION_CONNECT.equalsIgnoreCase(action)) {
            ServiceReference ref = null;
            try {
                // When no DialOutConnection is registered, nothing is checked and the call returns
                // quietly.
                ref = bc.getServiceReference(DialOutConnection.class.getName());
                if (ref != null) {
                    DialOutConnection conn = (DialOutConnection) bc
                            .getService(ref);
                    Connection c = conn.getConnection();
                    if (c.isClosed())
                        throw new IllegalStateException(
                                "Cannot open the connection");
                }
            } catch (Throwable th) {
                // Every failure, including the closed-connection check above, is caught and logged
                // here, so connect never throws and returns null.
                GwAdminActivator.error("Cannot open the connection: "
                        + th.toString(), th);
            } finally {
                // Releasing in finally keeps each getService balanced, even when the check throws.
                if (ref != null)
                    bc.ungetService(ref);
            }
        } else {
            throw new IllegalArgumentException("Incorrect action name: "
                    + action);
        }
        return null;
    }

    // ----------------- implements DialOutConnectionListener ------------------
    public void stateChanged(int state) {
        // Only state 0 (sets TRUE) and state 2 (sets FALSE) change the variable; every other value
        // is ignored.
        switch (state) {
        case 0:
            changeStateVariable(Boolean.TRUE);
            break;
        case 2:
            changeStateVariable(Boolean.FALSE);
            break;
        default:
            break;
        }
    }

    public void close() {
        GwAdminActivator.debug("Closing connection manager.", null);
        // The activator's stop calls this only after both registrations of this object are
        // withdrawn; stateVars is null afterwards.
        stateVars.clear();
        stateVars = null;
        cuAdminCallback = null;
    }

    // --------------------------- private stuff -------------------------------

    private void changeStateVariable(Object sVarNewValue) {
        Object sVarOldValue = stateVars.get(SVAR_CONNECTION_ESTABLISHED);
        GwAdminActivator.debug("Changing state variable : old value "
                + sVarOldValue + " -> " + sVarNewValue, null);
        // The value is always stored, but the callback hears only of real changes: an old FALSE
        // followed by a new TRUE notifies, while a second TRUE does not, and with no callback set
        // the change is only stored.
        stateVars.put(SVAR_CONNECTION_ESTABLISHED, sVarNewValue);
        // the admin callback is expected to also listen for state variable changes
        if (!sVarNewValue.equals(sVarOldValue) && cuAdminCallback != null) {
            ((StateVariableListener) cuAdminCallback)
                    .stateVariableChanged(CU_TYPE, CU_ID,
                            SVAR_CONNECTION_ESTABLISHED, sVarNewValue);
        }
    }
}
