/*
 * Watches bundle lifecycle events. For each bundle whose manifest has a Homebus-Export header, it
 * builds and registers one definition appliance factory per comma-separated entry. The constructor
 * subscribes first and then scans the bundles already installed. A table keyed by bundle remembers
 * what was created, so an install is handled only once and uninstall or update destroys exactly
 * those factories. An update is handled as remove, then add, and after each event the CU server is
 * sent "new".
 */
package com.branemex.xgw2000.impl.homebus.admin;

import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * This class tracks the bundles in the system environment and creates device
 * factories according to information specified in the bundle manifest
 *
 */
public class BundleListenerImpl implements BundleListener {

  /**
   * This header specifies a comma separated list of homebus xml definitions,
   * each a semicolon separated list like: Homebus-Export: cuType=9999; xml=./resrc/definition.xml
   * where cuType identifies the device type to be returned.
   */
  public static final String MF_HEADER = "Homebus-Export";
  public static final String MF_KEY_CU = "cuType=";
  public static final String MF_KEY_XML = "xml=";
  public static final String RESOURCE_TYPE = "Resource-Type";

  private BundleContext context;

  private static Log log;

  /**
   * Maps a Bundle to one DefinitionApplianceFactory when its header has a single entry, or to a
   * Vector of factories when it has several.
   */
  private Hashtable bundlesTableReverse;

  protected BundleListenerImpl(BundleContext context) {
    this.context = context;
    // The log is static so the static error helper can reach it; destroy nulls it, and error then
    // falls back to Settings.
    BundleListenerImpl.log = new Log(context);

    this.bundlesTableReverse = new Hashtable(20);

    // Subscribing before the scan means a bundle installed in between can be seen twice; the
    // containsKey check in checkNewBundle skips the repeat.
    context.addBundleListener(this);
    this.checkInstalledBundles(context);
    dump("bundle listener started");
  }

  public void bundleChanged(BundleEvent e) {
    try {
      switch (e.getType()) {
        case BundleEvent.INSTALLED:
          this.checkNewBundle(e.getBundle());
          break;
        case BundleEvent.UPDATED:
          Bundle bu = e.getBundle();
          this.checkRemovedBundle(bu);
          this.checkNewBundle(bu);
          break;
        case BundleEvent.UNINSTALLED:
          bu = e.getBundle();
          this.checkRemovedBundle(bu);
          break;
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
    // Sent after every event type, including types the switch ignores, and also after an
    // exception.
    Activator.cuServer.sendData("new");
  }

  private void checkInstalledBundles(BundleContext context) {
    Bundle[] bundles = context.getBundles();
    for (int i = 0; i < bundles.length; i++) {
      this.checkNewBundle(bundles[i]);
    }
  }

  private synchronized void checkNewBundle(Bundle bundle) {
    Dictionary d = bundle.getHeaders();
    Object os = d.get(MF_HEADER);

    // A bundle already in the table is skipped, so the constructor scan and an INSTALLED event
    // never register it twice.
    if (os != null && !this.bundlesTableReverse.containsKey(bundle)) { // found some factory definitions
      String[] resourceTypes = this.getResourceTypes(bundle, d);

      StringTokenizer st = new StringTokenizer((String) os, ",", false);
      int count = st.countTokens();
      Vector factories = null;
      // With one entry the factory is stored directly. With several, a Vector is used even if only
      // one entry succeeds: "a, b" with b invalid stores a one-element Vector. If no entry
      // succeeds, the bundle stays out of the table.
      if (count > 1) {
        factories = new Vector(count);
      }
      while (st.hasMoreElements()) {
        String xmldef = st.nextToken().trim();
        Object factory = this.addDefinition(xmldef, bundle, resourceTypes);
        if (factory != null) {
          if (count == 1) {
            this.bundlesTableReverse.put(bundle, factory);
          } else {
            factories.addElement(factory);
          }
        }
      }
      if (factories != null && factories.size() > 0) {
        this.bundlesTableReverse.put(bundle, factories);
      }
    }
  }

  private DefinitionApplianceFactory addDefinition(String homebusDef, Bundle bundle,
      String[] resourceTypes) {

    Vector cuTypes = new Vector(3);
    String xmlFile = null;
    try {
      /* format: Homebus-Export: cuType=5518; xml=7_config.xml */
      dump("new definition=" + homebusDef);
      // Each ';' part is trimmed. cuType= may repeat and every value is kept, a repeated xml=
      // keeps its last value, and unknown keys are ignored. For example, "cuType=9999;
      // cuType=9998; xml=a.xml" gives types [9999, 9998] and the file a.xml.
      StringTokenizer st = new StringTokenizer(homebusDef, ";", false);
      while (st.hasMoreElements()) {
        String keyValue = st.nextToken().trim();
        if (keyValue.startsWith(BundleListenerImpl.MF_KEY_CU)) {
          String cuType = keyValue.substring(BundleListenerImpl.MF_KEY_CU.length());
          cuTypes.addElement(cuType);
          dump("CU=" + cuType);
        } else if (keyValue.startsWith(BundleListenerImpl.MF_KEY_XML)) {
          xmlFile = keyValue.substring(BundleListenerImpl.MF_KEY_XML.length());
          dump(BundleListenerImpl.MF_KEY_XML + xmlFile);
        }
      }

      // at least one CU type and xmlFile must be specifed, else
      // exception
      if (xmlFile == null) {
        dump("problem with header " + MF_HEADER);
        throw new IllegalArgumentException("Invalid header " + MF_HEADER
            + ": required " + MF_KEY_XML);
      }
      int size = cuTypes.size();
      if (size == 0) {
        dump("problem with header " + MF_HEADER);
        throw new IllegalArgumentException("Invalid header " + MF_HEADER
            + ": required cuType=");
      }
    } catch (IllegalArgumentException e) {
      // catch and ignore problems with the bundle manifest
      error("problem with manifest in bundle " + bundle.getBundleId() + " : "
          + bundle.getLocation(), e);
      // A bad manifest entry drops only that entry; the other entries of the header are still
      // processed.
      return null;
    }

    // An IllegalArgumentException from creating or registering the factory is logged and gives
    // null; any other throwable reaches the caller.
    try {
      DefinitionApplianceFactory factory = new DefinitionApplianceFactory(
          this.context, cuTypes, bundle, xmlFile, resourceTypes);
      factory.registerFactory();
      dump("new definition factory " + factory);
      if (log != null) {
        log.info("[BundleListenerImpl] new definition factory " + factory);
      }
      return factory;
    } catch (IllegalArgumentException e) {
      // catch and ignore problems with the xml bundle definition
      error("problem with xml in bundle " + bundle.getBundleId() + " : "
          + bundle.getLocation(), e);
      return null;
    }
  }

  private synchronized void checkRemovedBundle(Bundle bundle) {
    Dictionary d = bundle.getHeaders();
    Object os = d.get(MF_HEADER);

    // Goes on if the manifest still has the header or the table has an entry; a bundle with
    // neither is ignored.
    if (os != null || this.bundlesTableReverse.get(bundle) != null) {
      dump("checkRemovedBundle() " + os);

      Object obj = this.bundlesTableReverse.get(bundle);
      if (obj == null) {
        // ignore this: not our bundle
        dump("??? not found cached cu factory for bundle " + bundle);
        return;
      }

      // The entry is removed before the destroy calls, so even if one throws, the bundle is no
      // longer cached and a later install registers it again.
      this.bundlesTableReverse.remove(bundle);
      try {
        if (obj instanceof DefinitionApplianceFactory) {
          ((DefinitionApplianceFactory) obj).destroy();
        } else if (obj instanceof Vector) {
          Vector v = (Vector) obj;

          // Destroys the factories from the last one back and empties the Vector as it goes.
          for (int i = v.size() - 1; i >= 0; i--) {
            ((DefinitionApplianceFactory) v.elementAt(i)).destroy();
            v.removeElementAt(i);
          }
        }
      } catch (Throwable t) {
        error("Error while stopping bundle " + bundle.getLocation(), t);
      }
    }
  }

  public static void dump(String message) {
    Settings.dump("bundle-listener:" + message);
  }

  public static void error(String message, Throwable e) {
    if (BundleListenerImpl.log != null) {
      BundleListenerImpl.log.error("[BundleListenerImpl]" + message + ". ", e);
    } else {
      Settings.error("bundle-listener:" + message, e);
    }
  }

  public void destroy() {
    this.context.removeBundleListener(this);
    this.context = null;
    BundleListenerImpl.log = null;

    this.bundlesTableReverse.clear();
    this.bundlesTableReverse = null;
    dump("bundle listener stopped");
  }

  /**
   * Splits the Resource-Type header on commas and trims characters at or below space from both
   * ends of each item, keeping the inner ones. Empty items are skipped. Returns null when the
   * header is absent and an empty array when no item is left.
   */
  public String[] getResourceTypes(Bundle bundle, Dictionary manifest) {
    String types = (String) manifest.get(BundleListenerImpl.RESOURCE_TYPE);
    if (types != null) {
      Vector typesV = new Vector(3);

      int x = 0;
      int len = 0;
      // x is where the item starts, len its length so far, and minus the number of trailing blanks
      // counted in len, which are cut off at the next comma.
      int minus = 0;

      int length = types.length();
      for (int i = 0; i < length; i++) {
        char ch = types.charAt(i);
        if (ch == ',') {
          // For example, " a b , c ," gives "a b" (x=1, len 4 minus 1) and then "c"; the empty
          // item after the last comma is dropped.
          len -= minus;
          if (len > 0) {
            typesV.addElement(types.substring(x, x + len));
          }
          minus = 0;
          len = 0;
        } else if (ch > ' ') {
          if (len == 0) {
            x = i;
            minus = 0;
          } else if (minus > 0) {
            minus = 0;
          }
          len = len + 1;
        } else if (len > 0) {
          len = len + 1;
          minus = minus + 1;
        }
      }

      // Flushes the item after the last comma, trimmed the same way.
      len -= minus;
      if (len > 0) {
        typesV.addElement(types.substring(x, x + len));
      }

      String[] type = new String[typesV.size()];
      typesV.copyInto(type);
      return type;
    } else {
      return null;
    }
  }
}
