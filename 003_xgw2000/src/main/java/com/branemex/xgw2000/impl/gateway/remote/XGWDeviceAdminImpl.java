package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.XGWDeviceAdmin;
import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.branemex.xgw2000.services.gateway.utils.DeviceOrder;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.ControlUnitAdmin;
import org.mbs.services.cu.spi.ManagedControlUnit;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.EHSModemController;
import org.mbs.services.ehs.EHSNetworkController;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Implementation of the Appliance Admin service that supplies the web 
 * administration with information and functionality for retrieving information
 * and performing different operations on the backend
 */
public class XGWDeviceAdminImpl implements XGWDeviceAdmin, TimerListener {
	/**
	 * Error code in case the modem is in offline state and no devices can be 
	 * fetched 
	 */
	public final static int NO_EHS_MODEM_ERROR = -30001;
	private static final String[] RES_TYPE = new String[] {"gateway.system"};
	private static final String[] GW_RES_TYPES = new String[] {"webadmin"};
	/**
	 * Selects ManagedControlUnit services whose device.type is ehs. Both device list methods use
	 * it, so they agree on which driver CUs count.
	 */
	private static final String CU_FILTER = new StringBuffer()
			.append("(")
			.append("&")
			.append("(").append("device.type").append('=').append("ehs").append(')')
			.append('(').append(Constants.OBJECTCLASS).append('=').append(ManagedControlUnit.class.getName()).append(')')
			.append(")")
   .toString();
	/** 
	 * the EHS modem is not operational, modem state = offline
	 */
	private static final int MODEM_OFFLINE_STATUS = 5;
	/**
	 * Symbolic name of the appliance registration bundle that is started and
	 * stopped when running on Windows
	 **/
	private static final String SIMULATION_SYMBOLIC_NAME = "xgw2000.gateway.system.appreg";
	// The gateway normal state ID
	private static final int NORMAL_STATE = 0;
	// The gateway initial installation state ID
	private static final int INIT_INSTALLATION_STATE = 1;
	// The gateway sign on to Branemex state ID
	private static final int SIGN_ON_TO_BRANEMEX_STATE = 2;
	// The gateway sign on appliance state ID
	private static final int SIGN_ON_APPLIANCE_STATE = 3;
	// The timer event that repeats the house address distribution
	private static final int DISTRO_MID = 10;
	// The gateway restore factory settings state ID
	private static final int FACTORY_SETTINGS_STATE = 5;
	// The timer event that returns the gateway to the normal state
	private static final int CHANGE_STATE_EVENT = -1;
	private BundleContext bc;
	private EHSNetworkController ehsContr;
	private ControlUnitAdmin cuAdmin;
	private ResourceProvider resProvider;
	private Integer gatewayOperationState;
	private boolean isTimerStarted;
	private long operStartTime;
	private long currentOperTime;
	private HashMap deviceInfo;
	private HashMap roomInfo;
	private HashMap systemInfo;
	private Bundle registrationBundle;

	public XGWDeviceAdminImpl(BundleContext bc, EHSNetworkController ehsContr,
			ControlUnitAdmin cuAdmin, ResourceProvider resProv) {
		this.bc = bc;
		this.ehsContr = ehsContr;
		this.cuAdmin = cuAdmin;
		resProvider = resProv;
		deviceInfo = null;
		roomInfo = null;
		systemInfo = null;
		operStartTime = Time.getTick();
		currentOperTime = 0;
		isTimerStarted = false;
		gatewayOperationState = new Integer(NORMAL_STATE);
	}

	/**
	 * Returns the EHS modem state
	 * 
	 * @see org.mbs.services.ehs.EHSModemController
	 * @return The modem operational state
	 * @throws Exception
	 *             if an unexpected error occured
	 */
	public int getModemStatus() throws Exception {
		return getEHSModemController().getModemState();
	}

	/**
	 * Determines whether the list of connected devices has changed.
	 * This is the case when a device is enrolled or unenrolled.
	 * 
	 * @param cuIDs
	 *            the current device IDs
	 * @return A boolean flag where "true" means that the list of connected
	 *         devices has changed, otherwise "false"
	 */
	public boolean deviceListUpdated(String[] cuIDs) throws Exception {
		// Any doubt is reported as a change: an offline modem or a failed status query both return
		// true.
		try {
			int modemStatus = getModemStatus();
			if (modemStatus == MODEM_OFFLINE_STATUS) {
				return true;
			}
		} catch (Throwable th) {
			return true;
		}
		try {
			ServiceReference[] refs = bc.getAllServiceReferences(ManagedControlUnit.class.getName(), 
					CU_FILTER);
			if (refs == null
					|| cuIDs == null) {
				return true;
			}
			// First compares the counts, then checks that every registered id occurs in cuIDs. A
			// null id or any error also counts as a change.
			if (refs.length != cuIDs.length) {
				return true;
			}
			for (int i = 0; i < refs.length; i++) {
				String id = (String) refs[i]
						.getProperty("mbs.control.id");
				if (id == null) {
					return true;
				} 
				boolean found = false;
				for (int j = 0; j < cuIDs.length; j++) {
					if (cuIDs[j].equals(id)) {
						found = true;
						break;						
					}
				}
				if (!found) {
					return true;
				}
			}
			return false;
		} catch (Throwable th) {
			th.printStackTrace();
			return true;
		}
	}

	/**
	 * Returns the device CUs of all EHS driver CUs
	 * 
	 * @return An array of maps:
	 *         [<DeviceName - Name of the appliance>, <CUType - CU type>, <CUId -
	 *         The CU id>, <FriendlyName>], or null if no driver CU is found
	 * @throws Exception
	 *             if the modem is in offline state and devices cannot be
	 *             fetched
	 * @throws Exception
	 *             if an unexpected error occured
	 */
	public Map[] getDeviceList() throws Exception {
		int modemStatus = getModemStatus();
		// cannot get devices when modem is in offline state
		if (modemStatus == MODEM_OFFLINE_STATUS) {
			throw new RemoteServiceException(
					"Modem is in offline state", NO_EHS_MODEM_ERROR);
		}
		Map[] deviceList = null;
		try {
			ServiceReference[] refs = bc.getAllServiceReferences(ManagedControlUnit.class.getName(), 
						CU_FILTER);
			// When no driver CU is registered, the result is null rather than an empty array.
			if (refs == null) {
				return null;
			}
			String driverCuType = null;
			Map deviceInfo = null;
			ControlUnit deviceCu = null;
			ControlUnit driverCu = null;
			// The collected device CUs 
			Vector deviceControlUnits = new Vector();	
			for (int i = 0; i < refs.length; i++) {
				driverCu = (ControlUnit) bc.getService(refs[i]);
				// if the Driver CU is not found, do no process further
				if(driverCu != null){					
					driverCuType = driverCu.getType();
					String[] cuIdsByDriver = cuAdmin.findControlUnits(driverCuType, null, null);
					for(int j = 0; j < cuIdsByDriver.length; j++){
						deviceCu = cuAdmin.getControlUnit(driverCuType, cuIdsByDriver[j]); 
						if( deviceCu != null ){
							// Several driver CUs may report the same device CU, so duplicates are
							// dropped before sorting.
							if( !deviceControlUnits.contains(deviceCu) )
								deviceControlUnits.add(deviceCu);
						}
						else{
							RemoteHandlerUtils.logNoControlUnit(2,
									Activator.log, driverCuType, cuIdsByDriver[j]);
						}
					}
					// Releases the driver CU obtained above; only references for which getService
					// returned a service are released.
					bc.ungetService(refs[i]);
				}					
			}
			// sorts the device CUs
			ControlUnit[] deviceCUArray = DeviceOrder.sortUnits(deviceControlUnits);
			deviceList = new HashMap[deviceCUArray.length];
			for (int i = 0; i < deviceCUArray.length; i++) {
				int branemexID = GWUtils.getBranemexId(deviceCUArray[i]);
				deviceInfo = new HashMap(6,1);
				// The display name is looked up by the key "branemex." followed by the numeric id,
				// for example "branemex.12".
				deviceInfo.put("DeviceName",resProvider.getString(RES_TYPE,"branemex." + branemexID));
				deviceInfo.put("CUType",deviceCUArray[i].getType());
				deviceInfo.put("CUId",deviceCUArray[i].getId());
				deviceInfo.put("FriendlyName",deviceCUArray[i].queryStateVariable("additionalName"));
				deviceList[i] = deviceInfo;
			}
		} catch (InvalidSyntaxException e) {
		}
		return deviceList;
	}

	/**
	 * Returns all information connected to the selected device
	 * 
	 * @param cuType -
	 *            the type of the selected CU
	 * @param cuID -
	 *            the id of the selected CU
	 * @return A HashMap containing:
	 *         [<DevicePropertyInfo>,Array(HashMap(3)[<Name>,<Value>,<Id>]),
	 *         <RoomInfo>, HashMap(4)[<RoomName>,<RoomID>,<RoomLevel>,
	 *         <FriendlyName>] and <IsCoolingDevice>]
	 * @throws Exception
	 *             if an unexpected error occured
	 */
	public Map getDeviceInfo(String cuType, String cuID) throws Exception {
		ControlUnit deviceCu = cuAdmin.getControlUnit(cuType, cuID);
		if( deviceCu == null ){
			RemoteHandlerUtils.logNoControlUnit(1,
					Activator.log, cuType, cuID);
		}
		// create the info maps
		if (deviceInfo == null) {
			deviceInfo = new HashMap(8, 1);
		}
		if (roomInfo == null) {
			roomInfo = new HashMap(8, 1);
		} else {
			roomInfo.clear();
		}
		ArrayList devicePropertyInfo = new ArrayList(4);
		String localizedPropName = null;			// the localized version of the name
		String roomFriendlyName = null;				// friendly name of the room
		String friendlyName = null;					// friendly name of the device
		String technicalType = null;				// technical type of the device
		String fabricationNumber = null;			// fabrication number of the device
		Object softwareVersion = null;				// software version of the device
		String roomID = null;						// ID of the room
		String roomLevel = null;					// level of the room
		boolean isCoolingDevice = isCoolingDevice(deviceCu);	// flag for cooling device
		// get the friendly name
		friendlyName = (String) deviceCu.queryStateVariable("additionalName");
		roomInfo.put("FriendlyName", friendlyName);
		// get the technical type
		localizedPropName = resProvider.getString(GW_RES_TYPES,
				"infoservice.appinfo.device.technical.type");
		technicalType = (String) deviceCu.queryStateVariable("productModel");		
		if(technicalType == null && !isCoolingDevice){
			// in case there is no technical type set
			technicalType = resProvider.getString(GW_RES_TYPES,
					"infoservice.not.defined");		
		}
		if(!isCoolingDevice){
			createDevicePropertyInfoMap(localizedPropName, technicalType, 
					devicePropertyInfo ,"technicalType");			
		}
		else{
			technicalType = (Activator.infoSrve == null) ? "" :
				Activator.infoSrve.getTechnicalType(deviceCu.
							queryStateVariable("instanceId").toString());
			createDevicePropertyInfoMap(localizedPropName, technicalType, 
					devicePropertyInfo ,"technicalType");
		}
		// get the software version 
		localizedPropName = resProvider.getString(GW_RES_TYPES,
				"infoservice.appinfo.device.software.id");
		softwareVersion = deviceCu.queryStateVariable("softwareVersion");
		// A software version of Integer 0 counts as unset, like null.
		if(softwareVersion == null || ((softwareVersion instanceof Integer) 
				&& ((Integer)softwareVersion).intValue() == 0)){
			// in case there is no software version set
			softwareVersion = resProvider.getString(GW_RES_TYPES,
					"infoservice.unknown");
		}
		createDevicePropertyInfoMap(localizedPropName, softwareVersion,
				devicePropertyInfo);
		// get the fabrication number
		localizedPropName = resProvider.getString(GW_RES_TYPES,
				"infoservice.appinfo.device.fabrication");
		fabricationNumber = (String) deviceCu.queryStateVariable("fabricationNumber");
		if(fabricationNumber == null && !isCoolingDevice){
			// in case there is no fabrication number set
			fabricationNumber = resProvider.getString(GW_RES_TYPES,
					"infoservice.not.defined");
		}
		if(!isCoolingDevice){
			createDevicePropertyInfoMap(localizedPropName, fabricationNumber, 
					devicePropertyInfo ,"fabricationNumber");			
		}
		else{
			fabricationNumber = (Activator.infoSrve == null) ? "" :
				Activator.infoSrve.getFabrication(deviceCu.
							queryStateVariable("instanceId").toString());
			createDevicePropertyInfoMap(localizedPropName, fabricationNumber, 
					devicePropertyInfo ,"fabricationNumber");
		}
		// get the room name
		roomFriendlyName = (String) deviceCu.queryStateVariable("roomName"); 
		if( roomFriendlyName != null )
			roomInfo.put("RoomName", roomFriendlyName);
		// get the room id
		roomID = (String) deviceCu.queryStateVariable("roomId");
		if( roomID != null )	
			roomInfo.put("RoomID", String.valueOf(roomID));
		// get the room level
		roomLevel = (String) deviceCu.queryStateVariable("roomLevel");
		if( roomLevel != null )
			roomInfo.put("RoomLevel", String.valueOf(roomLevel));
		Map[] devArray = new HashMap[devicePropertyInfo.size()];
		devicePropertyInfo.toArray(devArray);
		// add the collected information
		deviceInfo.put("DevicePropertyInfo", devArray);
		deviceInfo.put("RoomInfo", roomInfo);
		deviceInfo.put("IsCoolingDevice", isCoolingDevice ? Boolean.TRUE : Boolean.FALSE);
		return deviceInfo;
	}

	/**
	 * Represents the function for setting the settings of the selected
	 * device
	 * 
	 * @param cuType -
	 *            the type of the selected CU
	 * @param cuID -
	 *            the id of the selected CU
	 * @param settings -
	 *            a HashMap that contains the information that will be changed
	 *            for the selected CU : [<RoomName>, <RoomID>, <RoomLevel>,
	 *            <FriendlyName>, <FabricationNumber>, <TechnicalType>]
	 * @throws Exception
	 *             if an unexpected error occured
	 */
	public void setDeviceInfo(String cuType, String cuID, Map settings)
			throws Exception {
		ControlUnit deviceCu = cuAdmin.getControlUnit(cuType, cuID);
		if(deviceCu == null){
			RemoteHandlerUtils.logNoControlUnit(1,
					Activator.log, cuType, cuID);
			return;
		}
		// Only keys present with a non-null value are applied; the others leave the CU unchanged.
		String newRoomName = (String) settings.get("RoomName");
		if (newRoomName != null) {
			deviceCu.invokeAction("setRoomName", (Object) newRoomName);
		}
		String newRoomID = (String) settings.get("RoomID");
		if (newRoomID != null) {
			deviceCu.invokeAction("setRoomId", (Object) newRoomID);
		}
		String newRoomLevel = (String) settings.get("RoomLevel");
		if (newRoomLevel != null) {
			deviceCu.invokeAction("setRoomLevel", (Object) newRoomLevel);
		}
		String newFriendlyName = (String) settings.get("FriendlyName");
		if (newFriendlyName != null) {
			deviceCu.invokeAction("setAdditionalName", (Object) newFriendlyName);
		}
		// Fabrication number and technical type are stored through Activator.infoSrve, not the CU.
		// They are dropped when that service is absent.
		String fabNum = (String) settings.get("FabricationNumber");
		if(fabNum != null){
			String instanceId = deviceCu.queryStateVariable(
					"instanceId").toString();
			if (Activator.infoSrve != null){
				Activator.infoSrve.setFabrication(instanceId, fabNum);
			}
		}
		String techType = (String) settings.get("TechnicalType");
		if (techType != null) {
			String instanceId = deviceCu.queryStateVariable(
					"instanceId").toString();
			if (Activator.infoSrve != null){
				Activator.infoSrve.setTechnicalType(instanceId, techType);
			}			
		}
	}
	
	/**
	 * Creates a map containing the name/value pairs of a device property
	 * @param name - The name of the property
	 * @param value - The value of the property
	 * @param deviceProperties - The array of properties to which if will be added
	 */
	private void createDevicePropertyInfoMap(String name, Object value, 
			ArrayList deviceProperties){
		createDevicePropertyInfoMap(name, value, deviceProperties, null);
	}	
	
	/**
	 * Creates a map containing the name/value pairs of a device property
	 * @param name - The name of the property
	 * @param value - The value of the property
	 * @param deviceProperties - The array of properties to which if will be added
	 * @param id - The id of the property, may be null
	 */	
	private void createDevicePropertyInfoMap(String name, Object value, 
			ArrayList deviceProperties, String id){
		// A null value is shown as an empty string. Other values must be Integer or String, or the
		// cast throws ClassCastException.
		if(value == null){
			value = "";
		}
		Map deviceProperty = new HashMap(4,1);
		deviceProperty.put("Name", name);
		String str = null;
		if(value instanceof Integer){
			str = ((Integer)value).toString();
		}
		else{
			str = (String)value;
		}
		deviceProperty.put("Value", str);
		if(id != null){
			deviceProperty.put("Id", id);
		}
		deviceProperties.add(deviceProperty);		
	}

	// Request for represent the Sign on to Branemex Operation
	public void signOnToBranemex() throws Exception {
		// initialize the paramters that are needed for the state timer
		startStateTimer(240000);
		// get the controller
		EHSModemController modemController = getEHSModemController();

		try {
			modemController.resetModem((byte) 100);
		} catch (Exception e) {
			logCanNotResetModem(e);
		}

		/* update system state */
		setSystemState(new Integer(SIGN_ON_TO_BRANEMEX_STATE));
		// unregister all devices
		unenrollAllDevices();
	}
	
	/**
	 * Unenrolls all devices
	 * @throws EHSException - If an unexpected error occures 
	 */
	private void unenrollAllDevices() throws EHSException {
		// The enumeration is copied before any device is unenrolled. A failure on one device is
		// logged and the loop moves on to the next.
		Enumeration devs = ehsContr.getAvailableDevices();
		Vector v = new Vector();
		if (devs != null) {
			while (devs.hasMoreElements())
				v.addElement(devs.nextElement());
		}

		if (v.size() > 0) { // Some devices are enrolled into EHS.
			for (int i = 0; i < v.size(); i++)
				try {
					ehsContr.unenrolDevice((EHSDevice) v.elementAt(i));
				} catch (EHSException e) {
					Activator.log.error("[EHS Admin] Unexcpected error: " + e, e);
				}
		}
	}

	// Request for represent the Initial gateway operation
	public void initialInstallation() throws Exception {
		// Returns without starting the timer or changing state when the gateway is already
		// initialized.
		if( isInitialized() ){
			return;
		}
		// initialize the parameters that are needed for the state timer
		startStateTimer(180000);
		// get the controller
		EHSModemController modemController = getEHSModemController();
		// performs initial gateway installation
		modemController.createHouseAddress();
		// update system state
		setSystemState(new Integer(INIT_INSTALLATION_STATE));
		checkSimulationBundle(true);
	}
	
	/**
	 * Checks if the timer has already been started and no other operation is executing,
	 * otherwise throws an exception
	 * @throws Exception - In case the timer is already started
	 */
	private void checkTimerStarted() throws Exception {
		if ( isTimerStarted ) {
			throw new Exception("The timer has already been started and "
					+ "another action is executing");
		}
		isTimerStarted = true;
	}

	public void signOnAppliance() throws Exception {
		// initialize the paramters that are needed for the state timer
		startStateTimer(120000);
		// get the controller
		EHSModemController modemController = getEHSModemController();
		// perform house address distribution
		modemController.distributeHouseAddress();
		// start the distribution timer
		setSystemState(new Integer(SIGN_ON_APPLIANCE_STATE));
		// Schedules one extra house address distribution 60000 after this one. That callback
		// returns without touching the state or the timer flag.
		TimerRef.notifyAfter(this, 60000, DISTRO_MID);
		checkSimulationBundle(true);
	}

	public void simpleSignOnAppliance() throws Exception {
		// get the controller
		EHSModemController modemController = getEHSModemController();
		// perform house address distribution
		modemController.distributeHouseAddress();
		System.out.println("Simple SignOn Called...");
		checkSimulationBundle(true);
	}

	public void updateAppliancesList() throws Exception {
		try {
			// enumerate the EHS devices again to get updated devices
			cuAdmin.invokeAction("EHS Stack", "EHS_Stack_CU", "enrollAllDevices", null);
    	} catch (Throwable th) {
			Activator.log.error("[EHS Admin] Unexcpected error while refreshing device list: " + th, th);
    	}
	}
	
	public void restoreFactorySettings() throws Exception {
		// initialize the paramters that are needed for the state timer		
		startStateTimer(180000);
		// update the states
		setSystemState(new Integer(FACTORY_SETTINGS_STATE));
		
		// Unenrolling and the modem reset run on a pool thread, so this method returns, and the
		// bundle below may be stopped, before they finish. Failures there are only logged. The
		// state and timer are already set at this point.
		Activator.threadPool.execute(new Runnable() {
			public void run() {
				try {
					// get the EHS modem controller first
					EHSModemController modemController = getEHSModemController();
					// de-enroll all the devices
					unenrollAllDevices();
					setInitialized(false);					
					try {
						modemController.resetModem((byte) 1);
						modemController.resetModem((byte) -1);
					} catch (Exception e) {
						logCanNotResetModem(e);
					}
		    	} catch (Throwable th) {
					Activator.log.error("[EHS Admin] Unexcpected error while performing modem reset: " + th, th);
		    	}
			}			
		}, "Unenrollment Thread");		
		checkSimulationBundle(false);		
	}
	
	/**
	 * Starts or stops the appliance registration bundle when running on Windows.
	 * @param toStart boolean, if true the appreg bundle will be started otherwise - stopped.
	 */
	private void checkSimulationBundle(boolean toStart) {
		// Only has an effect on Windows. The bundle is looked up once by symbolic name and then
		// cached, and start or stop failures are ignored.
		if (CommonUtils.isWindows()) {
			if (registrationBundle == null) {
				Bundle bundles[] = bc.getBundles();
				for (int i = bundles.length - 1; i > -1; i--) {
					if (SIMULATION_SYMBOLIC_NAME
							.equals(bundles[i].getSymbolicName())) {
						registrationBundle = bundles[i];
						break;
					}
				}
			}
			if (registrationBundle != null) {
				try {
					if (toStart) {
						registrationBundle.start();
					} else {
						registrationBundle.stop();
					}
				} catch (Throwable th) {
					//ignore
				}
			}
		}
	}

	// sets the initialized state of the gateway
	public void setInitialized(boolean initialized) {
		Activator.setInitilized(initialized);
	}

	public boolean isInitialized() {
		return Activator.isInitialized();
	}
	
	/**
	 * Returns the EHSModemController
	 * @return The found modem controller
	 * @throws Exception if the modem controller is null
	 */
	private EHSModemController getEHSModemController() throws Exception{
		EHSModemController modemController = ehsContr.getEHSModemController();
		if( modemController == null ){
			Activator.log.error("EHSModemController is null", null);
			throw new Exception("EHSModemController is null");	
		}
		return modemController;		
	}
	
	/**
	 * Logs and throws the specified exception
	 * @param e - The exception that will be logged and re-thrown
	 * @throws Exception - The exception that is specified
	 */
	private void logCanNotResetModem(Exception e) throws Exception{
		Activator.log.error("[XGWDeviceAdmin] Unexpected error reset", e);
		// The exception is always rethrown, so the caller skips its remaining steps after a failed
		// reset.
		throw e;
	}
	
	public Map getSystemInfo(){
		// The same map instance is returned on every call and updated in place.
		if( systemInfo == null ){
			systemInfo = new HashMap(2,1);
		}	
		systemInfo.put("State",gatewayOperationState);
		if(gatewayOperationState.intValue() != NORMAL_STATE){
			// if there is current operation running
			long remainingTime = currentOperTime -
				(Time.getTick() - operStartTime);
			systemInfo.put("OperRemainingTime", new Long(remainingTime));
		}
		return systemInfo;
	}
	
	/**
	 * Sets specified state for the gateway
	 * @param systemState - The state that will be set for the gateway
	 */
	private void setSystemState(Integer systemState){
		// Only these five IDs are states. DISTRO_MID and CHANGE_STATE_EVENT are timer events and
		// are rejected here.
		switch (systemState.intValue()) {
		case NORMAL_STATE:
		case INIT_INSTALLATION_STATE:
		case SIGN_ON_TO_BRANEMEX_STATE:
		case SIGN_ON_APPLIANCE_STATE:
		case FACTORY_SETTINGS_STATE:
			gatewayOperationState = systemState;
			break;
		default:
			throw new IllegalArgumentException("Invalid state ID");
		}		
	}
	
	/**
	 * Initializes the time for an operation in the gateway
	 * @param millisecends - The time of the current running operation
	 * @throws Exception - IN case the timer is already started
	 */
	private void startStateTimer(int millisecends) throws Exception {
		Object o = System.getProperty("status.time");
		// get the wait time from the system properties 
		long millis = (o != null) ? Long.parseLong((String) o)
				: millisecends;
		// check is some other operation is running
		checkTimerStarted();
		operStartTime = Time.getTick();
		currentOperTime = millis;
		// start the timer
		TimerRef.notifyAfter(this, millis, CHANGE_STATE_EVENT);
	}

	public void timer(int event) {
		// repeat the house address distribution
		if (event == DISTRO_MID){
			try{
				ehsContr.getEHSModemController().distributeHouseAddress();
			}
			catch(Throwable t){
				
			}
			return;
		}
		// Any event other than DISTRO_MID returns the gateway to the normal state and frees the
		// timer for the next operation.
		setSystemState(new Integer(NORMAL_STATE));
		isTimerStarted = false;
	}
	
	/**
	 * Checks whether the specified device is cooling device
	 * @param deviceCU - The device that will be checked if it is cooling device
	 * @return true if the specified device is cooling device
	 */
	private boolean isCoolingDevice(ControlUnit deviceCU) {
		Short descr = (Short) deviceCU.queryStateVariable("deviceDescriptor");
		// Bits above 15 are masked off, but this leaves the test unchanged because 0x6600 lies
		// within the low 16 bits. All four bits 0x4000, 0x2000, 0x0400 and 0x0200 must be set:
		// 0x6612 gives cooling, 0x4600 does not. A missing deviceDescriptor throws
		// NullPointerException on unboxing.
		int descrInt = descr.shortValue() & 0xFFFF;
		return ( (descrInt & 0x6600) == 0x6600 );
	}
}
