/*
 * Receives an uploaded release archive, stores it under a fixed name in the upload directory,
 * checks its directory layout, category and version, and reports the outcome as a
 * RemoteUpdateResult. uploadNewRelease drives the whole path: it copies the stream, calls
 * checkRelease and then checkVersions, which fills the shared category and newVersion fields that
 * are read back afterwards. The status field doubles as a busy flag. A newer release keeps it set
 * until the timer callback clears it and runs the update script, while any other outcome clears it
 * and deletes the archive. start registers the instance under the RemoteUpdateService interface
 * and stop withdraws it.
 */
package com.branemex.xgw2000.impl.gateway.update;

import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.branemex.xgw2000.services.gateway.update.RemoteUpdateResult;
import com.branemex.xgw2000.services.gateway.update.RemoteUpdateService;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;

/**
 * This impl. of the RemoteUpdateService upon upload
 * does the following:
 * <OL>
 * <LI> sets busy flag;
 * <LI> saves uploaded archive to the upload dir;
 * <LI> checks correctness of the archive structure;
 * <LI> extracts the release category and new (remote) capability version,
 *      compares the version with the current platform capability version;
 * <LI> if the version is newer, it stays busy and schedules
 *      the update script to run in 10 seconds;
 * <LI> otherwise it clears the busy flag for the next upload
 *      and deletes the uploaded archive.
 * </OL>
 * The upload directory is set by this system property:
 * <PRE>
 *    branemex.upload.dir=/directory
 * </PRE>
 *
 */
public class RemoteUpdateServiceImpl
  implements BundleActivator,  RemoteUpdateService, TimerListener
{
  /**
   * Outcome codes of checkVersions; uploadNewRelease only compares against them, so their values
   * matter only in being distinct.
   */
  static final int OLDER_VERSION = 1;
  static final int EQUAL_VERSION = 2;
  static final int NEWER_VERSION = 4;
  private BundleContext bc;
  /**
   * Zero means idle and -3 means an upload or a pending update. Other values are result codes that
   * live only until they are copied into the returned result. Volatile because it is also written
   * outside the synchronized block, for example by timer().
   */
  private volatile int status = 0;
  /**
   * Set by checkVersions from the etc/category entry. It stays null when that entry is absent,
   * which then fails the category check.
   */
  private String category= null;
  private String newVersion = "";
  /**
   * Read once per instance and falls back to /tmp when the property is unset.
   */
  private String uploadDirName = System.getProperty("branemex.upload.dir", "/tmp");
  private String fileName = "mbs.zip"; // upload file name

  public String getCurrentVersion() {
    // The property overrides the release version from GWUtils. The string must parse as an OSGi
    // Version, or checkVersions treats the upload as older.
    return System.getProperty("prm.platform.capability.version", GWUtils.getReleaseVersion());
  }

  public String getRemoteUpdateCategory() {
    return System.getProperty("prm.platform.capability.device.category", "xgw2000");
  }

  public RemoteUpdateResult uploadNewRelease(InputStream is) 
       throws Exception 
  {
    // The test and the setting of the busy flag share the lock, so two concurrent uploads cannot
    // both get past it. The work after that runs unlocked because status now turns others away.
    synchronized(this){
      if(status != 0){
          return new RemoteUpdateResult(-3,
              "Service is busy. Uploading new release", getCurrentVersion());
      }

      status = -3;
    }
    File uploadFile = new File( getUploadDir(), fileName);
    boolean timerAdded = false;
    category = null;

    int n, comp;
    boolean isCorrect;
    String message;
    BufferedInputStream bin = null;
    BufferedOutputStream bout = null;
    try{ 
      byte[] data = new byte[10240];
      bin = new BufferedInputStream(is, 10*1024);
      bout = new BufferedOutputStream(new FileOutputStream(uploadFile), 10*1024);
      n = bin.read(data);
      // Copies until read returns -1 at end of stream. An empty upload leaves an empty file, which
      // ZipFile cannot open, so checkRelease rejects it.
      while(n > 0){
        bout.write(data, 0, n);
        n = bin.read(data);
     }
     bin.close(); bin = null;
     bout.flush();
     bout.close(); bout = null;
 
     uploadFile = new File(getUploadDir(), fileName);
     isCorrect = checkRelease(uploadFile); // So far checks names only
     if(!isCorrect){
        status = -1;
        message = "Incorrect release archive";
     }
     else{
        // Must run before the category test, because checkVersions is what sets category.
        comp = checkVersions(uploadFile);
        // The match is exact, so the etc/category content must equal the configured value, such as
        // xgw2000, with no extra characters.
        if(!getRemoteUpdateCategory().equals(category)){
          status = -2;
          message = "Incorrect release category: " + category;
        }
        else if(comp == RemoteUpdateServiceImpl.NEWER_VERSION){
          // Calls timer() 10000 ms later. The success result is returned before the script runs.
          TimerRef.notifyAfter(this, 10000, 0);
          timerAdded = true;
          status = 1;
          message = "OK";
        }
        else if(comp == RemoteUpdateServiceImpl.EQUAL_VERSION){
          status = 2;
          message = "OK";
        }
        else{
          status = -4;
          message = "Cannot install older version.";
        }
      }
     }catch(Throwable th){
       // Any I/O or parsing failure is reported with the throwable's message, and the archive is
       // then deleted below.
       status = -1;
       message = th.getMessage();
     }
     finally{
       if(bin != null)try{ bin.close(); }catch(Throwable th){}
       if(bout != null)try{ bout.flush(); bout.close(); }catch(Throwable th){}
     }
 
     // After a scheduled update, status is put back to -3 so that later uploads are refused until
     // timer() resets it. The archive is not deleted.
     if(timerAdded){
       int tmpStatus = status;
       status = -3;
       return new RemoteUpdateResult(tmpStatus, message, newVersion);
     }
     int tmpStatus = status;
     status = 0;
     deleteUploadedRelease();
     return new RemoteUpdateResult(tmpStatus, message, newVersion);
 }

  private File getUploadDir(){
    File f = new File(uploadDirName);
    if(!f.exists())f.mkdirs();
    return f;
  }

  /**
   * Each listed path must exist as a directory entry. A missing entry makes getEntry return null,
   * the resulting exception lands in the catch, and the archive is rejected.
   */
  private static boolean checkRelease(File releaseFile){
     if(!releaseFile.exists())return false;
     ZipFile releaseZip = null;
     try{
       releaseZip = new ZipFile(releaseFile);
       ZipEntry tmpEntry = releaseZip.getEntry("etc/");
       if(!tmpEntry.isDirectory())return false;
       tmpEntry = releaseZip.getEntry("etc/init.d/");
       if(!tmpEntry.isDirectory())return false;
       tmpEntry = releaseZip.getEntry("static/");
       if(!tmpEntry.isDirectory())return false;
       tmpEntry = releaseZip.getEntry("static/server/");
       if(!tmpEntry.isDirectory())return false;
       tmpEntry = releaseZip.getEntry("static/server/bundles/");
       if(!tmpEntry.isDirectory())return false;
       tmpEntry = releaseZip.getEntry("static/server/lib/");
       if(!tmpEntry.isDirectory())return false;
     }catch(Throwable th){
         return false;
     }
     finally{
       if(releaseZip != null)
         try{ releaseZip.close(); }catch(IOException io){io.printStackTrace(); }
     }

    return true;
  }

  private int checkVersions(File upFile){
      ZipFile zipFile = null;
      try{ 
        zipFile = new ZipFile(upFile);
        ZipEntry catEntry = zipFile.getEntry("etc/category");
        // One 64-byte buffer serves both entries, and only a single read of each is taken, so at
        // most 64 bytes of either file are used.
        byte[] data = new byte[64];
        if(catEntry != null){
          InputStream is = zipFile.getInputStream(catEntry);
          int size = is.read(data);
          is.close();
          category = new String(data, 0, size);
        }
        ZipEntry entry = zipFile.getEntry("etc/version");
        newVersion = "";
        // A missing version entry counts as older, which uploadNewRelease reports as status -4.
        if(entry == null){
          zipFile.close();
          return RemoteUpdateServiceImpl.OLDER_VERSION;
        }
        Version currentVersion = Version.parseVersion(getCurrentVersion());
        InputStream is = zipFile.getInputStream(entry);
        int size = is.read(data);
        is.close();
        zipFile.close();
        newVersion = new String(data, 0, size);
        Version releaseVersion = Version.parseVersion(newVersion);
        // For example, current 1.2.0 against release 1.3.0 gives a negative compareTo and so
        // NEWER_VERSION. 1.3.0 against 1.2.0 gives OLDER_VERSION.
        size = currentVersion.compareTo(releaseVersion);
        return (size == 0) ? RemoteUpdateServiceImpl.EQUAL_VERSION : (size < 0 ? RemoteUpdateServiceImpl.NEWER_VERSION : RemoteUpdateServiceImpl.OLDER_VERSION );
      }
      catch(Throwable th){ th.printStackTrace(); }
      finally{
        if(zipFile != null)
          try{ zipFile.close(); }catch(IOException io){}
      }
      // Reached only after an exception, such as an unparseable version string, which is then
      // treated as an older release.
      return RemoteUpdateServiceImpl.OLDER_VERSION;
  }

  /**
   * Clears the busy flag and runs the update script,
   * 10 secs after a newer release was uploaded.
   */
  public void timer(int timerId){
        // Cleared before the script starts, so uploads are accepted again.
        status = 0;
        CommonUtils.executeCommad(null, "/static/update.sh");
  }

  /**
   * uploadNewRelease also calls this for every outcome except a scheduled update.
   */
  public void deleteUploadedRelease(){
    File upFile = new File(getUploadDir(), fileName);
    upFile.delete();
  } 

  private ServiceRegistration sReg;
  public void start(BundleContext bundleContext) throws Exception {
    bc = bundleContext;
    // Registers under the interface name, so lookups for RemoteUpdateService find this instance.
    sReg = bc.registerService(remoteUpdateServiceClass().getName(), this, null);
  }

  public void stop(BundleContext bundleContext) throws Exception {
    sReg.unregister();
  }

  static Class remoteUpdateServiceClass;

  /**
   * Loads the interface class on first use and caches it in the static field.
   */
  static Class remoteUpdateServiceClass() {
    return (remoteUpdateServiceClass != null)
        ? remoteUpdateServiceClass
        : (remoteUpdateServiceClass = loadClass("com.branemex.xgw2000.services.gateway.update.RemoteUpdateService"));
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e){
      // A missing interface class is rethrown as an Error, which makes start fail.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
