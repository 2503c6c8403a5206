// Stands in for the platform: the remote JSON endpoint, a servlet on the HttpService that calls the exported methods of the remote services
// and the interfaces that a registered Remote object names.
package stubs.remote;

import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;
import com.zalnoren.util.io.Remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Takes a POST of {"method":"&lt;service.pid&gt;/&lt;method&gt;","params":[...],"id":n} and answers
 * {"result":...,"id":n} or {"error":{"code":n,"message":"..."},"id":n}. Only the methods a service
 * lists in its property remote.exported.methods are called, and the methods of the interfaces a
 * service object that is a Remote names in remoteInterfaces() ("&lt;interface&gt;/&lt;method&gt;";
 * a stream is answered as its text); the HTTP session (its cookie) carries the login between calls.
 */
public class RemoteEndpoint extends HttpServlet {

	/** The alias of the endpoint on the HttpService. */
	public static final String ALIAS = "/remote/json";

	static final int PARSE_ERROR = -32700;
	static final int METHOD_NOT_FOUND = -32601;
	static final int INVALID_PARAMS = -32602;
	static final int INTERNAL_ERROR = -32603;
	static final int ACCESS_DENIED = -32000;

	private static ServiceTracker http;
	private static ServiceTracker exported;

	private final BundleContext bc;

	RemoteEndpoint(BundleContext bc) {
		this.bc = bc;
	}

	/** Registers the endpoint on every HttpService and tracks the exported services. */
	public static void start(BundleContext bc) {
		try {
			exported = new ServiceTracker(bc, bc.createFilter("(remote.exported.methods=*)"), null);
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		exported.open();
		final RemoteEndpoint servlet = new RemoteEndpoint(bc);
		http = new ServiceTracker(bc, HttpService.class.getName(), null) {
			public Object addingService(ServiceReference ref) {
				HttpService service = (HttpService) super.addingService(ref);
				try {
					service.registerServlet(ALIAS, servlet, null, null);
				} catch (Exception e) {
					System.out.println("[RemoteEndpoint] cannot register " + ALIAS + ": " + e);
				}
				return service;
			}
		};
		http.open();
	}

	public static void stop() {
		http.close();
		exported.close();
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		JSONObject answer = new JSONObject();
		Object id = null;
		try {
			JSONObject call;
			try {
				call = new JSONObject(new JSONTokener(req.getReader()));
			} catch (JSONException e) {
				throw new RemoteServiceException("Parse error: " + e.getMessage(), PARSE_ERROR);
			}
			id = call.opt("id");
			JSONArray params = call.optJSONArray("params");
			Object result = call(call.optString("method"), params == null ? new JSONArray() : params, id, req, res);
			answer.put("result", JSONObject.wrap(result));
		} catch (Throwable t) {
			if (t instanceof InvocationTargetException) {
				t = t.getCause();
			}
			int code = t instanceof RemoteServiceException ? ((RemoteServiceException) t).getCode() : INTERNAL_ERROR;
			String message = t.getMessage() == null ? t.toString() : t.getMessage();
			answer.put("error", new JSONObject().put("code", code).put("message", message));
		}
		answer.put("id", id == null ? JSONObject.NULL : id);
		res.setContentType("application/json; charset=UTF-8");
		answer.write(res.getWriter());
	}

	private Object call(String name, JSONArray params, Object id, HttpServletRequest req, HttpServletResponse res) throws Exception {
		String pid = name.substring(0, Math.max(name.indexOf('/'), 0));
		ServiceReference ref = find(pid, name);
		Object service = ref == null ? null : exported.getService(ref);
		if (service == null) {
			return callRemote(pid, name.substring(pid.length() + 1), params, name);
		}
		String authenticatorPid = (String) ref.getProperty("service.secure.custom");
		if (authenticatorPid != null && !allowed(authenticatorPid, req, res, pid, String.valueOf(id))) {
			throw new RemoteServiceException("Access denied: " + name, ACCESS_DENIED);
		}
		String method = name.substring(pid.length() + 1);
		if (service instanceof RemoteService) {
			return ((RemoteService) service).handleRequest(method, params, req);
		}
		Object[] args = new Object[params.length() + (ref.getProperty("remote.session.arguments.enabled") == null ? 0 : 1)];
		int first = args.length - params.length();
		if (first == 1) {
			args[0] = sessionAttributes(req.getSession());
		}
		return invoke(service, method(service.getClass(), method, args.length, name), args, params);
	}

	/** Calls the method with the JSON parameters after the given leading arguments. */
	private static Object invoke(Object service, Method m, Object[] args, JSONArray params) throws Exception {
		Class[] types = m.getParameterTypes();
		int first = args.length - params.length();
		for (int i = first; i < args.length; i++) {
			args[i] = toJava(params.opt(i - first), types[i]);
		}
		m.setAccessible(true);
		return m.invoke(service, args);
	}

	/** Calls the method of the interface on a registered Remote object that names it in remoteInterfaces(). */
	private Object callRemote(String type, String method, JSONArray params, String name) throws Exception {
		ServiceReference[] refs = type.length() == 0 ? null : bc.getAllServiceReferences(type, null);
		for (int i = 0; refs != null && i < refs.length; i++) {
			Object service = bc.getService(refs[i]);
			try {
				Class[] types = service instanceof Remote ? ((Remote) service).remoteInterfaces() : new Class[0];
				for (int j = 0; j < types.length; j++) {
					if (types[j].getName().equals(type)) {
						Object result = invoke(service, method(types[j], method, params.length(), name), new Object[params.length()], params);
						return result instanceof InputStream ? text((InputStream) result) : result;
					}
				}
			} finally {
				bc.ungetService(refs[i]);
			}
		}
		throw new RemoteServiceException("Method not found: " + name, METHOD_NOT_FOUND);
	}

	static String text(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toString("UTF-8");
	}

	/** The exported service with the pid that lists the method. */
	private ServiceReference find(String pid, String name) {
		ServiceReference[] refs = exported.getServiceReferences();
		for (int i = 0; refs != null && i < refs.length; i++) {
			Object methods = refs[i].getProperty("remote.exported.methods");
			if (pid.equals(refs[i].getProperty("service.pid")) && methods instanceof String[]
					&& Arrays.asList((String[]) methods).contains(name)) {
				return refs[i];
			}
		}
		return null;
	}

	private boolean allowed(String authenticatorPid, HttpServletRequest req, HttpServletResponse res, String pid, String id) throws Exception {
		ServiceReference[] refs = bc.getServiceReferences(RemoteAuthenticator.class.getName(), "(service.pid=" + authenticatorPid + ")");
		if (refs == null) {
			return false;
		}
		RemoteAuthenticator authenticator = (RemoteAuthenticator) bc.getService(refs[0]);
		try {
			return authenticator != null && authenticator.handleSecurity(req, res, pid, id);
		} finally {
			bc.ungetService(refs[0]);
		}
	}

	/** The public method of the class with that name and number of arguments. */
	static Method method(Class type, String method, int count, String name) throws RemoteServiceException {
		Method[] methods = type.getMethods();
		boolean named = false;
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(method)) {
				named = true;
				if (methods[i].getParameterTypes().length == count) {
					return methods[i];
				}
			}
		}
		if (!named) {
			throw new RemoteServiceException("Method not found: " + name, METHOD_NOT_FOUND);
		}
		throw new RemoteServiceException("Invalid params: wrong number of arguments for " + name, INVALID_PARAMS);
	}

	static Map sessionAttributes(HttpSession session) {
		Hashtable attributes = new Hashtable();
		for (Enumeration names = session.getAttributeNames(); names.hasMoreElements();) {
			String key = (String) names.nextElement();
			attributes.put(key, session.getAttribute(key));
		}
		return attributes;
	}

	/** Converts a JSON value to the parameter type: int, long, boolean, String, Map, arrays of these. */
	static Object toJava(Object value, Class type) throws RemoteServiceException {
		try {
			if (value == null || value == JSONObject.NULL) {
				if (type.isPrimitive()) {
					throw new ClassCastException("null");
				}
				return null;
			} else if (type == int.class || type == Integer.class) {
				return Integer.valueOf(((Number) value).intValue());
			} else if (type == long.class || type == Long.class) {
				return Long.valueOf(((Number) value).longValue());
			} else if (type == boolean.class || type == Boolean.class) {
				return (Boolean) value;
			} else if (type == String.class) {
				return (String) value;
			} else if (type.isArray()) {
				JSONArray array = (JSONArray) value;
				Object result = Array.newInstance(type.getComponentType(), array.length());
				for (int i = 0; i < array.length(); i++) {
					Array.set(result, i, toJava(array.opt(i), type.getComponentType()));
				}
				return result;
			} else if (type.isAssignableFrom(java.util.HashMap.class)) {
				return ((JSONObject) value).toMap();
			}
		} catch (ClassCastException e) {
			// reported below
		}
		throw new RemoteServiceException("Invalid params: " + value + " is no " + type.getSimpleName(), INVALID_PARAMS);
	}
}
