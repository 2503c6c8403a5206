package com.branemex.xgw2000.gateway.remote;

import java.util.Map;

/**
 * Functionality for getting, and managing the account settings.
 */
public interface XGWBackend {
  /**
   * Constant for a connection property.
   */
  String CONNECTION_PROPERTY = "ConnectionProperty";

  /**
   * Constant for a connection status.
   */
  String CONNECTION_STATUS = "ConnectionStatus";

  /**
   * Constant for a initialization status.
   */
  String INITIALIZATION_STATUS = "InitializationStatus";

  /**
   * Constant for create account link.
   */
  String CREATE_ACCOUNT_LINK = "CreateAccountURL";

  /**
   * Constant for restore account link.
   */
  String RESTORE_ACCOUNT_LINK = "RestoreAccountURL";

  /**
   * Constant for send email property.
   */
  String SEND_EMAIL = "SendEmails";

  /**
   * Constant for send sms property.
   */
  String SEND_SMS = "SendSMS";

  /**
   * Constant for send customer services link.
   */
  String SEND_CUSTOMER_SERVICE = "SendCustomerService";

  /**
   * Constant for Email property;
   */
  String EMAIL = "Email";

  /**
   * Constant for Number property;
   */
  String NUMBER = "Number";

  /**
   * Constatn alarm email.
   */
  String EMAIL_ALARM = "EmailAlarm";

  /**
   * Constatn warning email.
   */
  String EMAIL_WARNING = "EmailWarning";

  /**
   * Constatn error email.
   */
  String EMAIL_ERROR = "EmailError";

  /**
   * Constatn alarm sms.
   */
  String SMS_ALARM = "SMSAlarm";

  /**
   * Constatn warning sms.
   */
  String SMS_WARNING = "SMSWarning";

  /**
   * Constatn error sms.
   */
  String SMS_ERROR = "SMSError";

  /**
   * This method returns the backend properties.
   * With one call all properties can be set.
   */
  Map getBackendProperties();

  /**
   * Specifies, if the connection to the backend shall be permanent or only if a request if performed.
   * @param permanentConnection When <code>TRUE</code> it means there is permanent connection to the backend at all time.
   */
  void setBackendPermanentConnection(boolean permanentConnection);
}
