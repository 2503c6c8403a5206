// Stands in for the platform: the connection to the backend server, which is not rebuilt. The
// messages the gateway sends are recorded (no server answers them), and a backend message typed
// on the console ("backend" commands) is handed to the MessageHandler services of its type. Its
// remote management hands a release file to the gateway's RemoteUpdateService (034, by name: the
// stand-in is built before it).
package stubs.backend;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class Backend implements Connection, PluggableCommands {

	private final BundleContext bc;
	/** The types of the messages sent, in order. */
	private final ArrayList sent = new ArrayList();
	private ServiceRegistration connection, commands;

	private Backend(BundleContext bc) {
		this.bc = bc;
	}

	private static Backend backend;

	public static void start(BundleContext bc) {
		backend = new Backend(bc);
		backend.connection = bc.registerService(Connection.class.getName(), backend, null);
		Hashtable props = new Hashtable();
		props.put("group", "backend");
		backend.commands = bc.registerService(PluggableCommands.class.getName(), backend, props);
	}

	public static void stop() {
		backend.commands.unregister();
		backend.connection.unregister();
		backend = null;
	}

	public boolean isClosed() {
		return false;
	}

	public Message createMessage(String type, boolean reply) {
		return new Sent(type);
	}

	/** A message the gateway writes and sends. */
	class Sent implements Message {
		private final String type;
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Sent(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		public DataInputStream getInput() {
			return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		}

		public DataOutputStream getOutput() {
			return new DataOutputStream(bytes);
		}

		/** No backend server answers: the message is recorded, and there is no reply. */
		public Message send() {
			synchronized (sent) {
				sent.add(type);
			}
			return null;
		}
	}

	/** Hands a message from the backend to every MessageHandler registered for its type. */
	void receive(Sent message) throws Exception {
		ServiceReference[] refs = bc.getServiceReferences(MessageHandler.class.getName(), null);
		for (int i = 0; refs != null && i < refs.length; i++) {
			Object types = refs[i].getProperty("mprm.message.type");
			if (types instanceof String[] && Arrays.asList((String[]) types).contains(message.getType())) {
				MessageHandler handler = (MessageHandler) bc.getService(refs[i]);
				try {
					handler.processMessage(this, message, null);
				} finally {
					bc.ungetService(refs[i]);
				}
			}
		}
	}

	public String getGroupName() {
		return "backend";
	}

	public String getGroupHelpMessage() {
		return "Messages of the backend server (stand-in)";
	}

	public CommandInfo[] getCommandsInfo() {
		return new CommandInfo[] {
			new CommandInfo(new String[] {"accountCreated", "accountModified"}, "hands this account message to the gateway",
					new String[] {"<user>", "<password>", "[<key>=<value> ...]"}),
			new CommandInfo(new String[] {"accountDeleted"}, "hands this account message to the gateway", new String[] {"<user>"}),
			new CommandInfo(new String[] {"sent"}, "lists the types of the messages the gateway sent", null),
			new CommandInfo(new String[] {"uploadNewRelease"}, "hands the release file to the gateway's remote update and prints its answer",
					new String[] {"<file>"})};
	}

	public void executeCommand(String command, String[] params, PrintStream out) {
		try {
			if ("sent".equals(command)) {
				synchronized (sent) {
					for (int i = 0; i < sent.size(); i++) {
						out.println(sent.get(i));
					}
				}
				return;
			}
			if ("uploadNewRelease".equals(command) && params.length == 1) {
				out.println(uploadNewRelease(params[0]));
				return;
			}
			boolean account = "accountCreated".equals(command) || "accountModified".equals(command);
			if (!(account && params.length >= 2 || "accountDeleted".equals(command) && params.length == 1)) {
				out.println("Usage: see help");
				return;
			}
			Sent message = new Sent(command);
			DataOutputStream payload = message.getOutput();
			PDataStream.writeString(params[0], payload);
			if (account) {
				// the user's properties, then the credentials, each as key/value pairs
				String[] properties = new String[2 * (params.length - 2)];
				for (int i = 2; i < params.length; i++) {
					int eq = params[i].indexOf('=');
					properties[2 * (i - 2)] = params[i].substring(0, eq);
					properties[2 * (i - 2) + 1] = params[i].substring(eq + 1);
				}
				writeStrings(properties, payload);
				writeStrings(new String[] {"userPassword", params[1]}, payload);
			}
			receive(message);
			out.println(command + " handed to the gateway");
		} catch (Exception e) {
			out.println("Failed: " + e);
		}
	}

	/** RemoteUpdateService.uploadNewRelease of the release file; the answer as "code message version". */
	private String uploadNewRelease(String file) throws Exception {
		ServiceReference ref = bc.getServiceReference("com.branemex.xgw2000.services.gateway.update.RemoteUpdateService");
		Object update = bc.getService(ref);
		InputStream in = new FileInputStream(file);
		try {
			Object result = update.getClass().getMethod("uploadNewRelease", InputStream.class).invoke(update, in);
			Class type = result.getClass();
			return type.getMethod("getUploadResultCode").invoke(result) + " " + type.getMethod("getUploadResultMessage").invoke(result)
					+ " " + type.getMethod("getImageVersion").invoke(result);
		} finally {
			in.close();
			bc.ungetService(ref);
		}
	}

	private static void writeStrings(String[] strings, DataOutputStream out) throws IOException {
		out.writeInt(strings.length);
		for (int i = 0; i < strings.length; i++) {
			PDataStream.writeString(strings[i], out);
		}
	}
}
