package com.branemex.xgw2000.impl.common.logging;

import com.zalnoren.util.io.PDataStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.osgi.framework.BundleContext;

//storage type: system, user, custom
public class TypifiedStorage implements Runnable {

	private int maxLogCount;

	public static final int VERSION = 1;

	/**
	 * Once more than this many bytes lie before the first live entry, the file is compacted.
	 */
	private static final int FREE_LIMIT = 10 * 1024;

	private static final int BUFFER_SIZE = 2 * 1024;

	/**
	 * The header is three ints: version at offset 0, count at 4 and the first-entry offset at 8.
	 * Live entries start at byte 12 in a fresh file.
	 */
	private static final int POS = 4 * 3;

	private static final String SYSTEM = "system.log";

	private static final String USER = "user.log";

	private static final String CUSTOMER = "custom.log";

	private BundleContext bc;

	private LogQueue logQueue;

	private int type = 0;

	private File file;

	protected String name;

	private RandomAccessFile raf;

	private BufferedInputStream bis;

	private BufferedOutputStream bos;

	private int count = 0;

	private int pos = POS;

	public TypifiedStorage(int type, LogQueue logQueue, BundleContext bc,
			int maxLogCount) {
		this.bc = bc;
		this.logQueue = logQueue;
		this.type = type;
		this.maxLogCount = maxLogCount;
	}

	/**
	 * Initialize the log storage.
	 * 
	 * @throws IOException
	 */
	private void init() throws IOException {
		if (file == null)
			initFile();
		raf = new RandomAccessFile(file, "rw");
		bis = new BufferedInputStream(this, raf);
		bos = new BufferedOutputStream(this, raf);
		if (file.exists() && file.length() > 0) {
			int version = PDataStream.readInt(bis);
			if (version != VERSION) {
				// Make a backup copy of the erroneous file and create a new
				// one.
				System.out.println("Typified log file " + name
						+ " is corrupted, wrong version read: " + version
						+ ". A new file will be engaged to store logs!");
				raf.close();
				String name = file.getName();
				// The file with the wrong version is kept under a timestamped name, and a fresh
				// file is started under the original name.
				file.renameTo(bc.getDataFile(name + "_"
						+ System.currentTimeMillis()));
				file = bc.getDataFile(name);
				init();
			} else {
				count = PDataStream.readInt(bis);
				pos = PDataStream.readInt(bis);

				// The file pointer is past the header after reading it through the buffer, so it
				// is moved to the first live entry.
				if (pos < raf.length())
					raf.seek(pos);
			}
		} else {
			PDataStream.writeInt(VERSION, bos);
			PDataStream.writeInt(count, bos); // log count
			PDataStream.writeInt(pos, bos); // byte position of first log
			
			bos.flush();
		}
	}

	/**
	 * Initialize the name of the file.
	 */
	private void initFile() {
		switch (type) {
		case 0: // system logs
			name = SYSTEM;
			break;
		case 1: // user logs
			name = USER;
			break;
		case 2: // custom logs
			name = CUSTOMER;
			break;
		}
		file = bc.getDataFile(name);
	}

	/**
	 * Configure the maximum log entries for storing.
	 * 
	 * @param storedLogCount
	 *            the total count of logs to store.
	 */
	public void configure(int storedLogCount) {
		this.maxLogCount = storedLogCount;
	}

	/**
	 * Store the logs in the storage.
	 * 
	 * @param logs
	 *            the logs to store
	 * @throws IOException
	 */
	public synchronized void store(LogEntryImpl logs[]) throws IOException {

		if (raf == null)
			init();

		int oldPos = pos;
		int oldCount = count;
		// Calculate the position from which the logs are written.
		calculatePos(logs.length);
		// Check free storage space.
		if (pos > FREE_LIMIT) {

			// Store not the old logs together with the new ones.
			if (!moveIntoNewFile()) {
				// When raf is null the file was already closed during the move, so it is reopened
				// from whatever file now holds the name.
				if (raf == null)
					init();
				else {
					pos = oldPos;
					count = oldCount;
				}
			}
			// TODO handle the case when the new file is corrupted
		} else {
			// Without compaction, the new first-entry offset is recorded before appending.
			raf.seek(8);
			raf.writeInt(pos);
		}

		// Header reads and read-ahead in bis leave the file pointer at an arbitrary spot, so seek
		// to the end before appending.
		raf.seek(raf.length());
		// Write new logs to file.
		int written = 0; // count of stored logs
		for (int i = logs.length - 1; i >= 0; i--) {
			// Null slots, and OSGi entries while osgievents is off, are skipped, and count grows
			// only by the entries actually written.
			if ((logs[i] != null) && (!logs[i].osgi || logQueue.osgievents)) {
				logs[i].writeBranemexObject(bos);
				written++;
			}
		}
		bos.flush();
		count += written;

		raf.seek(4);
		raf.writeInt(count); // write the new value of stored logs
	}

	public void run() {
		logQueue.run0();
	}

	/**
	 * Close the storage.
	 * 
	 * @throws IOException
	 */
	public synchronized void close() throws IOException {
		if (raf != null)
			raf.close();
	}

	/**
	 * Calculate the position from which the logs must be written.
	 * 
	 * @param newLogsCount
	 *            the count of new logs to store
	 * @throws IOException
	 */
	private void calculatePos(int newLogsCount) throws IOException {
		// For example, count 100, maxLogCount 100 and 5 new logs give deleteCount 5, so the 5
		// oldest entries are skipped.
		if (count + newLogsCount > maxLogCount) { // obtain the amount of
			// logs that must be
			// deleted to keep just
			// maxLogCount logs
			int deleteCount = count + newLogsCount - maxLogCount;
			// Never drop more than are stored. If the new batch alone exceeds maxLogCount, all of
			// it is still written, so count can exceed the limit.
			deleteCount = Math.min(deleteCount, count);
			// Loop to the end needed.
			bis.clear();

			raf.seek(pos);

			int i = 0;
			LogEntryImpl le = new LogEntryImpl();
			// A length of -1 means end of file, which stops the skip early.
			while (i < deleteCount && bis.length > -1) {
				i++;
				le.readBranemexObject(bis);
				count--;
			}

			// bis.read counts the bytes consumed since clear(), so pos skips exactly the dropped
			// entries. For example, if 5 dropped entries take 300 bytes, pos moves from 12 to 312.
			pos += bis.read;
		}
	}

	// pos > LIMIT
	private boolean moveIntoNewFile() throws IOException {

		File tmp = bc.getDataFile(name + "_tmp");
		if (tmp.exists())
			if (!tmp.delete())
				return false;

		FileOutputStream fos = new FileOutputStream(tmp);
		try {
			PDataStream.writeInt(VERSION, fos);
			PDataStream.writeInt(count, fos); // the count of logs in the file.
			PDataStream.writeInt(POS, fos); // the first byte of the first log in the file.
		
			raf.seek(pos);
			byte b[] = new byte[1024];
			int read;
			while((read = raf.read(b)) > -1)
				fos.write(b, 0, read);
		} finally {
			fos.close();
		}
		raf.close();
		// A null raf tells store() that the file must be reopened.
		raf = null;

		File old = bc.getDataFile(name + "_old");
		if(old.exists())
			old.delete();

		// The current file is kept as _old until the tmp file has taken its name.
		if (!file.renameTo(old))
			return false;
		file = bc.getDataFile(name);
		if(!tmp.renameTo(file))
			return false;
		
		old.delete();

		// init() rereads count and pos from the new header, which holds POS.
		pos = POS;

		init();
		
		return true;
	}

	/**
	 * Returns the amount log entries in the log storage.
	 * 
	 * @return logstorage count
	 * 
	 * @throws IOException
	 */
	public synchronized int getCount() throws IOException {
		if (raf == null)
			init();
		return count;
	}

	/**
	 * Puts the logs into the given array.
	 * 
	 * @param le
	 *            the array container for the logs. log order is from the most
	 *            recent to old;
	 * 
	 * @param off
	 *            the offset of filling
	 * @return the filled array
	 * @throws IOException
	 */
	public synchronized LogEntryImpl[] getLogs(LogEntryImpl le[], int off)
			throws IOException {
		if (raf == null)
			init();

		int i;
		if (le == null) {
			le = new LogEntryImpl[count];
			i = count - 1;
		} else
			i = le.length - 1;
		bis.clear();
		raf.seek(pos);
		// Entries are read oldest first into the highest index, filling downward to off.
		while (i >= off) {
			le[i] = new LogEntryImpl();
			le[i--].readBranemexObject(bis);
		}
		return le;
	}

	/**
	 * Returns a stream over the stored log entries.
	 * 
	 * @return the stream, or null if the file does not exist
	 */
	public synchronized InputStream getAllLogEntriesStream() throws IOException {
		if (raf == null)
			init();

		if (file.exists()) {
			InputStream is = new FileInputStream(file);
			// Skips the header and the dropped entries, so the stream starts at the first live
			// entry.
			if (is.skip(pos) != pos)
				throw new IOException("Could not skip upto valid bytes!");
			return is;
		} else
			return null;
	}

	/**
	 * Implements a buffered channel for reading from file. The buffered part of
	 * the stream is a byte array with length {@link TypifiedStorage#BUFFER_SIZE}.
	 * The stream synchronizes the read process with the file. Once read, if the
	 * file changes, the stream fails to read correct data. The BufferedStream
	 * should be cleared when needed.
	 * 
	 */
	static class BufferedInputStream extends InputStream {
		RandomAccessFile raf;

		byte[] buffer;

		int offset;

		/**
		 * A value of -1 marks end of file.
		 */
		int length;

		int read;

		BufferedInputStream(TypifiedStorage parent, RandomAccessFile raf) {

			offset = 0; // signs the offset from which data is read from the
			// internal buffer.
			length = 0;
			read = 0;
			this.raf = raf;
		}

		public int read() throws IOException {

			if (length == 0)
				fillBuffer();

			if (length == -1)
				return -1;
			else {
				length--;
				read++;
				return 0xFF & buffer[offset++];
			}
		}

		public int read(byte[] bytes, int off, int len) throws IOException {

			if (length == 0)
				fillBuffer();

			if (length == -1)
				return -1;
			else {
				int bytesToCopy = length < len ? length : len;
				System.arraycopy(buffer, offset, bytes, off, bytesToCopy);
				length -= bytesToCopy;
				offset += bytesToCopy;
				read += bytesToCopy;
				return bytesToCopy;
			}
		}

		public int read(byte[] b) throws IOException {

			return read(b, 0, b.length);
		}

		public void clear() {
			read = 0;
			offset = 0;
			length = 0;
		}

		/**
		 * Internally used to fill the inner buffer with data before reading
		 * from it.
		 * 
		 * @throws IOException
		 */
		private void fillBuffer() throws IOException {
			if (buffer == null) {
				buffer = new byte[BUFFER_SIZE];
			}
			// The buffer refills from the file pointer, which therefore runs up to BUFFER_SIZE
			// bytes ahead of what callers consumed. Call clear() and seek before reading from a
			// new position.
			long pointer = raf.getFilePointer();
			long fileLength = raf.length();
			if (pointer == fileLength) {
				length = -1;
			} else {
				int toRead = (int) (fileLength - pointer > buffer.length ? buffer.length
						: fileLength - pointer);
				raf.readFully(buffer, 0, toRead);
				offset = 0;
				length = toRead;
			}
		}
	}

	/**
	 * Implements a buffered channel for writing at the current file pointer of
	 * the file. The buffered part of the stream is a byte array with length
	 * {@link TypifiedStorage#BUFFER_SIZE}. The stream does not ensure that no
	 * one is writing at the same time in the file.
	 */
	static class BufferedOutputStream extends OutputStream {
		RandomAccessFile raf;

		byte buffer[];

		int len;

		public BufferedOutputStream(TypifiedStorage parent, RandomAccessFile raf) {
			len = 0;
			this.raf = raf;
			buffer = new byte[BUFFER_SIZE];
		}

		public void write(int b) throws IOException {

			buffer[len++] = (byte) b;
			if (len == buffer.length) {
				flush();
			}
		}

		public void write(byte[] bytes, int offset, int length)
				throws IOException {
			int free = buffer.length - len;
			int bytesToCopy = free < length ? free : length;
			System.arraycopy(bytes, offset, buffer, len, bytesToCopy);
			len += bytesToCopy;
			// Every chunk is flushed at once, and the remainder of a larger array is written
			// recursively.
			flush();
			if (bytesToCopy < length) {
				write(bytes, offset + bytesToCopy, length - bytesToCopy);
			}
		}

		public void flush() throws IOException {
			if (len == 0)
				return;
			raf.write(buffer, 0, len);
			len = 0;
		}

	}

}
