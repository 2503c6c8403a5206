package com.branemex.xgw2000.impl.common.logging;

import com.branemex.xgw2000.services.common.logging.BranemexLogEntry;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.text.DateFormat;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * The log entry stored in the log.
 */
public class LogEntryImpl implements BranemexLogEntry, Externalizable
{
	/** The bundle that created this log entry */
	private Bundle bundle;
	/**
	 * Set only by readBranemexObject; getBundle resolves the bundle from this id for entries read
	 * from a stream.
	 */
	private long bundleId;
	private String location;
	/** The throwable */
	private ThrowableWrapper ex = null;
	/** The log level */
	private int level;
	/** The log message */
	private String message;
	/** The service the log entry is about */
	private ServiceReference sr;
	/** When this entry was created */
	private long time;

	boolean osgi = false;
	/**
	 * Branemex Log Specific elements
	 */
	public static final int BRANEMEX_VERSION = 1000000;

	/**
	 * eventID given to entries built without one.
	 */
	private static final int EVENT_ID = -1;


	/** The event's type */
	private int type;
	/** Identity of entity which created log entry */
	private String sourceID;
	/** Id of the log entry */
	private int eventID;
	/** Values of extra properties */
	private String[] resValues;
	private String bundleVersion;
	/** Names of extra properties */
	private String[] resTypes;

	private static String date;
	private static long lastTime;

	/**
	 * Creates a new <code>LogEntryImpl</code> object from the specified parameters.
	 * @param bundle the bundle that created this log entry
	 * @param ex the exception
	 * @param level the log level
	 * @param message the log message
	 * @param sr the service
	 * @param time when this entry was created
	 */
	public LogEntryImpl(Bundle bundle, Throwable ex, int level, String message,
			ServiceReference sr, long time)
	{
		this(bundle, ex, level, message, sr, time, null, null);
	}

	public LogEntryImpl(Bundle bundle, Throwable ex, int level, String message,
			ServiceReference sr, long time, String bVersion, String[] resTypes)
	{
		// Entries built this way get type 0, no sourceID and EVENT_ID.
		this(bundle, ex, level, message, sr, time, 0,
							null, EVENT_ID, null, bVersion, resTypes);
	}

	public LogEntryImpl(Bundle bundle, Throwable ex, int level, String message, long time, int type,
		String sourceID, int eventID, String[] resValues, String bundleVersion, String[] resTypes)
	{
		this(bundle, ex, level, message, null, time, type,
								sourceID, eventID, resValues, bundleVersion, resTypes);
	}

	public LogEntryImpl(Bundle bundle, Throwable ex, int level, String message, ServiceReference sr, long time, int type, String sourceID, int eventID, String[]resValues, String bundleVersion, String[] resTypes)
	{
		this.bundle = bundle;
		if (ex != null) {
			this.ex = new ThrowableWrapper(ex);
		}

		this.level = level;
		this.message = message;
		this.sr = sr;
		this.time = time;

		this.type = type;
		this.sourceID = sourceID;
		this.eventID = eventID;
		this.resValues = resValues;
		this.bundleVersion = bundleVersion;
		this.resTypes = resTypes;

		// bundle must be non-null when no version is passed: the version and resource types then
		// come from its Bundle-Version and Resource-Type headers. A value such as "a,b" becomes
		// {"a", "b"}; tokens are not trimmed. Without a Resource-Type header the resTypes argument
		// is kept.
		if (bundleVersion == null) {
			Dictionary headers = bundle.getHeaders();
			this.bundleVersion = (String)headers.get("Bundle-Version");
			String resType = (String)headers.get("Resource-Type");
			if (resType != null) {
				StringTokenizer tokenizer = new StringTokenizer(resType, ",");
				int count = tokenizer.countTokens();
					this.resTypes = new String[count];
					int i=0;
					while (tokenizer.hasMoreTokens()) {
						this.resTypes[i++] = tokenizer.nextToken();
					}
			}
		}
	}

	/**
	 * Creates an empty log entry, to be filled by <code>readBranemexObject</code>.
	 * The bundle is resolved lazily from its id in <code>getBundle</code>.
	 * @see #getBundle
	 */
	public LogEntryImpl() {
	}

	/**
	 * Returns the bundle that created this log entry.
	 * @return The bundle that created this log entry.
	 *         May be <code>null</code> if the bundle cannot be determined.
	 */
	public Bundle getBundle() {

		// lazy initialize the bundle
		if (bundle == null) {
			// Bundle id 0 is the OSGi system bundle, matching what writeBranemexObject writes for an
			// entry without a bundle.
			bundle = LogQueue.bc.getBundle(bundleId);
		}

		return bundle;
	}

	/**
	 * Returns the exception associated with this log entry.
	 * @return The exception associated with this log entry,
	 *         or <code>null</code> if no exception is associated with this
	 *         log entry.
	 */
	public Throwable getException() {
		return ex;
	}

	/**
	 * Returns the severity level of this log entry.
	 * @return The severity level of this log entry.
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * Returns the message of this log entry.
	 * @return The message of this log entry. This may be <code>null</code>.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the <code>ServiceReference</code> of the service that this log
	 * entry was associated with.
	 * @return The <code>ServiceReference</code> of the service that this log
	 *         entry was associated with. May be <code>null</code> if there
	 *         is no service associated with this log entry.
	 */
    public ServiceReference getServiceReference() {
		return sr;
	}

	/**
	 * Returns the time when this log entry was created.
	 * @return The time when this log entry was created.
	 */
	public long getTime() {
		return time;
	}

	public String getTimeString() {
		// date and lastTime are shared by all entries, so a time within 1000 of the last formatted
		// one gets that cached string. After formatting 5000, an entry at 5800 returns the text
		// for 5000, while 6001 is formatted anew.
		if ((Math.abs(lastTime - time) > 1000) || (date == null)) {
			date = com.zalnoren.util.text.DateFormat.format(time);
			lastTime = time;
		}
		return date;
	}

	public int getEventID() {
		return eventID;
	}

	public String[] getResValues() {
		return resValues;
	}

	public String[] getResTypes() {
		return resTypes;
	}

	public String getSourceID() {
		return sourceID;
	}

	public String getBundleVersion() {
		return bundleVersion;
	}

	public int getType() {
		return type;
	}

	/**
	 * Field order must match readBranemexObject exactly: time, level, message, location, bundle id,
	 * exception flag with message and trace, type, sourceID, eventID, resValues, bundleVersion,
	 * resTypes.
	 */
	public void writeBranemexObject(OutputStream os) throws IOException {
		PDataStream.writeLong(time, os);
		PDataStream.writeInt(level, os);
		PDataStream.writeString(message, os);
		String loc = null;
		long id = 0;
		if (bundle != null) {
			loc = bundle.getLocation();
			id = bundle.getBundleId();
		} else {
			// An entry without a bundle is written with id 0.
			loc = "System Bundle";
		}
		PDataStream.writeUTF(loc, os);
		PDataStream.writeLong(id, os);
		if (ex != null) {
			PDataStream.writeBoolean(true, os);
			PDataStream.writeString(ex.getMessage(), os);
			// A null or empty trace is written as length 0 and read back as null bytes.
			if (ex.stackTrace != null && ex.stackTrace.length > 0) {
				PDataStream.writeInt(ex.stackTrace.length, os);
				os.write(ex.stackTrace);
			}
			else {
				PDataStream.writeInt(0, os);
			}
		}
		else {
			PDataStream.writeBoolean(false, os);
		}
		PDataStream.writeInt(type, os);
		PDataStream.writeString(sourceID, os);

		PDataStream.writeInt(eventID, os);
		writeArray(resValues, os);
		PDataStream.writeString(bundleVersion, os);
		writeArray(resTypes, os);
	}

	/**
	 * The bundle itself is not restored, only its id and location; getBundle looks it up later.
	 */
	public void readBranemexObject(InputStream is) throws IOException {
		time = PDataStream.readLong(is);
		level = PDataStream.readInt(is);
		this.message = PDataStream.readString(is);
		location = PDataStream.readUTF(is);
		bundleId = PDataStream.readLong(is);
		boolean hasException = PDataStream.readBoolean(is);
		if (hasException) {
			String message = PDataStream.readString(is);
			int stTraceLength = PDataStream.readInt(is);
			byte[] bytes = null;
			if (stTraceLength > 0) {
				bytes = new byte[stTraceLength];
				// InputStream.read may return fewer bytes than asked, so reading repeats until the
				// whole trace is in.
				for (int read = 0; read < stTraceLength; ) {
					int n = is.read(bytes, read, stTraceLength - read);
					if (n < 0) {
						throw new EOFException();
					}
					read += n;
				}
			}
			ex = new ThrowableWrapper(bytes, message);
		}
		type = PDataStream.readInt(is);
		sourceID = PDataStream.readString(is);
		eventID = PDataStream.readInt(is);
		resValues = readArray(is);
		bundleVersion = PDataStream.readString(is);
		resTypes = readArray(is);
	}

	/**
	 * null is written as length -1 so readArray can tell it from an empty array.
	 */
	private static void writeArray(String[] arr, OutputStream os) throws IOException {
		if (arr == null) {
			PDataStream.writeInt(-1, os);
		}
		else {
			PDataStream.writeInt(arr.length, os);
			for (int i=0; i<arr.length; i++) {
				PDataStream.writeString(arr[i], os);
			}
		}
	}

	private static String[] readArray(InputStream is) throws IOException {
		int len = PDataStream.readInt(is);
		if (len == -1) {
			return null;
		}
		String[] strings = new String[len];
		for (int i=0; i<len; i++) {
			strings[i] = PDataStream.readString(is);
		}
		return strings;
	}

	/**
	 * This layout differs from writeBranemexObject: it starts with BRANEMEX_VERSION, writes level before
	 * time, and has no exception flag or exception message, so readBranemexObject cannot read it.
	 */
	public void writeObject(OutputStream os) throws Exception {
		//first value is the version
		PDataStream.writeInt (BRANEMEX_VERSION, os);
		PDataStream.writeInt(level, os);
		PDataStream.writeString(message, os);
		PDataStream.writeLong(time, os);
		String loc = null;
		long id = 0;
		if (bundle != null) {
			loc = bundle.getLocation();
			id = bundle.getBundleId();
		} else {
			loc = "System Bundle";
		}
		PDataStream.writeUTF(loc, os);
		PDataStream.writeLong(id, os);

        if (ex != null && ex.stackTrace != null) {
			PDataStream.writeInt(ex.stackTrace.length, os);
			os.write (ex.stackTrace);
		}
		else {
                   PDataStream.writeInt(0, os);
		}

                PDataStream.writeInt(type, os);
		PDataStream.writeString(sourceID, os);

		PDataStream.writeInt (eventID, os);
		writeArray(resValues, os);
		PDataStream.writeString(bundleVersion, os);
		writeArray(resTypes, os);

        }

	public void readObject(InputStream is) throws Exception {
	}
}
