/*
 * Serves multipart firmware uploads under the /upload alias. A request to /file streams every file
 * part into mbs.zip in the upload directory, checks that the archive has the expected release
 * folder layout, and deletes the archive if it does not. The reply is a JSON object holding
 * isUpdated, the upload result, and checkStatus, which compares the etc/version entry of the
 * stored archive with the gateway's running release version. The upload directory comes from the
 * system property branemex.upload.dir or else is /tmp, and it is created when absent.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.util.ref.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class UploadServletImpl extends HttpServlet {
	public final static String ALIAS = "/upload";
	private final static String UPLOAD_FILE = "/file";
	private static Log log;

	private ServletFileUpload multipartParser;
	private byte[] buff;

	private static String uploadDirName = "/tmp";
	private BundleContext context;

	public UploadServletImpl(BundleContext context, Log log) {
		this.context = context;

		multipartParser = new ServletFileUpload();
		this.log = log;

		// One 10 KB copy buffer serves all uploads; uploadFile is synchronized, so two requests
		// never write into it at the same time.
		buff = new byte[10*1024];
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		if (log.getDebug()) {
			log.debug("Receive request: " + req.getRequestURI(), null);
		}

		// A trailing slash is dropped first, so /file/ is handled like /file.
		if (path != null && path.charAt(path.length()-1) == '/') {
			path = path.substring(0, path.length()-1);
		}
		if (path == null) {
			return;
		}
		
		// Path info starts with '/', so indexOf gives 0 and the whole path becomes the action.
		// Only /file, in any letter case, triggers an upload: for example /file/x gives index 0
		// and action /file/x, which does not match.
		int pthIndex = path.indexOf('/');
		String action = (pthIndex > 0) ? path.substring(0, pthIndex) : path;

		if (action.equalsIgnoreCase(UPLOAD_FILE)) {
			boolean uploaded = uploadFile(req);
			try {
				JSONObject json = new JSONObject();
				json.put("isUpdated", uploaded);
				// checkStatus is computed from whatever mbs.zip is on disk after uploadFile.
				// uploadFile deletes a rejected file, so a failed upload normally reports
				// OLDER_VERSION.
				json.put("checkStatus", generateCheckStatus());
				
				PrintWriter w = null;
				w = resp.getWriter();
				
				json.write(w);
				w.flush();
				w.close();
			} catch (Exception e) {
				Activator.log.error("[Upload] Failed to write reply: " + e, e);
			} finally {
				// flushBuffer runs even when building or writing the JSON failed, so the response
				// is committed in either case.
				resp.flushBuffer();
			}
		}
	}
	
	/**
	 * generateCheckStatus returns only OLDER_VERSION, EQUAL_VERSION or NEWER_VERSION;
	 * INCORRECT_RELEASE is never produced there.
	 */
	final static int INCORRECT_RELEASE = 0;
	final static int OLDER_VERSION     = 1;
	final static int EQUAL_VERSION     = 2;
	final static int NEWER_VERSION     = 4;  
	protected static int generateCheckStatus() {
		File upFile = new File(getUploadDir(), "mbs.zip");
		ZipFile zipFile = null;
		try	{
			zipFile = new ZipFile(upFile);
			ZipEntry entry = zipFile.getEntry("etc/version");
			if (entry != null) {
				Version currentVersion = Version.parseVersion(GWUtils.getReleaseVersion());
				
				byte[] data = new byte[64];
		    	InputStream is = zipFile.getInputStream(entry);
		    	// A single read of at most 64 bytes is taken as the whole version text. An empty
		    	// entry gives size -1, and new String then throws, which lands in the catch and
		    	// yields OLDER_VERSION.
		    	int size = is.read(data);
		    	is.close();
		    	zipFile.close();
		    	
		    	Version releaseVersion = Version.parseVersion(new String(data, 0, size));
		    	System.out.println("Must comprate " + currentVersion + " with " + releaseVersion);
		    	// size is reused to hold the comparison result. If the current version is below
		    	// the release version, for example 4.1.0 against 4.2.0, the result is negative and
		    	// gives NEWER_VERSION; equal versions give EQUAL_VERSION; anything else gives
		    	// OLDER_VERSION.
		    	size = currentVersion.compareTo(releaseVersion);
		    	
		    	return size == 0 ? EQUAL_VERSION : (size < 0) ?  NEWER_VERSION : OLDER_VERSION;
			}
		} catch (Throwable t) {
			Activator.log.error("[RemoteUpdate] Invalid ZipFile: " + t, t);
			t.printStackTrace();
		} finally {
			// On the success path the archive is already closed; closing a ZipFile again has no
			// effect.
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when the etc/version entry is missing or any step failed, so such an archive
		// counts as older.
		return OLDER_VERSION;
	}

	/**
	 * Stores the uploaded file as mbs.zip in the upload directory and checks that it is a valid release.
	 * @param req the multipart request carrying the file
	 * @return true if the file is uploaded successfully and is a valid release, otherwise false
	 */
	private synchronized boolean uploadFile(HttpServletRequest req) {
		boolean success = false;

		// A request that is not multipart skips everything and returns false.
		if (ServletFileUpload.isMultipartContent(req))	{
			BufferedInputStream bin = null;
			BufferedOutputStream bout = null;

			// Every file part is written to this same name, so when there are several file parts
			// only the last one remains.
			String fileName = "mbs.zip";

			try {
				FileItemIterator iter = multipartParser.getItemIterator(req);
				while (iter.hasNext()) {
					FileItemStream item = iter.next();
					if (!item.isFormField())	{
						File upFile = new File(getUploadDir(), fileName);

						InputStream in = item.openStream();
						// Opening the FileOutputStream truncates any earlier mbs.zip.
						OutputStream out = new FileOutputStream(upFile);
						bin = new BufferedInputStream(in);
						bout = new BufferedOutputStream(out);

						int size = 0;
						int len;
						while ((len = bin.read(buff)) != -1) {
							bout.write(buff, 0, len);
							size += len;
						}

						bout.flush();
						bout.close();
						bout = null;

						out.close();
						out = null;

						bin.close();
						bin = null;

						in.close();
						in = null;
						
						System.gc();
						System.gc();
						
						System.out.println("[uploadFile] close: " + size);
					}
				}

				// At this point success only means the parts were read without an exception, even
				// if no file part was present; the existence and layout checks below decide the
				// final result.
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (bin != null) {
						if (bin != null) {
							bin.close();
							bin = null;
						}
					}
				} catch (IOException e) {
					 
					 e.printStackTrace();
				}
				
				if (bout != null) {
					try {
						if (bout != null) {
							bout.flush();
							bout.close();
							bout = null;
						}
						System.gc();
					} catch (IOException e) {
						 
						 e.printStackTrace();
					}
				}
			}

			// getUploadDirName reads the same property as getUploadDir but does not create the
			// directory, so this path names the file just written.
			File uploadFile = new File(getUploadDirName()+"/"+fileName);
			if (!success || !uploadFile.exists()) {
				success = false;
			} else {
				success = checkRelease(getUploadDirName()+"/"+fileName);
			}
			
			// A file that fails the check is removed, so the next generateCheckStatus cannot read
			// it.
			if (!success && uploadFile.exists()) {
				uploadFile.delete();
			}
		}

		return success;
	}

	private String getUploadDirName() {
		Object value = System.getProperty("branemex.upload.dir");
		return (value != null) ? value.toString() : uploadDirName;
	}

	protected static File getUploadDir() {
		Object value = System.getProperty("branemex.upload.dir");
		if (value != null) {
			String dirName = (String)value;
			File dir = new File(dirName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			return dir;
		} else {
			File dir = new File(uploadDirName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			return dir;
		}
	}

	/**
	 * Accepts only a zip that has the directory entries etc/, etc/init.d/, static/,
	 * static/server/, static/server/bundles/ and static/server/lib/. A missing entry makes
	 * getEntry return null; the resulting NullPointerException is caught as a Throwable, so that
	 * case also returns false.
	 */
	protected static boolean checkRelease(String location) {
		File releaseFile = new File(location);
		if (!releaseFile.exists()) {
			return false;
		}

		ZipFile releaseZip = null;
		try {
			releaseZip = new ZipFile(releaseFile);

			ZipEntry tmpEntry = releaseZip.getEntry("etc/");
			if (!tmpEntry.isDirectory()) {
				return false;
			}

			tmpEntry = releaseZip.getEntry("etc/init.d/");
			if (!tmpEntry.isDirectory()) {
				return false;
			}

			tmpEntry = releaseZip.getEntry("static/");
			if (!tmpEntry.isDirectory()) {
				return false;
			}

			tmpEntry = releaseZip.getEntry("static/server/");
			if (!tmpEntry.isDirectory()) {
				return false;
			}

			tmpEntry = releaseZip.getEntry("static/server/bundles/");
			if (!tmpEntry.isDirectory()) {
				return false;
			}

			tmpEntry = releaseZip.getEntry("static/server/lib/");
			if (!tmpEntry.isDirectory()) {
				return false;
			}
		} catch (Throwable t) {
			return false;
		} finally {
			if (releaseZip != null) {
				 
				 try {
					releaseZip.close();
				} catch (IOException e) {
					 
					 e.printStackTrace();
				}
			}
		}

		return true;
	}
}
