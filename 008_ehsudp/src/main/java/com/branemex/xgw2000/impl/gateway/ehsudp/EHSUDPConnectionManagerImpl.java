package com.branemex.xgw2000.impl.gateway.ehsudp;

import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSDeviceProperties;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.mdriver.EHSTableEventHandler;
import org.mbs.services.ehs.util.AbstractConnectionManager;
import org.osgi.framework.BundleContext;

/**
 * Connection manager for EHS over UDP. It keeps the house address, the house address state, 16-bit
 * session IDs and the modem state. Modem states are 5 (not present), 4 (unavailable) and 3
 * (available), and sends are refused in states 5 and 4.
 */
public class EHSUDPConnectionManagerImpl extends AbstractConnectionManager implements TimerListener
{	
	private static final String MODEM_INFO = "Branemex EHS over UDP";
	
	/** house address */
	private int houseAddress = 0;

	/** session ID */
	private int sessionID = 0;
	
	/** house addres state */
	private int haState = EHSUDPConstants.STATE_RUNNING;
	
	/** modem state (5 - not present, 4 - unavailable, 3 - available) */
	private int modemState = 5;
	
	/** guards the modem state decision against the house address creator */
	private final Object modemStateLock = new Object();

	/** device table */
	protected EHSUDPDeviceTable deviceTable;
	
	/** incoming frame manager */
	protected EHSUDPFrameManager frameManager;
	
	/** UDP broadcast server */
	protected EHSUDPBroadcastServer broadcast;
	
	/** house address creator */
	protected EHSUDPHACreation haCreator;
	
	/** house address acquisition */
	protected EHSUDPHouseAddressAcquisition haAcquisition;
	
	/** EHS Table event handler */
	protected EHSTableEventHandler ehsTableEventHandler;
	
	
	/**
	 * Constructs EHSUDPConnectionManagerImpl
	 * @param bc
	 */
	public EHSUDPConnectionManagerImpl(BundleContext bc)
	{
		// Order matters: the broadcast server is built over the frame manager, so the frame
		// manager must exist first. The table and frame manager keep a reference to this instance.
		super(bc);
		deviceTable = new EHSUDPDeviceTable(this);
		frameManager = new EHSUDPFrameManager(this);
		broadcast = new EHSUDPBroadcastServer(frameManager);
	}//EHSUDPConnectionManagerImpl

	
	
	/**
	 * Starts the broadcast server and, if needed,
	 * the house address creation. The activator's start and the restart of a configuration
	 * update may call it at once: one at a time, or both open a socket and one stays bound.
	 */
	protected synchronized void start()
	{	
		//get the house address from the configuration 
		houseAddress = EHSUDPConfiguration.houseAddress;
		
		//try to start the broadcast server
		try
		{
			// Only starts a server that is not already running, so calling openConnection again
			// does not start it twice.
			if (!broadcast.isRunning())
				broadcast.start();
		}
		catch (Throwable th)
		{
			// A half-started server is stopped so that the next start() sees it as not running and
			// retries from scratch.
			if (broadcast.isRunning())
				broadcast.stop();
			
			// The failure is only logged. House address creation below still runs, and
			// openConnection still reports the connection as opened.
			EHSUDPActivator.error("Cannot start"
					+ "the broadcast server. Reason: "
					+th.toString(), th);
		}//end try catch
		
		//if no HA is set, try to generate one
		if ((houseAddress == -1) && (EHSUDPConfiguration.createHA))
		{
			// A house address of -1 means none is configured. Creation only runs when the
			// configuration allows it.
			try
			{
				// Returns at once if a positive address exists or a creator is already running.
				createHouseAddress();
			}
			catch (EHSException e)
			{
				EHSUDPActivator.error("Cannot create the house address. " +
						"Reason: " + e.toString(), e);
			}//end try catch
		}//end if
	}//start
	
	
	
	/**
	 * Stops the broadcast server and the house address helpers
	 */
	protected synchronized void stop()
	{	
		//try to stop the broadcast server
		if (broadcast.isRunning())
			broadcast.stop();
		
		//try to stop the HA creator
		if (haCreator != null)
		{
			haCreator.stop();
			haCreator = null;
		}//end if
		
		//try to stop the HA acquisition
		if (haAcquisition != null)
		{
			haAcquisition.stop();
			haAcquisition = null;
		}//end if
	}//stop
	
	
	
	/**
	 * Retrieves the EHS session ID 
	 * for the current communication session
	 * @return the session ID
	 */
	protected int getSessionID()
	{
		//increment the session ID
		sessionID++;
		
		//check if the session overshoot the max value 
		if ((sessionID < 0) || (sessionID > 0xFFFF))
			sessionID = 0;
		
		//return the session ID
		return sessionID;
	}//getSessionID
	
	
	
	/**
	 * Retrieves the state of the 
	 * EHS house address
	 * @return the native code of the state
	 */
	protected int getHAState()
	{
		return haState;
	}//getHAState
	
	
	
	/**
	 * Creates the sequence of bytes 
	 * that represent the EHSMessage
	 * @param ehsDevice the source device
	 * @param ehsMessage the message to be sent
	 */
	protected byte[] createCommand(EHSDevice ehsDevice, EHSMessage ehsMessage)
	{
		// create the sequence of bytes
		// to send over the EHS bus
		return EHSUDPFrameManager.parseMessage(
				houseAddress, getSessionID(), ehsMessage);
	} //createCommand
	
	
	
	/**
	 * Sends the command/message to the device
	 * @param ehsDevice the destination device
	 * @param ehsMessage the message to be sent
	 * @throws EHSException if the command cannot be executed
	 * @see org.mbs.services.ehs.EHSCommandGateway
	 */
	public void sendEHSDeviceCommand(EHSDevice ehsDevice, EHSMessage ehsMessage) 
		throws EHSException
	{
		// check if the modem is available
		if (!isConnected()) 
			throw new EHSException(1);
		
		// Checked after isConnected, so a closed connection reports code 1 rather than 9. State 4
		// holds during house address creation or acquisition.
		if (getModemState() == 4) {
			throw new EHSException(9);
		}

		// send the message over the EHS bus with will be prepared.
		byte[] bytes = createCommand(ehsDevice, ehsMessage);
		// A null result means the message could not be turned into a frame.
		if (bytes == null) {
			throw new EHSException(
					"Command badly formatted from the EHS " +
					"Modem Driver !", 99);
		} //end if
		
		//get the datagram packet from the device
		EHSUDPDevice udpDevice = deviceTable.
			getDevice(ehsDevice.getEHSDeviceProperties().
					getInstanceId());
		
		//check if the device exists in the device table
		if(udpDevice == null)
		{
			// The device is looked up by instance ID. A device not yet enrolled, or already
			// removed, ends here.
			throw new EHSException("Cannot find the device to send the message!", 
					99);
		}//end if
		
		//try to send the message
		try
		{
			// Throws IOException once the device has been closed.
			udpDevice.sendMessage(bytes);
		}
		catch (IOException e)
		{
			EHSUDPActivator.error("Cannot send message to device: " 
					+udpDevice+". Reason: " + e.toString(), e);
			// Logged, then rethrown as code 99 with the cause text, so the caller also sees the
			// reason.
			throw new EHSException("Cannot send message to device: " 
					+udpDevice+". Reason: " + e.toString(),
					99);
		}//end try catch
	}//sendEHSDeviceCommand
	
	
	
	/**
	 * Sends a message to all instances that belong de the specified group.
	 * @param groupId the group Id
	 * @param ehsMessage EHS command/application to send.
	 * @throws EHSException
	 */
	public void sendGroupCommand(int groupId, EHSMessage ehsMessage) 
		throws EHSException
	{	
		//first prepare the command
		byte[] commandBytes = EHSUDPFrameManager.parseMessage(houseAddress, 
				getSessionID(), ehsMessage);
		
		//try to send the message over the broadcast server
		try
		{
			// Group commands go out through the broadcast server rather than through a per-device
			// packet.
			broadcast.sendMessage(commandBytes);
		}
		catch (IOException e)
		{
			EHSUDPActivator.error("Cannot send group command!", e);
			throw new EHSException("Cannot send group command!", 
					99);
		}//end try catch
	}//sendGroupCommand
	
	
	
	/**
	 * This method allow communication manager to send the EHSTableEvents to EHS Table.
	 * @param ehsTableEventHandler
	 * @see org.mbs.services.ehs.EHSCommandGateway
	 */
	public void setEHSTableEventHandler(EHSTableEventHandler ehsTableEventHandler) 
	{
		//setup the event handler
		this.ehsTableEventHandler = ehsTableEventHandler;
	}//setEHSTableEventHandler
	
	
	
	/**
	 * Starts search operation for specified devices types.
	 * @param ehsDeviceTypes
	 * @throws EHSException
	 * @see org.mbs.services.ehs.EHSCommandGateway
	 */
	public void startDeviceSearchOperation(short [] ehsDeviceTypes) 
		throws EHSException 
	{
		//no support for looking for specific device types
	}//startDeviceSearchOperation
	
	
	
	/**
	 * Search for specified device type.
	 * @param ehsDeviceType
	 * @throws EHSException
	 * @see org.mbs.services.ehs.EHSCommandGateway
	 */
	public void startDeviceSearchOperation(short ehsDeviceType) 
		throws EHSException 
	{
		//no support for looking for specific device type
	}//startDeviceSearchOperation
	
	
	
	/**
	 * Removes the given device from the device table.
	 * @param ehsDevice instance of EHSDevice to be removed.
	 * 
	 * @see org.mbs.services.ehs.EHSCommandGateway
	 */
	public void removeDevice(EHSDevice ehsDevice) throws EHSException 
	{
		//get the device properties
		EHSDeviceProperties props = ehsDevice.getEHSDeviceProperties();
		
		//try to remove the device physically and notify the EHS Table for it
		deviceTable.deviceRemoved(props.getInstanceId());
	}//removeDevice
		
	
	
	/**
	 * Opens the connection.
	 * @param commPorts ignored
	 * @throws EHSException if the modem not available.
	 * 
	 * @see org.mbs.services.ehs.EHSCommandGateway
	 */
	public void openConnection(short [] commPorts) throws EHSException 
	{
		// The ports are not used; this behaves exactly like openConnection().
		openConnection();
	}//openConnection
	
	

	/**
	 * Returns modem information data.
	 * 
	 * @return ehs modem information data.
	 * @see org.mbs.services.ehs.EHSCommandGateway
	 */
	public String getEHSModemInformation() 
	{
		return MODEM_INFO;
	}//getEHSModemInformation
	

	
	/**
	 * Returns current house address.
	 * 
	 * @return house address
	 * @see EHSUDPCommandGateway
	 */
	public int getHouseAddress()
	{
		//return the house address
		return houseAddress;
	}//getHouseAddress
	
	
	
	/**
	 * Opens Branemex EHS Driver connection.
	 * 
	 * @throws EHSException if any problem with opening the modem happens.
	 * @see EHSUDPCommandGateway
	 */
	public void openConnection() throws EHSException
	{
		//start the broadcast server
		start();
		
		//notify the listeners of network event
		fireConnectionOpened();
		
		//check the state of the HA
		synchronized (modemStateLock)
		{
			if (haCreator != null)
			{
				//unavailable
				modemState = 4;
				
				//notify the listeners
				fireModemUnAvailable();
			}
			else
			{
				//available
				modemState = 3;
				
				//notify the listeners
				fireModemAvailable();
			}//end if
		}
	}//openConnection
	
	
	
	/**
	 * Closes Branemex EHS Driver connection.
	 * 
	 * @see EHSUDPCommandGateway
	 */
	public void closeConnection() 
	{
		//stop
		stop();
		
		//mark the modem as not present
		modemState = 5;
		
		//notify the listeners
		fireConnectionClosed();
		
		//notify the modem is unavailable
		fireModemUnAvailable();
	}//closeConnection
	
	
	
	/**
	 * Switches to house address distribution state and
	 * schedules the return to running state
	 * @throws EHSException if any problem happens
	 * @see EHSUDPCommandGateway
	 */
	public void distributeHouseAddress() throws EHSException
	{
		//change the state of the HA 
		haState = EHSUDPConstants.STATE_HA_DISTRIBUTE;
		
		//wait for the timout defined in the config file
		int timeout = EHSUDPConfiguration.haDistributionTimeout * 1000;
		// The delay is configured in seconds and converted to milliseconds, e.g. 30 becomes 30000.
		// When it expires, timer(int) restores STATE_RUNNING.
		TimerRef.notifyAfter(this, timeout, 0);
	}



	/**
	 * Runs on the timer thread. It resets the state whatever the id is.
	 */
	public void timer (int id)
	{
		//restore the state of the house address generator
		haState = EHSUDPConstants.STATE_RUNNING;
	}//timer
	
	

	/**
	 * Creates a house address and saves it to 
	 * the configuration. If the house address already
	 * exists, nothing is done
	 * @throws EHSException if the house address cannot be created
	 * @see EHSUDPCommandGateway
	 */
	public void createHouseAddress() throws EHSException
	{
		//check if we have a house address
		if (houseAddress > 0)
			return;
		
		//check if we are generating the HA already
		if (haCreator != null)
			return;
		
		//the modem isn't available
		modemState = 4;
		
		//notify the listeners
		fireNetworkEvent((byte) 4);
		
		//create new house address generator
		haCreator = new EHSUDPHACreation(this, broadcast);
		
		//start generating the HA
		haCreator.generateHA();
		// While haCreator is non-null, further createHouseAddress calls do nothing. haCreated
		// clears it again and marks the modem available.
		haCreator.start();
	}//createHouseAddress
	
	
	
	/**
	 * Resets the modem with the given reset type
	 *
	 * @throws EHSException if the modem cannot be reseted
	 * @see com.branemex.xgw2000.spi.CommunicationModuleDevice
	 * @param houseAddressIndex the reset type
	 */
	public void resetModem(byte houseAddressIndex) throws EHSException
	{
		//log
		if (EHSUDPConfiguration.debug)
			EHSUDPActivator.debug("[EHS via UDP] Reset Modem: " 
					+(houseAddressIndex & 0xFF));
		
		//reset the modem
		switch (houseAddressIndex & 0xFF)
		{
			// Setting the address to 0 lets createHouseAddress run again, because it only returns
			// early for positive addresses.
			case 1 : 
					//reset the house address
					houseAddress = 0;
					
					//the modem isn't available
					modemState = 4;
					
					//notify the listeners for unavailable modem
					fireModemUnAvailable();
					
					//clear the device table
					deviceTable.clear();
				break;
				
			// Keeps the house address and drops only the known devices.
			case 2 :
					//clear the device table
					deviceTable.clear();
				break;
				
			// The value is masked with 0xFF first, so a byte of -1 arrives here as 255.
			case 100 :
			case 255 :
				//change the device state
				haState = EHSUDPConstants.STATE_HA_ACQUISITION;
				
				//the modem isn't available
				modemState = 4;
				
				//notify the listeners
				fireNetworkEvent((byte) 4);

				//start acquiring the house address
				if (haAcquisition != null)
					haAcquisition.stop();
				haAcquisition = new EHSUDPHouseAddressAcquisition(this);
				// Started only after the state and modem state are set. While haAcquisition is
				// non-null, houseAddressReceived forwards addresses to it.
				haAcquisition.start();
				break;
				
			// Any other reset type is ignored without an error.
			default :
				break;
		}//end switch
	}//resetModem
	
	
	
	/**
	 * Checks whether the device connection is established.
	 * @return true if is established, false - otherwise.
	 * @see EHSUDPCommandGateway
	 */
	public boolean isConnected ()
	{	
		// State 4 still counts as connected. Only 5 means closed.
		return (modemState != 5);
	}//isConnected
	
	
	
	/**
	 * Retrieves the state of the modem connected to gateway
	 *
	 * @see com.branemex.xgw2000.spi.CommunicationModuleDevice
	 * @return the state of the modem in native code.
	 */
	public byte getModemState () 
	{	
		//return the modem state
		return (byte) modemState;
	}//getModemState
	
	
	
	/**
	 * Called by the house address creator when a new
	 * house address is generated
	 * @param ha the new house address
	 */
	protected void haCreated(int ha)
	{
		//set the new HA
		houseAddress = ha;
		
		//save the new generated house address
		EHSUDPConfiguration.saveHA(ha);
		// The address is saved to the configuration before the creator is cleared and the modem is
		// marked available.
		synchronized (modemStateLock)
		{
			haCreator = null;
			
			//the modem is available
			modemState = 3;
			
			//notify the listeners for available modem
			fireModemAvailable();
		}
	}//haCreated
	
	
	
	/**
	 * Notifies the event handler for device adding event 
	 * @param device the physical device to notify for
	 */
	protected void notifyDeviceAdded(EHSUDPDevice device)
	{
		EHSUDPActivator.info("[EHS via UDP] Device available: "+device);
		
		//notify the event handler if available
		if (ehsTableEventHandler != null)
		{
			// Throwable is caught so that a failure to build or start the thread does not reach
			// the device table that called this method.
			try
			{
				//the enrolling is done in a separate thread 
				//so the caller is not blocked
				final EHSUDPEnrollmentNotifier notifier = 
					new EHSUDPEnrollmentNotifier(ehsTableEventHandler, 
							device.getEHSDeviceProperties());
				
				// Enrollment is reported on its own thread, so the device table is not blocked by
				// the event handler.
				new Thread(notifier, 
						"[EHS via UDP] Device Enrollment Notifier: "+device.toString()).start();
			}
			catch (Throwable th)
			{
				EHSUDPActivator.error("Cannot notify the event handler for " +
						"device adding event: " + th.toString(), th);
			}//end try catch
		}//end if
	}//notifyDeviceAdded
	
	
	
	/**
	 * Notifies the event handler for device removed event
	 * @param device the physical device to notify for
	 */
	protected void notifyDeviceRemoved(EHSUDPDevice device)
	{
		EHSUDPActivator.info("[EHS via UDP] Device removed: "+device);
		
		//notify the event handler (if exists) for device removal event
		if (ehsTableEventHandler != null)
		{
			try
			{
				// Unlike the add case, removal is reported synchronously on the caller's thread.
				// Handler failures are logged so the table update still completes.
				ehsTableEventHandler.notifyDeviceUnenrolled(
						device.getEHSDeviceProperties());
			}
			catch (Throwable th)
			{
				EHSUDPActivator.error("Cannot notify the event handler for " +
						"device removal event: " + th.toString(), th);
			}//end try catch
		}//end if
	}//notifyDeviceRemoved
	
	
	
	/**
	 * Houses address received
	 * @param ha the received house address
	 */
	public void houseAddressReceived(int ha)
	{
		// Addresses that arrive while no acquisition is running are dropped.
		if (haAcquisition != null)
			haAcquisition.addressReceived(ha);
	}//houseAddressReceived
	
	
	
	/**
	 * Called by the house address acquisition to notify 
	 * for finished acquisition
	 * @param ha the received address
	 */
	public void haAcquisitionFinished(int ha)
	{
		//change the state of the house address acquisition
		haAcquisition = null;
		
		//if no house address is received - -1
		if (ha == -1)
		{
			//log
			EHSUDPActivator.error("No house address is "
					+ "received. Keeping the old one.", null);
			
			//if we have an old house address, use it
			//otherwise, try to generate new one
			if (houseAddress > 0)
			{
				//the modem is available
				modemState = 3;
				
				//notify the listeners for available modem
				fireModemAvailable();
			}
			else
			{
				//log
				EHSUDPActivator.info("House address is not available. " +
						"Starting HA generator.");
				
				// There is no earlier address, so the code falls back to generating one.
				// createHouseAddress keeps the modem at state 4 until haCreated runs.
				try
				{
					createHouseAddress();
				}
				catch(EHSException e)
				{
					EHSUDPActivator.error("Cannot start the HA creation. " +
							"Reson: "+e.toString(), e);
				}//end try catch
			}//end if
		}
		else
		{
			//log
			EHSUDPActivator.info("New house address is received: "+
					Integer.toString((ha & 0xFF), 16).toUpperCase());
			
			//setup the new house address
			houseAddress = ha;
			
			//the modem is available
			modemState = 3;
			
			//notify the listeners for available modem
			fireModemAvailable();
		}//end if
	}//haAcquisitionFinished
	
	
	
	/**
	 * Adds a timer to the specified timer
	 * @param timer
	 */
	public void addTimer(Timer timer)
	{
		// The device table's timer ignores the id. It skips the round when there are no devices or
		// the modem state is not 3.
		if (timer != null)
			//schedule the device table to be notified in a one-minute interval
			timer.addNotifyListener(deviceTable, 5, 1, 
					60000L, 0);
	}//addTimer
	
	
	
	/**
	 * Remove a timer from the scpecified timer
	 * @param timer
	 */
	public void removeTimer(Timer timer)
	{
		// A null timer is ignored, matching addTimer.
		if (timer != null)
			timer.removeListener(deviceTable, 0);
	}//removeTimer
}//EHSUDPConnectionManagerImpl
