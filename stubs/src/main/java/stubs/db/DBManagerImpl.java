// Stands in for the platform: the database service, each database one file in its folder.
package stubs.db;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.osgi.framework.BundleContext;

/**
 * A database keeps its values by path in the file &lt;folder&gt;/&lt;name&gt;.db, written on every
 * change, so the values survive a restart. A relative folder lies under the storage root (the
 * system property mbs.storage.root, else the current directory).
 */
public class DBManagerImpl implements DBManager {

	private final HashMap dbs = new HashMap();

	/** Registers the service and opens the device drivers' store (drivers/devicedrivers.db). */
	public static void start(BundleContext bc) {
		DBManagerImpl manager = new DBManagerImpl();
		bc.registerService(DBManager.class.getName(), manager, null);
		try {
			AbstractDeviceDriver.storage = manager.getCustomDB("devicedrivers", new File("drivers"));
		} catch (IOException e) {
			AbstractDeviceDriver.log.logError("db", 1, "Cannot open the device drivers' store", e);
		}
	}

	public synchronized DB getCustomDB(String name, File dir) throws IOException {
		if (!dir.isAbsolute()) {
			dir = new File(System.getProperty("mbs.storage.root", "."), dir.getPath());
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create the folder " + dir);
		}
		File file = new File(dir, name + ".db").getCanonicalFile();
		FileDB db = (FileDB) dbs.get(file);
		if (db == null) {
			db = new FileDB(file);
			dbs.put(file, db);
		}
		return db;
	}

	static class FileDB implements DB {

		private static final byte TEXT = 2, INTEGER = 4, BOOLEAN = 10;

		private final File file;
		/** path (List of names) -> {type (Byte), the value's bytes} */
		private final LinkedHashMap values = new LinkedHashMap();

		FileDB(File file) throws IOException {
			this.file = file;
			if (file.exists()) {
				try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
					for (int n = in.readInt(); n > 0; n--) {
						String[] path = new String[in.readInt()];
						for (int i = 0; i < path.length; i++) {
							path[i] = in.readUTF();
						}
						byte type = in.readByte();
						byte[] data = new byte[in.readInt()];
						in.readFully(data);
						values.put(Arrays.asList(path), new Object[] {Byte.valueOf(type), data});
					}
				}
			}
		}

		public synchronized Object getValue(String[] path) throws IOException {
			Object[] entry = (Object[]) values.get(Arrays.asList(path));
			if (entry == null) {
				return null;
			}
			byte[] data = (byte[]) entry[1];
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			switch (((Byte) entry[0]).byteValue()) {
			case TEXT:
				return in.readUTF();
			case INTEGER:
				return Integer.valueOf(in.readInt());
			case BOOLEAN:
				return Boolean.valueOf(in.readBoolean());
			default:
				return data.clone();
			}
		}

		public void getValue(String[] path, Externalizable value) throws IOException {
			getNode(path).getValue(value);
		}

		public synchronized void setValue(String[] path, Object value, byte type) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				if (type == TEXT) {
					out.writeUTF((String) value);
				} else if (type == INTEGER) {
					out.writeInt(((Number) value).intValue());
				} else if (type == BOOLEAN) {
					out.writeBoolean(((Boolean) value).booleanValue());
				} else {
					((Externalizable) value).writeObject(out);
				}
				out.flush();
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("Cannot store the value at " + Arrays.asList(path) + ": " + e, e);
			}
			values.put(Arrays.asList(path.clone()), new Object[] {Byte.valueOf(type), bytes.toByteArray()});
			save();
		}

		public synchronized void delete(String[] path) throws IOException {
			for (Iterator it = values.keySet().iterator(); it.hasNext();) {
				if (below((List) it.next(), path)) {
					it.remove();
				}
			}
			save();
		}

		public synchronized boolean isPresent(String[] path) {
			for (Iterator it = values.keySet().iterator(); it.hasNext();) {
				if (below((List) it.next(), path)) {
					return true;
				}
			}
			return false;
		}

		public synchronized DBNode getNode(String[] path) {
			final Object[] entry = (Object[]) values.get(Arrays.asList(path));
			return new DBNode() {
				public boolean isValid() {
					return entry != null;
				}

				public void getValue(Externalizable value) throws IOException {
					if (entry == null) {
						return;
					}
					try {
						value.readObject(new ByteArrayInputStream((byte[]) entry[1]));
					} catch (IOException e) {
						throw e;
					} catch (Exception e) {
						throw new IOException("Cannot read the value: " + e, e);
					}
				}
			};
		}

		/** Writes all values to a new file that then replaces the old one. */
		public synchronized void save() throws IOException {
			File tmp = new File(file.getPath() + ".tmp");
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
				out.writeInt(values.size());
				for (Iterator it = values.keySet().iterator(); it.hasNext();) {
					List path = (List) it.next();
					Object[] entry = (Object[]) values.get(path);
					out.writeInt(path.size());
					for (int i = 0; i < path.size(); i++) {
						out.writeUTF((String) path.get(i));
					}
					out.writeByte(((Byte) entry[0]).byteValue());
					out.writeInt(((byte[]) entry[1]).length);
					out.write((byte[]) entry[1]);
				}
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		private static boolean below(List key, String[] path) {
			return key.size() >= path.length && key.subList(0, path.length).equals(Arrays.asList(path));
		}
	}
}
