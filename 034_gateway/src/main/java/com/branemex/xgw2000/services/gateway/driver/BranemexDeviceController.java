/*
 * Sends diagnostic, fault, settings and information requests to an appliance, and keeps room and
 * name details in the device model and its persistent store. Every request goes through
 * _cu_sendMessage with a fixed address and payload, and most first reset the state variable that
 * the reply is expected to fill. Settings reads are serialised through the model's
 * expectedSettingBlock: a new read waits on the model monitor while an earlier block is still
 * pending. Settings writes re-read blocks 0, 1 and 2 afterwards. For the listed washing and
 * cooking types, a failed write is retried on a second address. When the homebus system property
 * is set, both settings operations do nothing.
 */
package com.branemex.xgw2000.services.gateway.driver;

import org.mbs.services.device.abstractdriver.AbstractDeviceController;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.ceced.CecedDeviceController;
import org.mbs.services.ehs.driver.EHSDeviceController;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

/**
 * This class is a controller for a Branemex device
 * 
 */
public class BranemexDeviceController extends CecedDeviceController {
	
	/**
	 * Two-byte payloads for the failure, indication and information requests; all three go out
	 * with the same address and header bytes.
	 */
	private static final byte[] REQ_FAILURE_DATA = {0x00, 0x16};

	private static final byte[] REQ_INDICATION_DATA = {0x00, 0x18};

	private static final byte[] REQ_INFORMATION_DATA = {0x00, 0x14};

	// Device types that receive the fallback settings message
	private final String[]  WASHING_TYPES   = {"DW_G1000", "WM_W2889", "WM_W3889", "TD_T4898"};
	private final String[]  COOKING_TYPES   = {"OV_H4000", "OV_H4680", "OV_H4680_BM", "OV_H5000", "OV_H5000_BM", "ST_X4000", "ST_X4000C", "ST_X5000", "ST_X5000C", "HB_KM_549_554", "IH_KM_549_554"};
	
	/**
	 * Boolean.getBoolean reads a JVM system property, so this is true only when the property is
	 * "true" (case ignored). The field is public and not final, so it can still be changed at
	 * runtime.
	 */
	public static boolean IS_HOMEBUS = Boolean.getBoolean("branemex.homebus.release");
	
	public BranemexDeviceController(EHSDeviceDriver driver, EHSDevice source) {
		super(driver, source);
		// Replaces the confirmation type inherited from the parent after its constructor has run.
		super.confirmationType = 0x30;
	}

	public void _cu_requestElectronicLabel() throws EHSException {
		_cu_requestDiagnosticData(0x80);
	}

	public void _cu_requestHoursOfOperation() throws EHSException {
		_cu_requestDiagnosticData(0x81);
	}

	/**
	 * Only the low 8 bits of blockNumber reach the payload, so 0x80 becomes the byte 0x80.
	 */
	public void _cu_requestDiagnosticData(int blockNumber) throws EHSException {
		// Empties the variable before sending, so an earlier block's data is not left in it.
		model.updateSV("lastDiagnosticData", new byte[0]);
		byte[] data = {(byte)0x01, (byte)0x32, (byte) blockNumber};
		_cu_sendMessage((short) 3726, (byte) 0x40, (byte) 0x20, data);
	}

	public void _cu_requestInfoFaultMemory() throws EHSException {
		model.updateSV("failureInfo", new byte[0]);
		byte[] data = new byte[] {
				0x01, 0x43, (byte) 0x83, 0x28, 0x04, 0x01, 0x00, 0x00, 0x00
		};
		_cu_sendMessage(
				(short) 704,
				(byte) 0x40,
				(byte) 0x20,
				data);
	}

	public void _cu_requestRemoteFailure() throws EHSException {
		model.updateSV("remoteFailure", new byte[0]);
		byte[] data = new byte[] {
				0x01, 0x42, (byte) 0x82, 0x10, 0x00
		};
		_cu_sendMessage(
				(short) 704,
				(byte) 0x40,
				(byte) 0x20,
				data);
	}

	public void _cu_requestRemoteStoredFailure(int storeNumber) throws EHSException {
		model.updateSV("failureTableRead", new byte[0]);
		// The store number is split into two bytes and sent low byte first: 0x0102 gives lowByte
		// 0x02 and highByte 0x01.
		byte lowByte = (byte)(storeNumber&0x00FF);
		byte highByte = (byte)((storeNumber >> 8) & 0x00FF);
		byte[] data = new byte[] {
				0x01, 0x44, (byte)0x84, 0x14, 0x04, 0x01, lowByte, highByte, 0x00
		};
		_cu_sendMessage(
				(short) 704,
				(byte) 0x40,
				(byte) 0x20,
				data);
	}

	/**
	 * Always 0 here; it is protected and not final, so subclasses can return another block.
	 */
	protected int getDiagnosisBlockNumber() {
		return 0;
	}

	public final void _cu_requestSettings(byte blockNumber) throws EHSException {
		if (IS_HOMEBUS) return;

		BranemexDeviceModel mdmodel = (BranemexDeviceModel) model;
		synchronized (mdmodel) {
			// A non-zero value means a settings reply is still expected, so this waits up to 5
			// seconds on the model monitor or until woken, then sends anyway.
			if (mdmodel.expectedSettingBlock != 0) {
				try {
					mdmodel.wait(5000);
				} catch (Exception rdExp) {
					//no actions
				}
			}
			// Zero marks "nothing pending", so a request for block 0 is recorded as 0xff.
			mdmodel.expectedSettingBlock = (blockNumber==0)?(byte)0xff:blockNumber;
			try {
				byte[] data = mdmodel.getRequestSettingsData();
				// The block number goes into byte 5 of the request data the model supplies.
				data[5] = blockNumber;
				_cu_sendMessage((short) 704,
						(byte) 0x40,
						(byte) 0x20,
						data);
			} catch (EHSException e) {
				// Clears the pending mark so the next settings request does not wait for a reply
				// that will never come.
				mdmodel.expectedSettingBlock = 0;
				throw e;
			}
		}
	}

	public final void _cu_requestFailure() throws EHSException {
		byte[] data = REQ_FAILURE_DATA;
		_cu_sendMessage((short) 704,
				(byte) 0x40,
				(byte) 0x20,
				data);
	}

	public void _cu_requestInformation() throws EHSException {
		_cu_sendMessage((short) 704,
				(byte) 0x40,
				(byte) 0x20,
				REQ_INFORMATION_DATA);
	}

	public final void _cu_requestIndication() throws EHSException {
		byte[] data = REQ_INDICATION_DATA;
		_cu_sendMessage((short) 704,
				(byte) 0x40,
				(byte) 0x20,
				data);
	}

	public final void _cu_setRoomName(String roomName) {
		// The name is both set on the model and persisted under the device type and id; unlike
		// room id and level, null or empty is stored as it is.
		model.updateSV("roomName",roomName);
		BranemexDeviceModel.storeString(model.getType(),model.getId(),"roomName", roomName);
	}

	public final void _cu_setRoomId(String roomId) {
		// A null or empty id removes the variable and its stored value, then publishes null; any
		// other value is set and persisted.
		if (roomId == null || roomId.length() == 0) {
			((BranemexDeviceModel) model).removeSVar("roomId");
			BranemexDeviceModel.removeStored(model.getType(),model.getId(), "roomId");
			model.updateSV("roomId", null);
		} else {
			model.updateSV("roomId", roomId);
			BranemexDeviceModel.storeString(model.getType(),model.getId(),"roomId", roomId);
		}
	}

	public final void _cu_setRoomLevel(String roomLevel) {
		if (roomLevel == null || roomLevel.length() == 0) {
			((BranemexDeviceModel) model).removeSVar("roomLevel");
			BranemexDeviceModel.removeStored(model.getType(),model.getId(), "roomLevel");
			model.updateSV("roomLevel", null);
		} else {
			model.updateSV("roomLevel", roomLevel);
			BranemexDeviceModel.storeString(model.getType(),model.getId(),"roomLevel", roomLevel);
		}
	}

	public void start() throws EHSException {
		Number status = (Number) model.queryStateVariable("remoteEnabled");
		// Only when remote control is enabled and the device state needs overriding is a start
		// time of 0 set, and this happens before the parent's start.
		if (status != null && status.byteValue() == 15) { //remote enabled
			status = (Number) model.queryStateVariable("deviceState");
			if (status != null && status.intValue() == 4) { //device state needs to be overridden
				setStartTime(0, true);
			}
		}
		super.start();
	}

	/**
	 * Exact, case-sensitive comparison against each entry in turn.
	 */
	private boolean containedInTypes(String data, String[] array) {
		for (int i=0;i<array.length;i++) {
			if (data.equals(array[i])) {
				return true;
			}
		}
		return false;
	}

	public void _cu_setSetting(int type, int value) throws EHSException {
		if (IS_HOMEBUS) return;
		// For time settings 0 to 0x0E a value with a non-zero low byte is moved into the high
		// byte: 0x0012 becomes 0x1200 and is sent as 0x12, 0x00, while 0x1200 is sent unchanged.
		if (type >= 0 && type <= 0x000E) { //time settings
			if ((value & 0x00FF) != 0) value = (value << 8); //fix for time settings
		}
		try {
			// Type and value are each sent as two bytes, high byte first, so only their low 16
			// bits reach the device.
			byte[] data = new byte[] {
					0x02, 0x20, 0x0B, 0x04, (byte)(type>>8), (byte)(type), (byte)(value>>8), (byte)(value)
			};
			_cu_sendMessage(
					(short) 704,
					(byte) 0x00,
					(byte) 0x00,
					data);

			//request the settings again
			_cu_requestSettings((byte) 0x00);
			// Block 1 is requested only after block 0's request has returned.
			_cu_requestSettings((byte) 0x01);
			_cu_requestSettings((byte) 0x02);
		} catch ( EHSException ehse ) {
			// Types outside both lists get the original error; listed types retry the write on
			// their own address.
			if (!containedInTypes(model.getType(),COOKING_TYPES) && !containedInTypes(model.getType(),WASHING_TYPES)) throw ehse;
			byte[] data = null;
			try {
				data = new byte[] {
						0x0f, 0x0b, 0x04, (byte)(type>>8), (byte)(type), (byte)(value>>8), (byte)(value)
				};
				String mType = model.getType();
				if (containedInTypes(mType,COOKING_TYPES))
					_cu_sendMessage(
							(short) 24193,
							(byte) 0x00,
							(byte) 0x00,
							data);
				else if(containedInTypes(mType,WASHING_TYPES))
					_cu_sendMessage(
							(short) 22145,
							(byte) 0x00,
							(byte) 0x00,
							data);
				// After the fallback write, waits up to 5 seconds on the model and then re-reads
				// the three blocks; any error here is dropped.
				try {
					synchronized (model) {
						model.wait(5000);
						_cu_requestSettings((byte) 0x00);
						_cu_requestSettings((byte) 0x01);
						_cu_requestSettings((byte) 0x02);
					}
				} catch (Exception rdExp) {
					//no actions
				}
			} 
			catch (EHSException e)
			{
				try {
					synchronized (model) {
						model.wait(5000);
						_cu_requestSettings((byte) 0x00);
						_cu_requestSettings((byte) 0x01);
						_cu_requestSettings((byte) 0x02);
					}
				} catch (Exception rdExp) {
					//no actions
				}
				// Even when the fallback send fails, the blocks are re-read first and then the
				// fallback's error, not the first one, is thrown.
				throw e;
			}
		}
	}

	public void _cu_setAdditionalName(String name) throws Exception{
		if (name == null) {
			throw new IllegalArgumentException("null name");
		}

		// Only the trimmed length is limited, and the trimmed name is passed on.
		if(name.trim().length() > MAX_NAME_SIZE){
			throw new IllegalArgumentException("The name length is bigger than the maximum allowed size!");
		}
		super._cu_setAdditionalName(name.trim());
	}

	public static final int MAX_NAME_SIZE = 22;


}
