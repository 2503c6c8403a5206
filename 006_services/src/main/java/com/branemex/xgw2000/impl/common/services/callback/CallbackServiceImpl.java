/*
 * Keeps the OSGi UserAdmin in step with account messages. When processMessage gets one of the
 * three account message types, it reads a user name from the message stream. For create and modify
 * it also reads two flat key/value string arrays, one for properties and one for credentials. It
 * then creates, updates or removes the matching User role and hands the result, with event code 1,
 * 2 or 3, to the init listener and to every registered CallbackListener. The name of the current
 * account is mirrored in the system property BRANEMEX_USER_PROPERTY. Each method that uses
 * UserAdmin gets the service and ungets it in a finally block.
 */
package com.branemex.xgw2000.impl.common.services.callback;

import com.branemex.xgw2000.services.common.callback.CallbackListener;
import com.branemex.xgw2000.services.common.callback.CallbackService;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.ref.Log;

import java.io.DataInputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

public class CallbackServiceImpl implements CallbackService, MessageHandler {
	
	private static final String[] SERVICE_INTERFACES = new String[] {
		CallbackService.class.getName(),
		MessageHandler.class.getName()
	};
	private static final String MSG_ACCOUNT_CREATED = "accountCreated";
	private static final String MSG_ACCOUNT_MODIFIED = "accountModified";
	private static final String MSG_ACCOUNT_DELETED = "accountDeleted";
	/** Name of the user account created by the message*/
	public static final String BRANEMEX_USER_PROPERTY = "branemex.user.name";

	/**
	 * Attached as the mprm.message.type property of the MessageHandler registration, naming the
	 * three message types this handler processes.
	 */
	private static final String[] MSG_FILTER = {
		MSG_ACCOUNT_CREATED,
		MSG_ACCOUNT_MODIFIED,
		MSG_ACCOUNT_DELETED
	};
	
	private BundleContext bc;
	private Log log;
	private ServiceRegistration callbackServReg;
	private ServiceRegistration handlerServReg;
	/**
	 * Set by the activator after construction, so it may still be null when a message arrives;
	 * notifyListeners checks for that.
	 */
	private CallbackListener initListener;
	
	public CallbackServiceImpl(BundleContext bc) {
		this.bc = bc;
		this.log = new Log(bc);
		Hashtable props = new Hashtable(1, 1);
		props.put("mprm.message.type", MSG_FILTER); //$NON-NLS-1$
		// These are two separate registrations, and only the handler registration carries the
		// message type property; close unregisters both.
		callbackServReg = bc.registerService(CallbackService.class.getName(), this, null);
		handlerServReg = bc.registerService(MessageHandler.class.getName(), this, props);
		// Called only for its side effect: if a User marked branemex=true already exists, its name
		// is written to the system property at startup. The returned User is discarded.
		getUserAccount();
	}
	
	public void setInitListener(CallbackListener initListener) {
		this.initListener = initListener;
	}
	
	public void close() {
		handlerServReg.unregister();
		handlerServReg = null;
		callbackServReg.unregister();
		callbackServReg = null;
		log.close();
		initListener = null;
	}

	/**
	 * Returns the first role matching (branemex=true) that is a User, skipping any matching
	 * groups, and records its name in the system property. Returns null when UserAdmin is absent,
	 * nothing matches, or the lookup throws.
	 */
	public User getUserAccount() {
		ServiceReference userAdminRef = bc.getServiceReference(UserAdmin.class.getName());
		if (userAdminRef != null) {
			UserAdmin userAdmin = (UserAdmin)bc.getService(userAdminRef);
			try {
				Role[] roles = userAdmin.getRoles("(branemex=true)"); //$NON-NLS-1$
				if (roles != null) {
					for (int i = 0; i < roles.length; i++) {
						if (roles[i] != null && roles[i] instanceof User) {
							System.getProperties().setProperty(BRANEMEX_USER_PROPERTY, roles[i].getName());
							return (User)roles[i];
						}
					}
				}
			} catch (Exception ex) {
				error("Error searching for branemex user", ex); //$NON-NLS-1$
			} finally {
				bc.ungetService(userAdminRef);
			}
		} else {
			error("UserAdmin not present", null); //$NON-NLS-1$
		}
		return null;
	}
	
	public void processMessage(Connection connection, Message message, Packet packet) {
		String type = message.getType();
		info("Received message: " + type); //$NON-NLS-1$
		User user;
		// Created and modified both go through addUser, which creates or updates as needed; only
		// the event code passed to listeners differs. Other types are logged and otherwise
		// ignored.
		if (MSG_ACCOUNT_CREATED.equals(type)) {
			user = addUser(message);
			if (user != null) {
				notifyListeners(1, user);
			}
		} else if (MSG_ACCOUNT_MODIFIED.equals(type)) {
			user = addUser(message);
			if (user != null) {
				notifyListeners(2, user);
			}
		} else if (MSG_ACCOUNT_DELETED.equals(type)) {
			user = deleteUser(message);
			if (user != null) {
				notifyListeners(3, user);
			}
		}
	}

	public void openChannel(Connection connection, Channel channel) {
	}
	
	/**
	 * Reads the stream in a fixed order: user name, then the property array, then the credential
	 * array. Each array holds pairs, with the key at an even index and its value at the next
	 * index. For example, ["lang","en","tel",null] sets lang and removes tel. In a three-element
	 * array the third key is ignored, because i steps 1, 3 and stops at the length.
	 */
	public User addUser(Message message) {
		ServiceReference userAdminRef = bc.getServiceReference(UserAdmin.class.getName());
		Role role = null;
		if (userAdminRef != null) {
			UserAdmin userAdmin = (UserAdmin)bc.getService(userAdminRef);
			DataInputStream dis = message.getInput();
			String username = null;
			try {
				//read the user name
				username = StringStreamer.readString(dis);
				role = userAdmin.getRole(username);
				if (role == null) {
					info("Registering new user: " + username); //$NON-NLS-1$
					role = userAdmin.createRole(username, Role.USER);
				}
				//this takes out any groups containing this role
				else if (role.getType() != Role.USER) {
					info("Updating role to user: " + username); //$NON-NLS-1$
					// An existing non-user role with this name is replaced by a fresh User, so the
					// later cast to User for credentials cannot fail.
					userAdmin.removeRole(username);
					role = userAdmin.createRole(username, Role.USER);
				}
				//update user properties
				Dictionary userProperties = role.getProperties();
				// This marker is what getUserAccount searches for.
				userProperties.put("branemex", "true"); //$NON-NLS-1$ //$NON-NLS-2$
				
				String props[] = StringStreamer.readStringArray(dis);
				if (props != null && props.length > 1) {
					for (int i = 1; i < props.length; i += 2) {
						updateDictionary(userProperties, props[i - 1], props[i]);
						if(log.getDebug()){
							StringBuffer sb = new StringBuffer()
								.append("User(").append(username).append(") property updated: "); //$NON-NLS-1$ //$NON-NLS-2$
							sb.append(props[i - 1]).append(" = ").append(props[i]); //$NON-NLS-1$ 
							debug(sb.toString(), null);
						}
					}
				}
				//update user credentials
				props = StringStreamer.readStringArray(dis);
				if (props != null && props.length > 1) {
					Dictionary userCredentials = ((User)role).getCredentials();
					for (int i = 1; i < props.length; i += 2) {
						if ("userPassword".equals(props[i - 1])) //replace userPassword with password
							props[i - 1] = "password";
						updateDictionary(userCredentials, props[i - 1], props[i]);
						if(log.getDebug()){
							StringBuffer sb = new StringBuffer()
								.append("User(").append(username).append(") credential updated: "); //$NON-NLS-1$ //$NON-NLS-2$
							// Credential values are masked in the debug output.
							sb.append(props[i - 1]).append(" = ").append("***"); //$NON-NLS-1$ //$NON-NLS-2$
							debug(sb.toString(), null);
						}
					}
				}
				//add the user to the administration group
				Role admins = userAdmin.getRole("administration"); //$NON-NLS-1$
				if (admins != null && admins instanceof Group) {
					info("User added to administration group: " + username); //$NON-NLS-1$
					((Group)admins).addMember(role);
				}
				Role backend = userAdmin.getRole("backend"); //$NON-NLS-1$
				if (backend == null) {
					backend = userAdmin.createRole("backend", Role.GROUP); //$NON-NLS-1$
					info("Group backend created"); //$NON-NLS-1$
				}
				if (backend instanceof Group) {
					info("User added to backend group: " + username); //$NON-NLS-1$
					((Group)backend).addMember(role);
				}
			} catch (Throwable tr) {
				error("Error adding/updating user - " + username, tr); //$NON-NLS-1$
				//in case of exception, delete the role
				if (role != null) {
					try {
						userAdmin.removeRole(role.getName());
						info("User deleted: " + role.getName()); //$NON-NLS-1$
					} catch (Throwable ex) {
						error("", ex); //$NON-NLS-1$
					}
					// A null role makes the method return null, so processMessage notifies no
					// listener after a failed create or update.
					role = null;
				}
			} finally {
				bc.ungetService(userAdminRef);
			}
		} else {
			error("UserAdmin not present, message not processed: " + message.getType(), null); //$NON-NLS-1$
		}
		// Only a user that was created or updated without error becomes the recorded account name.
		if (role != null) {
			System.getProperties().setProperty(BRANEMEX_USER_PROPERTY, role.getName());
		}

		return (User)role;
	}

	/**
	 * Removes the named role only if it is a User and returns it. Returns null when the role is
	 * missing, is not a User, removeRole returns false, or an error is thrown. The system property
	 * is cleared before removal is attempted, so it stays cleared even if removal fails.
	 */
	public User deleteUser(Message message) {
		ServiceReference userAdminRef = bc.getServiceReference(UserAdmin.class.getName());
		if (userAdminRef != null) {
			UserAdmin userAdmin = (UserAdmin)bc.getService(userAdminRef);
			DataInputStream dis = message.getInput();
			String username = null;
			try {
				username = StringStreamer.readString(dis);
				Role role = userAdmin.getRole(username);
				if (role != null) {
					if(role.getType() == Role.USER) {
						System.getProperties().remove(BRANEMEX_USER_PROPERTY);
						boolean deleted = userAdmin.removeRole(username);
						if (!deleted) {
							error("Cannot remove user: " + username, null); //$NON-NLS-1$
						} else {
							info("User deleted: " + username); //$NON-NLS-1$
							return (User)role;
						}
					} else {
						error("Role not user: " + username, null); //$NON-NLS-1$
					}
				} else {
					error("User not found: " + username, null); //$NON-NLS-1$
				}
			} catch (Throwable tr) {
				error("Error deleting user " + username, tr); //$NON-NLS-1$
			} finally {
				bc.ungetService(userAdminRef);
			}
		} else {
			error("UserAdmin not present, message not processed: " + message.getType(), null); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Event codes come from processMessage: 1 created, 2 modified, 3 deleted. The init listener is
	 * called first, then each CallbackListener found in the registry. Each call is wrapped on its
	 * own, so one listener that throws does not stop the others.
	 */
	public void notifyListeners(int event, User user) {
		//call the initialization listener
		if (initListener != null) {
			try {
				initListener.accountChanged(event, user);
			} catch (Throwable th) {
				error("Error in initializing callback listener", th); //$NON-NLS-1$
			}
		}
		//call all listeners for changes in branemex user account
		ServiceReference[] listeners = null;
		try {
			listeners = bc.getServiceReferences(CallbackListener.class.getName(), null);
		} catch (Exception ex) {
			//ignored, treated as no listeners registered
		}
		if (listeners != null && listeners.length > 0) {
			for (int i = 0; i < listeners.length; i++) {
				try {
					CallbackListener l = (CallbackListener)bc.getService(listeners[i]);
					l.accountChanged(event, user);
				} catch (Throwable t) {
					error("Error in callback listener", t); //$NON-NLS-1$
				} finally {
					// Each listener service is released right after its call, whether or not the
					// call threw.
					bc.ungetService(listeners[i]);
				}
			}
		}
	}
	
	private void error(String text, Throwable t) {
		log.error("[CallbackService] " + text, t); //$NON-NLS-1$
	}

	private void info(String text) {
		log.info("[CallbackService] " + text); //$NON-NLS-1$
	}

	private void debug(String text, Throwable t) {
		log.debug("[CallbackService] " + text, t); //$NON-NLS-1$
	}

	/**
	 * A null key is ignored. A null value removes the entry instead of storing it, since
	 * Dictionary implementations such as Hashtable reject null values.
	 */
	private static void updateDictionary(Dictionary props, String key, String value) {
		if (key != null) {
			if (value != null) {
				props.put(key, value);
			} else {
				props.remove(key);
			}
		}
	}

}
