package com.branemex.xgw2000.services.gateway.infoservice;

import java.util.Dictionary;

import org.mbs.services.cu.ControlUnit;

/**
 * The InfoService reports faults and user operations of CUs and manages
 * the transmission of them.
 * 
 * <p>The InfoService provides an API for activation/deactivation of a variety of
 * events, informing the InfoService of whether this or that operation should
 * be sent or not.
 * 
 * <p>Services that need to transmit a fault or a user operation report should
 * call the {@link #addTransmittedFault(String, long, String)} method with appropriate
 * parameters. 
 */
public interface InfoService {
	
	/**
	 * The fault code used for the ping events, i.e. for the event that no
	 * real fault exists.
	 */
	public final static String NO_FAULT = "NULL";
	
	/**
	 * Trigger for the "ping" events. 
	 */
	public final static String PING_EVENT_TRIGGER = "ping";
	
	/**
	 *  Trigger for the user operations.
	 */
	public final static String USER_EVENT_TRIGGER = "user";
	
	/**
	 * Trigger for the faults. 
	 */
	public final static String FAILURE_EVENT_TRIGGER = "failure";
	
	
	/**
	 * Activate the service.
	 */
	void activate();
	
	
	/**
	 * Deactivate the service.
	 */
	void deactivate();
	
	
	/**
	 * Other services can get the information about their activation status.
	 */
	boolean isActive();
	
	
	/**
	 * Activates this or the other trigger
	 * @param trigger One of the above trigger events
	 */
	void activate(String trigger);
	
	
	/**
	 * Deactivates this or the other trigger
	 * @param trigger One of the above trigger events
	 */
	void deactivate(String trigger);
	
	
	/**
	 * @return true if this or the other trigger is activated, false otherwise.
	 */
	boolean isActive(String trigger);
	
	
	/**
	 * Adds a new fault with the specified parameters.
	 * @param cuType The CU type of this fault
	 * @param transmitted The time stamp of this fault
	 * @param fab FAB_ID (Fabrication id) of this fault
	 */
	void addTransmittedFault(String cuType, long transmitted, String fab);
	
	
	/**
	 * @return Returns a list of the currently transmitted faults and user operations. 
	 */
	Dictionary getTransmittedFaults(String cuType);
	

	/**
	 * Returns the email configuration of the system. */
	Dictionary getEmailConfiguration();
	
	
	/**
	 * @return the configured registration URL of the service.
	 */
	String getRegistrationURL();
	
	
	/**
	 * @return true if the registration procedure was successful, false otherwise
	 */
	boolean isRegistered();
	
	
	/**
	 * Sets the registration status of the service.
	 * @param registered Registration status expected to be set.
	 */
	void setRegistered(boolean registered);
	
	
	/**
	 * Provides the human-readable technical type for the CU with the given 
	 * disambiguated identifier.
	 * 
	 * @param cuDisambiguatedId The disambiguated id of the CU.
	 * @return The human-readable technical type for the CU with the given id.
	 */
	String getTechnicalType(String cuDisambiguatedId);
	
	
	/**
	 * Allows to change a technical type for the CU with the given disambiguated
	 * identifier.
	 * 
	 * @param cuDisambiguatedId The disambiguated id of the CU.
	 * @param newTechnicalType New technical type for the CU with the given 
	 * disambiguated id.
	 */
	void setTechnicalType(String cuDisambiguatedId, String newTechnicalType);
	
	
	/**
	 * Provides the fabrication number for the CU with the given 
	 * disambiguated identifier.
	 * 
	 * @param cuDisambiguatedId The disambiguated id of the CU.
	 * @return The fabrication number for the CU with the given id.
	 */
	String getFabrication(String cuDisambiguatedId);
	
	/**
	 * Allows to change the fabrication number for the CU with the given 
	 * disambiguated id.
	 * 
	 * @param cuDisambiguatedId The disambiguated id of the CU in question.
	 * @param newFab The new fabrication number to be set.
	 */
	void setFabrication(String cuDisambiguatedId, String newFab);
	
	
	/**
	 * Sends an email message about the given control unit.
	 * 
	 * @param ctrlUnit The control unit about which the information is sent.
	 * @param ctrlActionCode The network-level action code representing the
	 *             reported action.
	 */
	void sendEmail(ControlUnit ctrlUnit, String ctrlActionCode);
}
