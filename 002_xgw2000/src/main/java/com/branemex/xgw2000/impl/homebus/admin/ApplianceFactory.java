package com.branemex.xgw2000.impl.homebus.admin;

import java.util.Vector;

import org.mbs.services.cu.ControlUnit;
import org.osgi.framework.BundleContext;

/**
 * The ApplianceFactory is responsible for creating all Devices with a particular type.
 * Factories are registered in the HomebusAdmin for each of their CU types.
 */
public class ApplianceFactory {

  /**
   * Holds String CU types; cast when registering and removing.
   */
  protected Vector cuTypes;
  protected BundleContext context;
  protected boolean initted = false;
  protected String[] resourceTypes;

  /**
   * This constructor will be called from the subclasses. The factory is
   * registered in the HomebusAdmin service by calling registerFactory().
   *
   * @param bc
   *            the bundle context
   * @param cuTypes
   *            a vector of all device types, which the factory provides
   *            (creates)
   * @param resourceTypes
   *            the resource types passed to the created appliances
   */
  public ApplianceFactory(BundleContext bc, Vector cuTypes, String[] resourceTypes) {

    // The vector and array are kept as passed in.
    this.cuTypes = cuTypes;
    this.resourceTypes = resourceTypes;
    this.context = bc;
  }

  /**
   * Registers this factory in the HomebusAdmin service for every
   * supported device type.
   */
  protected void registerFactory() {

    // Expects HomebusAdmin to exist already; there is no null check here.
    HomebusAdmin hbadmin = HomebusAdmin.getInstance();
    int size = this.cuTypes.size();

    // The same factory instance is registered under every CU type it serves.
    for (int i = 0; i < size; i++) {
      String type = (String) this.cuTypes.elementAt(i);
      hbadmin.addAppliancesFactory(type, this);
    }
  }

  /**
   * Marks the factory as initialized.
   */
  protected void init() {
    this.initted = true;
  }

  /**
   * Removes all registered device type related services and releases the
   * service for the HomeBusAdmin service
   */
  public void destroy() {

    HomebusAdmin hbadmin = HomebusAdmin.getInstance();

    // A null admin is tolerated here, for when it is already gone.
    if (hbadmin != null) {
      int size = this.cuTypes.size();

      for (int i = 0; i < size; i++) {
        String type = (String) this.cuTypes.elementAt(i);
        hbadmin.removeAppliancesFactory(type, this);
      }
    }

    // After this, registerFactory() or a second destroy() fails on the null vector.
    this.cuTypes = null;
    this.context = null;
  }

  /**
   * This method returns an HomebusAppliance instance for the given ControlUnit
   *
   * @param controlUnit
   *            the control unit the appliance is created for
   * @return an instance of the HomebusAppliance interface, or null if creation failed
   */
  public HomebusAppliance createDevice(ControlUnit controlUnit) {

    HomebusAppliance homebusAppliance = null;

    // Any Throwable from creation or init is printed and not rethrown.
    try {
      homebusAppliance = new DefinitionAppliance();
      homebusAppliance.init(controlUnit, this.context, this.resourceTypes);
    } catch (Throwable t) {
      t.printStackTrace();
      homebusAppliance = null;
    }
    return homebusAppliance;
  }
}
