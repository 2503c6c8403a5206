package com.branemex.xgw2000.impl.gateway.ehsudp;

import org.mbs.services.ehs.EHSMessage;

/**
 * This class handles the configuration of the EHS device. It is used
 * when a new EHS device is found. It sends messages for 
 * reading the Basic ID field and extended 0x24 ID field. 
 */
public class EHSUDPEnrollment implements Runnable
{
	/**
	 * The device being enrolled; its address is the key used for every report back to the device
	 * table.
	 */
	protected EHSUDPDevice device;
	
	protected EHSUDPDeviceTable devTable;
	
	protected EHSUDPConnectionManagerImpl conMan;
	
	/**
	 * Set by dataReceived on the receiving thread and read by run after each wait, so run only
	 * moves on once the matching reply has been stored.
	 */
	boolean basicRead = false;
	boolean extendedRead = false;
	
	/**
	 * Static, so shared by every enrollment. The header bytes of the shared static command arrays
	 * are patched and sent under it, so two enrollments cannot interleave their writes before a
	 * send.
	 */
	static Object sync = new Object();
	
	/**
	 * Constructor. Creates an instance of the EHS Device Configurator.
	 * 
	 * @param device The device to configurate.
	 * @param devTable The table which contains the devices.
	 * @param conMan The current connection manager for communicating with the device.
	 */
	protected EHSUDPEnrollment(EHSUDPDevice device, EHSUDPDeviceTable devTable, EHSUDPConnectionManagerImpl conMan)
	{
		this.device = device;
		this.devTable = devTable;
		this.conMan = conMan;
	}
	
	/**
	 * The run method of this runnable. The configurator runs in a separate 
	 * thread and handles the reading of the Basic Id and Extended ID 0x24
	 * field.
	 */
	public void run()
	{
		try
		{
			synchronized(sync)
			{
				int ha = conMan.getHouseAddress();
				int session = conMan.getSessionID();
				// Bytes 1-2 carry the house address and bytes 4-5 the session ID, high byte first.
				// For example, house address 0x1234 gives 0x12, 0x34.
				EHSUDPFrameManager.EHS_BASIC_IDENT_CMD[1] = (byte)((ha>>8)&0xFF);
				EHSUDPFrameManager.EHS_BASIC_IDENT_CMD[2] = (byte)((ha)&0xFF);
				EHSUDPFrameManager.EHS_BASIC_IDENT_CMD[4] = (byte)((session>>8)&0xFF);
				EHSUDPFrameManager.EHS_BASIC_IDENT_CMD[5] = (byte)(session&0xFF);
				device.sendMessage(EHSUDPFrameManager.EHS_BASIC_IDENT_CMD);
			}
			
			// The wait ends on notify from dataReceived or after enrollTimeout ms (none when the
			// answer came before it). Both cases fall through, so the flag has to be checked afterwards.
			synchronized(this)
			{
				try
				{
					if (!basicRead) wait(EHSUDPConfiguration.enrollTimeout);
				}
				catch(Throwable t)
				{}
			}// wait the data
			
			// One retry. The basic ID is requested at most twice, each time waiting up to
			// enrollTimeout.
			if(!basicRead)
			{
				synchronized(sync)
				{
					int ha = conMan.getHouseAddress();
					int session = conMan.getSessionID();
					EHSUDPFrameManager.EHS_BASIC_IDENT_CMD[1] = (byte)((ha>>8)&0xFF);
					EHSUDPFrameManager.EHS_BASIC_IDENT_CMD[2] = (byte)((ha)&0xFF);
					EHSUDPFrameManager.EHS_BASIC_IDENT_CMD[4] = (byte)((session>>8)&0xFF);
					EHSUDPFrameManager.EHS_BASIC_IDENT_CMD[5] = (byte)(session&0xFF);
					device.sendMessage(EHSUDPFrameManager.EHS_BASIC_IDENT_CMD);
				}
				synchronized(this)
				{
					try
					{
						if (!basicRead) wait(EHSUDPConfiguration.enrollTimeout);
					}
					catch(Throwable t)
					{
						EHSUDPActivator.error(new StringBuffer().
							append("[Device Enroller] Error has occurred during enrollment of device: ").
							append(device).
							append(". The error is:").append(t.toString()).toString(), t);
					} // catch
				}
			}
			
			// After the second miss the table is told of the failure and the extended ID is never
			// requested.
			if(!basicRead)
			{
				EHSUDPActivator.error(new StringBuffer().
					append("[Device Enroller] Cannot read the basic ID for device ")
					.append(device.toString()).toString(), null);
				devTable.enrollmentDeviceError(device.address);
				return;
			}
			
			// The extended ID is requested only after the basic ID has been stored.
			synchronized(sync)
			{
				int ha = conMan.getHouseAddress();
				int session = conMan.getSessionID();
				EHSUDPFrameManager.EHS_EXT_IDENT_CMD[1] = (byte)((ha>>8)&0xFF);
				EHSUDPFrameManager.EHS_EXT_IDENT_CMD[2] = (byte)((ha)&0xFF);
				EHSUDPFrameManager.EHS_EXT_IDENT_CMD[4] = (byte)((session>>8)&0xFF);
				EHSUDPFrameManager.EHS_EXT_IDENT_CMD[5] = (byte)(session&0xFF);
				device.sendMessage(EHSUDPFrameManager.EHS_EXT_IDENT_CMD);
			}
			synchronized(this)
			{
				try
				{
					if (!extendedRead) wait(EHSUDPConfiguration.enrollTimeout);
				}
				catch(Throwable t)
				{}
			}// wait for the data
			
			if(!extendedRead)
			{
				synchronized(sync)
				{
					int ha = conMan.getHouseAddress();
					int session = conMan.getSessionID();
					EHSUDPFrameManager.EHS_EXT_IDENT_CMD[1] = (byte)((ha>>8)&0xFF);
					EHSUDPFrameManager.EHS_EXT_IDENT_CMD[2] = (byte)((ha)&0xFF);
					EHSUDPFrameManager.EHS_EXT_IDENT_CMD[4] = (byte)((session>>8)&0xFF);
					EHSUDPFrameManager.EHS_EXT_IDENT_CMD[5] = (byte)(session&0xFF);
					device.sendMessage(EHSUDPFrameManager.EHS_EXT_IDENT_CMD);
				}
				synchronized(this)
				{
					try
					{
						if (!extendedRead) wait(EHSUDPConfiguration.enrollTimeout);
					}
					catch(Throwable t)
					{}
				}// wait for the data
			}// if
			
			if(!extendedRead)
			{
				EHSUDPActivator.error(new StringBuffer().
					append("[Device Enroller] Cannot read the extended ID 0x24 for device ")
					.append(device.toString()).toString(), null);
				devTable.enrollmentDeviceError(device.address);
				return;
			}// if not read
			
			// This is the only path to deviceAdded, and it needs both replies.
			EHSUDPActivator.info(new StringBuffer().
				append("[Device Enroller] Device succesfully added: ")
				.append(device.toString()).toString());
			devTable.deviceAdded(device.address, device);
		}
		catch(Throwable t)
		{
			// Any throwable ends the enrollment as an error reported to the table, like a timeout.
			EHSUDPActivator.error(new StringBuffer().
				append("[Device Enroller] Error has occurred during enrollment of device: ").
				append(device).
				append(". The error is:").append(t.toString()).toString(), t);
			devTable.enrollmentDeviceError(device.address);
			return;
		}// catch
	}
	
	/**
	 * Starts the runnable.
	 */
	protected void start()
	{
		new Thread(this, new StringBuffer().append("[EHS via UDP] Device Enrollment: ").
				append(device.toString()).toString()).start();
	}
	
	/**
	 * Invoked when the Device of this Runnable has received data. The method 
	 * stores the recieved data and notifies this object.
	 *
	 * @param frame The frame received.
	 */
	protected void dataReceived(byte[] frame)
	{
		// Ten bytes is the fixed header, up to the length byte at index 9.
		if(frame == null || frame.length < 10)
		{
			EHSUDPActivator.error(new StringBuffer().
				append("[Device Enroller] Malformed frame received for device: ").
				append(device).toString(), null);
			return;
		}

		/* check for the house address */
		int ha = ((frame[1]<<8)&0xFF00) + (frame[2] & 0xFF);
		if(ha != conMan.getHouseAddress())
		{
			// not for this gateway
			return;
		}

		// check if it is Basic ID (0x0E8D) or Extended ID (0x0E8C) field
		int ehsObj = ((frame[6]<<8)&0xFF00) + (frame[7] & 0xFF);
		// 3725 is 0x0E8D, the object in bytes 6-7 of EHS_BASIC_IDENT_CMD.
		if(ehsObj == 3725)
		{
			if(EHSUDPConfiguration.debug)
				EHSUDPActivator.debug(new StringBuffer().
					append("[Device Enroller] Received the basic ID field for device: ").
					append(device).toString());

			// The basic ID is a fixed 7 bytes starting at offset 10, so at least 17 bytes are
			// needed.
			if(frame.length < 17)
			{
				EHSUDPActivator.error(new StringBuffer().
					append("[Device Enroller] Malformed basic ID frame received for device: ").
					append(device).toString(), null);
				return;
			}
			byte[] basic = new byte[7];
			System.arraycopy(frame, 10, basic, 0, 7);
			device.getEHSDeviceProperties().setBasicIdentification(basic);
			// Set before notify, so the woken run sees it. If no run is waiting yet, the run sees
			// the flag and does not wait.
			basicRead = true;
			synchronized(this)
			{
				try
				{
					notify();
				}
				catch(Throwable t)
				{}
			}
		}
		else if(ehsObj == 3724)
		{
			if(EHSUDPConfiguration.debug)
				EHSUDPActivator.debug(new StringBuffer().
					append("[Device Enroller] Received the extended ID field 0x24 for device: ").
					append(device).toString());

			// Byte 9 gives the payload length. For example, len 5 needs at least 15 bytes.
			int len = frame[9] & 0xFF;
			if(frame.length < 10 + len)
			{
				EHSUDPActivator.error(new StringBuffer().
					append("[Device Enroller] Malformed extended ID frame received for device: ").
					append(device).toString(), null);
				return;
			}
			// Stored with the field number 0x24 first, the field asked for by the last byte of
			// EHS_EXT_IDENT_CMD. For example, len 3 gives {0x24, f[10], f[11], f[12]}.
			byte[] data = new byte[len + 1];
			data[0] = 0x24;
			System.arraycopy(frame, 10, data, 1, len);
			device.getEHSDeviceProperties().setExtendedIdentification(data);
			extendedRead = true;
			synchronized(this)
			{
				try
				{
					notify();
				}
				catch(Throwable t)
				{}
			}
		}
		else // any other EHS object is passed on as a device event
		{
			// Other objects from a device still in enrollment are passed on as device events.
			EHSMessage mess = EHSUDPFrameManager.createMessage(frame);
			if(mess == null)
			{
				EHSUDPActivator.error(new StringBuffer().
					append("[Device Enroller] Malformed frame received for device: ").
					append(device).toString(), null);
				return;
			}
			conMan.ehsTableEventHandler.notifyDeviceEvent(device.getEHSDeviceProperties(), mess);
		}// else
	}
}
