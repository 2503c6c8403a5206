package com.branemex.xgw2000.homebus;

import java.util.Locale;

/**
 * This interface should be implemented by every appliance in order
 * to supply status to the remote customers over CU interface. It is called
 * by the HomebusAdmin when appropriate ApplianceFactory is needed and the
 * http servlet when a CU client is requesting an appliance.
 */
public interface AbstractHomebusAppliance {

  /**
   * Key and action data are read by index, each with its matching count method; display texts take
   * the locale to render in.
   */
  public String getType();
  public String getId();
  public String getDeviceClass();
  public String getDeviceName(Locale locale);
  public String getDeviceState(Locale locale);

  public int getKeysCount();
  public String getKeyId(int i, Locale locale);
  public String getKeyName(int i, Locale locale);
  public Object getKeyRawValue(int i, Locale locale);
  public String getKeyValue(int i, Locale locale);

  public int getActionsCount();
  public String getActionId(int i, Locale locale);
  public String getActionName(int i, Locale locale);
  public boolean isActionEnabled(int i);

  public boolean isFieldEnabled(int i);
  public String getFieldAttributes(int i);
  public int getDeviceStateInteger();

  /**
   * Modification time as a long, so clients can tell whether the appliance state changed.
   */
  public long getLastModified();
}
