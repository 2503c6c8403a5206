/*
 * Watches bundle events and turns each bundle's Protocol-Export manifest header into registered
 * DefinitionApplianceFactory objects. The constructor registers the listener and scans bundles
 * already installed. After that, INSTALLED adds factories, UNINSTALLED removes them, and UPDATED
 * removes and then re-adds them. bundlesTableReverse is the only record of which factories belong
 * to which bundle, and it is what removal uses to destroy them.
 */
package com.branemex.xgw2000.impl.homebus.export;

import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class BundleListenerImpl
    implements BundleListener {

  public static final String MF_HEADER = "Protocol-Export";

  public static final String MF_KEY_CU = "cuType=";

  public static final String MF_KEY_XML = "xml=";

  public static final String RESOURCE_TYPE = "Resource-Type";

  private BundleContext context;

  private static Log log;

  /**
   * The value's type depends on how many comma-separated definitions the header held: one token
   * stores the factory itself, several store a Vector of factories.
   */
  private Hashtable bundlesTableReverse;

  protected BundleListenerImpl(BundleContext context) {
    this.context = context;
    log = new Log(context);

    this.bundlesTableReverse = new Hashtable(20);

    // The listener is added before the scan of existing bundles. The synchronized containsKey
    // check in checkNewBundle stops a bundle that is seen by both an event and the scan from being
    // registered twice.
    context.addBundleListener(this);

    checkInstalledBundles(context);

    dump("bundle listener started");
  }

  public void bundleChanged(BundleEvent e) {
    try {
      switch (e.getType()) {
        case BundleEvent.INSTALLED:
          checkNewBundle(e.getBundle());
          break;

        case BundleEvent.UPDATED: {
          Bundle bundle = e.getBundle();
          checkRemovedBundle(bundle);
          checkNewBundle(bundle);
          break;
                                  }

        case BundleEvent.UNINSTALLED: {
          Bundle bundle = e.getBundle();
          checkRemovedBundle(bundle);
          break;
                                      }

        case BundleEvent.RESOLVED:
          break;

        default: //BundleEvent.STARTED BundleEvent.STOPPED
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    // Sent outside the try, so a "new" notice goes out for every event type, even when handling
    // threw. It requires Activator.cuServer to be non-null.
    Activator.cuServer.sendData("new");
  }

  private void checkInstalledBundles(BundleContext bundleContext) {
    Bundle[] bundles = bundleContext.getBundles();

    for (int i = 0; i < bundles.length; i++) {
      checkNewBundle(bundles[i]);
    }
  }

  private synchronized void checkNewBundle(Bundle bundle) {
    Dictionary headers = bundle.getHeaders();
    Object header = headers.get(MF_HEADER);
    // Bundles without the header, or already mapped, are ignored.
    if (header != null && !bundlesTableReverse.containsKey(bundle)) {
      String[] resourceTypes = getResourceTypes(bundle, headers);
      StringTokenizer st = new StringTokenizer( (String) header, ",", false);
      int count = st.countTokens();
      Vector factories = null;

      if (count > 1) {
        factories = new Vector(count);
      }

      while (st.hasMoreElements()) {
        String xmldef = st.nextToken().trim();
        Object factory = addDefinition(xmldef, bundle, resourceTypes);
        if (factory != null) {
          // With a single token, a failed definition leaves no map entry. With several tokens,
          // failed ones are skipped, and the Vector is stored only if at least one factory
          // succeeded.
          if (count == 1) {
            bundlesTableReverse.put(bundle, factory);
          }
          else {
            factories.addElement(factory);
          }

        }
      }

      if (factories != null && factories.size() > 0) {
        bundlesTableReverse.put(bundle, factories);
      }
    }
  }

  /**
   * Parses one definition such as "cuType=A;cuType=B;xml=d.xml" into the CU types [A, B] and the
   * XML path d.xml. At least one cuType and an xml key are required; unknown keys are ignored, and
   * a repeated xml key keeps the last value. Returns null on any manifest or XML error.
   */
  private DefinitionApplianceFactory addDefinition(String homebusDef, Bundle bundle, String[] resourceTypes) {
    String xmlFile = null;
    Vector cuTypes = new Vector(3);

    try {
      dump("new definition=" + homebusDef);

      StringTokenizer st = new StringTokenizer(homebusDef, ";", false);

      while (st.hasMoreElements()) {
        String keyValue = st.nextToken().trim();

        if (keyValue.startsWith(MF_KEY_CU)) {
          String cuType = keyValue.substring(MF_KEY_CU.length());
          cuTypes.addElement(cuType);
          dump("CU=" + cuType);
        }
        else if (keyValue.startsWith(MF_KEY_XML)) {
          xmlFile = keyValue.substring(MF_KEY_XML.length());
          dump("xml=" + xmlFile);
        }
      }

      if (xmlFile == null) {
        dump("problem with header " + MF_HEADER);
        throw new IllegalArgumentException("Invalid header " + MF_HEADER + ": required " + MF_KEY_XML);
      }

      int size = cuTypes.size();
      if (size == 0) {
        dump("problem with header " + MF_HEADER);
        throw new IllegalArgumentException("Invalid header " + MF_HEADER + ": required " + MF_KEY_CU);
      }

    }
    catch (IllegalArgumentException e) {
      error("problem with manifest in bundle " + bundle.getBundleId() + " : " + bundle.getLocation(), e);
      return null;
    }

    // Manifest errors and XML errors are caught separately so that the log names which one failed.
    // Only IllegalArgumentException is caught here; other exceptions propagate to the caller.
    try {
      DefinitionApplianceFactory factory = new DefinitionApplianceFactory(context, cuTypes, bundle, xmlFile, resourceTypes);
      factory.registerFactory();

      dump("new definition factory " + factory);
      if (log != null) {
        log.info("[BundleListenerImpl] new definition factory " + factory.toString());
      }
      return factory;
    }
    catch (IllegalArgumentException e) {
      error("problem with xml in bundle " + bundle.getBundleId() + " : " + bundle.getLocation(), e);
    }

    return null;
  }

  private synchronized void checkRemovedBundle(Bundle bundle) {
    Dictionary headers = bundle.getHeaders();
    Object resourcesHeader = headers.get(MF_HEADER);
    // An entry may exist even if the updated manifest no longer has the header, so both conditions
    // are checked.
    if (resourcesHeader != null || bundlesTableReverse.get(bundle) != null) {
      dump("checkRemovedBundle() " + resourcesHeader);

      Object obj = bundlesTableReverse.get(bundle);

      if (obj == null) {
        dump("??? not found cached cu factory for bundle " + bundle);
        return;
      }

      // The entry is removed before the destroy calls, so a failing destroy cannot leave a stale
      // mapping behind.
      bundlesTableReverse.remove(bundle);

      try {
        if (obj instanceof DefinitionApplianceFactory) {
          ( (DefinitionApplianceFactory) obj).destroy();
        }
        else if (obj instanceof Vector) {
          Vector v = (Vector) obj;
          // Destroys the factories from last to first, removing each one from the Vector as it
          // goes.
          for (int i = v.size() - 1; i >= 0; i--) {
            ( (DefinitionApplianceFactory) v.elementAt(i)).destroy();
            v.removeElementAt(i);
          }
        }
      }
      catch (Throwable t) {
        error("Error while stopping bundle " + bundle.getLocation(), t);
      }
    }
  }

  public static void dump(String message) {
    Settings.dump("bundle-listener:" + message);
  }

  /**
   * Falls back to Settings.error once destroy has nulled the static log.
   */
  public static void error(String message, Throwable e) {
    if (log != null) {
      log.error("[BundleListenerImpl]" + message + ". ", e);
    }
    else {
      Settings.error("bundle-listener:" + message, e);
    }

  }

  public void destroy() {
    this.context.removeBundleListener(this);
    this.context = null;
    log = null;
    this.bundlesTableReverse.clear();
    this.bundlesTableReverse = null;

    dump("bundle listener stopped");
  }

  /**
   * Splits the Resource-Type header on commas and trims blanks (any character at or below space)
   * from each piece, dropping empty pieces. For example, " a b , ,c " yields ["a b", "c"]. An
   * empty header gives an empty array; a missing header gives null.
   */
  public String[] getResourceTypes(Bundle bundle, Dictionary manifest) {
    String types = (String) manifest.get(RESOURCE_TYPE);

    if (types != null) {
      Vector typesV = new Vector(3);

      int length = types.length();
      int x = 0;
      int len = 0;
      int minus = 0;

      // len counts characters from the first non-blank character of the current piece, and minus
      // counts the blanks trailing since the last non-blank, so len - minus is the trimmed length.
      for (int i = 0; i < length; i++) {
        char ch = types.charAt(i);
        if (ch == ',') {
          len -= minus;
          if (len > 0) {
            typesV.addElement(types.substring(x, x + len));
          }
          len = minus = 0;
          continue;
        }

        if (ch > (char) 32) {
          if (len == 0) {
            x = i;
            minus = 0;
          }
          else if (minus > 0) {
            minus = 0;
          }
          ++len;
        }
        else if (len > 0) {
          ++len;
          ++minus;
        }
      }

      len -= minus;
      if (len > 0) {
        typesV.addElement(types.substring(x, x + len));
      }

      String[] type = new String[typesV.size()];
      typesV.copyInto(type);
      return type;

    }

    return null;
  }

}
