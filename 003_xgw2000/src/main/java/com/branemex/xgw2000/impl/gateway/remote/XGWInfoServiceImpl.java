package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.XGWInfoService;
import com.branemex.xgw2000.services.gateway.infoservice.InfoService;
import com.branemex.xgw2000.services.gateway.utils.DeviceOrder;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.ControlUnitAdmin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Implementation of the {@link XGWInfoService}.
 * 
 * @see XGWInfoService
 * @see InfoService
 */
public class XGWInfoServiceImpl implements XGWInfoService {

    /**
     * Resource type for the system bundle.
     */
    private static final String[] RES_TYPE = new String[] { "gateway.system" };

    /**
     * Resource type for the WebAdmin bundle.
     */
    private static final String[] GW_RES_TYPES = new String[] { "webadmin" };

    /**
     * Filter for control units.
     */
    private static final String CU_FILTER
        = new StringBuffer().append("(&")
                            .append('(')
                            .append("device.type")
                            .append('=')
                            .append("ehs")
                            .append(')')
                            .append('(')
                            .append("objectClass")
                            .append('=')
                            .append(((XGWInfoServiceImpl.managedControlUnitClass == null) ? XGWInfoServiceImpl.managedControlUnitClass = classForName("org.mbs.services.cu.spi.ManagedControlUnit") : XGWInfoServiceImpl.managedControlUnitClass).getName())
                            .append(')')
                            .append(')').toString();                           

    /**
     * {@link ControlUnitAdmin} service.
     */
    private ControlUnitAdmin cuAdmin;

    /**
     * {@link ResourceProvider} service.
     */
    private ResourceProvider resProvider;

    /**
     * {@link InfoService} service.
     */
    private InfoService infoService;

    /**
     * {@link BundleContext} instance.
     */
    private BundleContext bc;

    /**
     * Simple constructor.
     * 
     * @param bc
     *            a valid {@link BundleContext} instance.
     * @param cuAdmin
     *            a valid {@link ControlUnitAdmin} instance.
     * @param resProv
     *            valid {@link ResourceProvider} instance.
     * @param infoService
     *            valid {@link InfoService} instance.
     */
    public XGWInfoServiceImpl(final BundleContext bc, final ControlUnitAdmin cuAdmin, final ResourceProvider resProv,
            final InfoService infoService) {
        // Stored as given, with no null checks. Later methods dereference cuAdmin, resProvider and
        // infoService directly.
        this.bc = bc;
        this.cuAdmin = cuAdmin;
        this.infoService = infoService;
        this.resProvider = resProv;
    }

    /**
     * @see XGWInfoService#getDeviceList() XGWInfoService#getDeviceList
     */
    public Map[] getDeviceList() throws Exception {
        ControlUnit deviceCUArray[];

        Map[] deviceList = null;

        int i;
        int branemexID;

        Vector deviceControlUnits;

        deviceControlUnits = getDeviceCUList();

        deviceCUArray = DeviceOrder.sortUnits(deviceControlUnits);

        // One entry per sorted unit. The loop fills every index, so no null entries remain.
        deviceList = new HashMap[deviceCUArray.length];

        for (i = 0; i < deviceCUArray.length; i++) {
            branemexID = GWUtils.getBranemexId(deviceCUArray[i]);
            // Capacity 7 at load factor 1 holds the six keys put below without resizing.
            Map deviceInfo = new HashMap(7, 1);
            // The resource key is built from the id; an id of 5 gives "branemex.5".
            deviceInfo.put("DeviceName", this.resProvider.getString(RES_TYPE, "branemex." + branemexID));
            deviceInfo.put("CUType", (deviceCUArray[i]).getType());
            deviceInfo.put("CUId", (deviceCUArray[i]).getId());
            deviceInfo.put("FriendlyName", (deviceCUArray[i]).queryStateVariable("additionalName"));
            // String.valueOf turns a missing instanceId into the text "null" rather than throwing.
            deviceInfo.put("InfoServiceReg", (this.infoService.isActive(String.valueOf((deviceCUArray[i])
                    .queryStateVariable("instanceId")))) ? Boolean.TRUE : Boolean.FALSE);
            
            // The descriptor must be a Number. A missing value throws here and ends the whole
            // call, not just this entry.
            int deviceDescriptor = ((Number) deviceCUArray[i].queryStateVariable("deviceDescriptor")).intValue();
            // Only the exact descriptor 0x5E04 is reported unsupported. getRegistrationURL makes
            // the same test and has to stay in step with this one.
            boolean isSupported = (deviceDescriptor == 0x5E04) ? false : true;
            deviceInfo.put("IsSupported", (isSupported) ? Boolean.TRUE : Boolean.FALSE);
            
            deviceList[i] = deviceInfo;
        }

        return deviceList;
    }
    
    /**
     * Lists the Branemex control units available in the field.
     * 
     * @return a vector containing each {@link ControlUnit} found, or
     *         <code>null</code> if no managed control unit is registered.
     */
    private Vector getDeviceCUList() throws Exception {
        ServiceReference[] refs;

        Vector deviceControlUnits = new Vector();

        try {
            // Returns null, not an empty vector, when no managed control unit matches, so callers
            // have to tell the two apart.
            if ((refs = bc.getAllServiceReferences(((managedControlUnitClass == null) ? managedControlUnitClass = classForName("org.mbs.services.cu.spi.ManagedControlUnit") : managedControlUnitClass)
                    .getName(), CU_FILTER)) == null)
                return null;

            // Locals
            String driverCuType = null; // The driver control unit type
            ControlUnit deviceCu = null; // The device control unit
            ControlUnit driverCu = null; // The driver control unit
            for (int i = 0; i < refs.length; i++) {

                // Check CU services
                driverCu = (ControlUnit) this.bc.getService(refs[i]);
                // getService yields null when the service has gone away since the lookup. That
                // reference is skipped and needs no ungetService.
                if (driverCu != null) {
                    driverCuType = driverCu.getType(); // Get managed CU type
                    // Get all physical CU IDs
                    String[] cuIdsByDriver = this.cuAdmin.findControlUnits(driverCuType, null, null);
                    for (int j = 0; j < cuIdsByDriver.length; j++) {
                        // Get the physical CU
                        deviceCu = this.cuAdmin.getControlUnit(driverCuType, cuIdsByDriver[j]);
                        if (deviceCu != null) {
                            // Duplicates are found through equals, so a device unit reached
                            // through two driver references is listed once.
                            if (!deviceControlUnits.contains(deviceCu)) {
                                deviceControlUnits.add(deviceCu);
                            }
                        } else {
                            RemoteHandlerUtils.logNoControlUnit(2, Activator.log, driverCuType, cuIdsByDriver[j]);
                        }
                    } // for cuIdsByCuType
                    // Releases the driver service obtained above, once for each successful
                    // getService.
                    this.bc.ungetService(refs[i]);
                }
            }
        } catch (InvalidSyntaxException e) {
            // Cannot happen
        }
        return deviceControlUnits;
    }

    /**
     * @see XGWInfoService#getDeviceInfo(String, String) XGWInfoService#getDeviceInfo
     */
    public Map getDeviceInfo(String cuType, String cuID) throws Exception {
        String[] transmittedFaults;

        ControlUnit deviceCu = cuAdmin.getControlUnit(cuType, cuID);
        if (deviceCu == null) {
            RemoteHandlerUtils.logNoControlUnit(1, Activator.log, cuType, cuID);
        }

        // Capacity 2 at load factor 1 fits the two keys, "DeviceInfo" and "TransmittedFaults".
        Map deviceInfo = new HashMap(2, 1);
        // Three property entries are added below: technical type, software id and fabrication
        // number.
        ArrayList devicePropertyInfo = new ArrayList(4);

        Object softwareVersion;
        String localizedPropName = null;

        Dictionary faults;

        String fabricationNumber = null;

        boolean isCooling;

        String technicalType = null;

        isCooling = isCoolingDevice(deviceCu);

        localizedPropName = resProvider.getString(GW_RES_TYPES, "infoservice.appinfo.device.technical.type");
        // Cooling devices take the technical type from the info service by instanceId, others from
        // the productModel state variable. The same split is used for the fabrication number
        // below.
        technicalType = (isCooling) ? infoService.getTechnicalType(deviceCu.queryStateVariable("instanceId")
                .toString()) : deviceCu.queryStateVariable("productModel").toString();
        // A null or empty value is shown as the localized "not defined" text.
        if ((technicalType == null) || (technicalType.length() == 0)) {
            technicalType = resProvider.getString(GW_RES_TYPES, "infoservice.not.defined");
        }
        
        createDevicePropertyInfoMap(localizedPropName, technicalType, devicePropertyInfo);

        softwareVersion = deviceCu.queryStateVariable("softwareVersion");

        /*
         * Tests if the software version is unknown
         */
        if ((softwareVersion == null) 
                || ((softwareVersion instanceof Integer) && (((Integer) softwareVersion).intValue() == 0)))
            softwareVersion = resProvider.getString(GW_RES_TYPES, "infoservice.unknown");

        localizedPropName = resProvider.getString(GW_RES_TYPES, "infoservice.appinfo.device.software.id");

        // createDevicePropertyInfoMap accepts only an Integer or a String value.
        createDevicePropertyInfoMap(localizedPropName, softwareVersion, devicePropertyInfo);

        localizedPropName = resProvider.getString(GW_RES_TYPES, "infoservice.appinfo.device.fabrication");

        fabricationNumber = (isCooling) ? infoService.getFabrication(deviceCu.queryStateVariable("instanceId")
                .toString()) : (String) deviceCu.queryStateVariable("fabricationNumber");  

        // fallback for an empty fabrication number
        if((fabricationNumber == null) || (fabricationNumber.length() == 0)) {
            fabricationNumber = resProvider.getString(GW_RES_TYPES, "infoservice.not.defined");
        }

        createDevicePropertyInfoMap(localizedPropName, fabricationNumber, devicePropertyInfo);

        // Keys of this dictionary are millisecond timestamps as strings, and each value is a fault
        // text.
        faults = infoService.getTransmittedFaults(deviceCu.queryStateVariable("instanceId").toString());

        transmittedFaults = null;
        if ((faults != null) && (faults.size() > 0)) {
            String date;
            String fault;
            String number;

            Vector items;
            
            Date d;

            int index = 0;

            // Sized to the key count. sort returns every key, so every index is filled.
            transmittedFaults = new String[faults.size()];

            items = new Vector();

            items = sort(faults.keys());

            d = new Date();

            for (int i = 0; i < items.size(); i++) {
                number = (String) items.elementAt(i);

                // Long.valueOf throws NumberFormatException for a key that is not a decimal
                // number.
                d.setTime(Long.valueOf(number).longValue());
                date = Activator.dateFormat.format(d); // long -> Date -> format
                fault = (String) faults.get(number);

                // The first character of the value is dropped. "AF1" gives "<date> - F1", and a
                // one-character value gives the date alone.
                if (fault.length() == 1) {
                    transmittedFaults[index++] = date;
                } else {
                    transmittedFaults[index++] = date + " - " + fault.substring(1);
                }
            }
        }

        // The array has exactly the list's size, so toArray fills it in place.
        Map[] devArray = new HashMap[devicePropertyInfo.size()];

        devicePropertyInfo.toArray(devArray);

        deviceInfo.put("DeviceInfo", devArray);

        // The key is present only when at least one fault was transmitted.
        if (transmittedFaults != null)
            deviceInfo.put("TransmittedFaults", transmittedFaults);

        return deviceInfo;
    }

    /**
     * Sorts the given Enumeration of date-strings in milliseconds, and returns
     * it as a Vector sorted with the latest date in front.
     * - the dates are coded as Long (milliseconds) GMT
     * 
     * @param dates
     *            Enumeration of Strings representing dates in milliseconds
     *            GMT.
     * @return a sorted Vector of String containing date in milliseconds
     */
    private Vector sort(Enumeration dates) {

        // Insertion into a vector kept in descending order. The order is that of String.compareTo,
        // which matches time order only for keys of equal length: "999" sorts ahead of "1000".
        String current;
        String tmpCurrent;

        Vector toReturn = new Vector(7);

        boolean added;

        while (dates.hasMoreElements()) {
            current = (String) dates.nextElement();

            added = false;
            for (int i = 0; i < toReturn.size(); i++) {
                tmpCurrent = (String) toReturn.elementAt(i);
                // The strict comparison places an equal key after the ones already present.
                if (current.compareTo(tmpCurrent) > 0) {
                    toReturn.insertElementAt(current, i);
                    added = true;
                    break;
                }
            }
            if (!added) {
                toReturn.addElement(current);
            }
        }

        return toReturn;
    }

    /**
     * @see XGWInfoService#getRegistrationURL() XGWInfoService#getRegistrationURL
     */
    public String getRegistrationURL() {
        // The result has the form base?fabno=A&fabno=B&forward=infoservice. With no qualifying
        // device it is base?forward=infoservice.
        String regURL = infoService.getRegistrationURL();
        
        boolean added = false;
        
        try {
            String fabrNumber;
            String instanceId;
            String fabno;

            Vector devices = getDeviceCUList();
            
            regURL += "?";
            for (int i = 0; i < devices.size(); i++) {
                ControlUnit cu = (ControlUnit) devices.elementAt(i);
                
                instanceId = String.valueOf((cu).queryStateVariable("instanceId"));

                int deviceDescriptor = ((Number) cu.queryStateVariable("deviceDescriptor")).intValue();
                // The same single excluded descriptor as in getDeviceList.
                boolean notSupported = (deviceDescriptor == 0x5E04) ? true : false;                
                
                if (!notSupported && infoService.isActive(instanceId)) {
                    fabrNumber = (String) cu.queryStateVariable("fabricationNumber");
                    if (fabrNumber == null) {
                        // The info service is asked only when the device has no fabricationNumber
                        // state variable.
                        fabrNumber = infoService.getFabrication(String.valueOf(instanceId));
                    }
                    
                    // The number is trimmed, and a blank one counts as absent and adds no
                    // parameter.
                    fabno = (fabrNumber == null) ? null : (fabrNumber.trim().length() == 0) ? null : fabrNumber.trim();
                    if (fabno != null) {
                        if (added) {
                            regURL += "&";
                        }
                        regURL += "fabno=" + fabno;
                        added = true;
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, including a null device list, keeps what was appended so far.
            // "forward=infoservice" is still added below.
            Activator.log.error("Can't find control unit ", e);
        }
        
        if (added)
            regURL += "&";
        
        regURL += "forward=infoservice";
        return regURL; 
    }

    /**
     * Wraps one name/value pair into a map and adds it to the list. An Integer value is turned
     * into text, any other value is cast to String, and null stays null.
     */
    private void createDevicePropertyInfoMap(String name, Object value, ArrayList deviceProperties) {
        Map deviceProperty = new HashMap(2, 1);

        deviceProperty.put("Name", name);

        String str = null;

        if (value instanceof Integer) {
            str = ((Integer) value).toString();
        } else {
            str = (String) value;
        }

        deviceProperty.put("Value", str);

        deviceProperties.add(deviceProperty);
    }

    /**
     * Service interface method. See
     * {@link XGWInfoService#activate() XGWInfoService#activate}.
     */
    public Map[] activate() throws Exception {
        // Activates first, then returns the device list built afterwards.
        this.infoService.activate();
        return getDeviceList();
    }

    /**
     * Service interface method. See
     * {@link XGWInfoService#deactivate() XGWInfoService#deactivate}.
     */
    public void deactivate() {
        this.infoService.deactivate();
    }

    /**
     * Service interface method. See
     * {@link XGWInfoService#isActive() XGWInfoService#isActive}.
     */
    public boolean isActive() {
        return this.infoService.isActive();
    }

    /**
     * Service interface method. See
     * {@link XGWInfoService#activateDevice(String, String)
     * XGWInfoService#activateDevice helpers}.
     */
    public void activateDevice(String cuType, String cuId) {
        // getInstanceId throws IllegalArgumentException for an unknown device before the info
        // service is called.
        this.infoService.activate(getInstanceId(cuType, cuId));
    }

    /**
     * Service interface method. See
     * {@link XGWInfoService#deactivateDevice(String, String)
     * XGWInfoService#deactivateDevice helpers}.
     */
    public void deactivateDevice(String cuType, String cuId) {
        this.infoService.deactivate(getInstanceId(cuType, cuId));
    }

    /**
     * Service interface method. See
     * {@link XGWInfoService#isActiveDevice(String, String)
     * XGWInfoService#isActiveDevice}.
     */
    public boolean isActiveDevice(String cuType, String cuId) {
        return this.infoService.isActive(getInstanceId(cuType, cuId));
    }

    /**
     * @see XGWInfoService#sendEMail(String, String) XGWInfoService#sendEMail
     */
    public boolean sendEMail(String cuType, String cuId) {
        ControlUnit deviceCu;

        deviceCu = this.cuAdmin.getControlUnit(cuType, cuId);
        // Unlike activateDevice, an unknown device gives false instead of an exception.
        if (deviceCu == null) {
            try {
                // A failure while logging is swallowed so that false is still returned.
                RemoteHandlerUtils.logNoControlUnit(1, Activator.log, cuType, cuId);
            } catch (Exception e) {
                // ignored
            }
            return false;
        }

        this.infoService.sendEmail(deviceCu, "ping");

        return true;
    }

    /**
     * Helper method for infoservice device operations
     * 
     * @param typeMgd
     *            the device type
     * @param idMgd
     *            the device id
     * @return the device instanceId
     */
    private String getInstanceId(String typeMgd, String idMgd) {
        ControlUnit cu = this.cuAdmin.getControlUnit(typeMgd, idMgd);
        if (cu != null) {
            // String.valueOf turns a missing instanceId into the text "null".
            return String.valueOf(cu.queryStateVariable("instanceId"));
        } else {
            throw new IllegalArgumentException("The Device [type=" + typeMgd + " id=" + idMgd
                    + "] is not available!");
        }
    }

    /**
     * Returns <code>true</code> if the selected device is a cooling device.
     *  
     * @param deviceCU
     *              the device control unit.
     * @return <code>true</code> if cooling device, otherwise <code>false</code>.
     */
    private boolean isCoolingDevice(ControlUnit deviceCU) {
        // Here the descriptor must be a Short, while getDeviceList accepts any Number.
        Short descr = (Short) deviceCU.queryStateVariable("deviceDescriptor");
        // Widens to the unsigned 16-bit value: (short) 0xE600, which is -6656, becomes 0xE600,
        // which is 58880.
        int descrInt = descr.shortValue() & 0xffff;

        // A unit is a cooling device if all bits of the mask are set
        // in the descriptor:
        //      0110 0110 0000 0000 = 0x6600
        
        return (descrInt & 0x6600) == 0x6600;
    }

    /**
     * Returns the fabrication number of the given device type and id. 
     * @param cuType
     *              The device service type.
     * @param cuID
     *              The device service id.
     * @return java.lang.String The fabrication number of the device. If the 
     * fabrication number is not provided by the device the localized
     * "not defined" text is returned.
     * @throws IllegalArgumentException
     *              if no device has found for given combination of id and type. 
     */
    public String getFabricationNumber(String cuType, String cuID) {
        // Unlike getDeviceInfo, an unknown device throws here before any state variable is read.
        ControlUnit deviceCu = this.cuAdmin.getControlUnit(cuType, cuID);
        if (deviceCu == null) {
            throw new IllegalArgumentException("The Device [type=" + cuType + " id=" + cuID + "] is not available!");
        }

        String fabricationNumber = null;
        boolean isCooling = isCoolingDevice(deviceCu);

        fabricationNumber = (isCooling) ? infoService.getFabrication(deviceCu.queryStateVariable("instanceId")
                .toString()) : (String) deviceCu.queryStateVariable("fabricationNumber");  
        // A null or empty number is replaced by the localized "not defined" text, as in
        // getDeviceInfo.
        if((fabricationNumber == null) || (fabricationNumber.length() == 0)) {
            fabricationNumber = resProvider.getString(GW_RES_TYPES, "infoservice.not.defined");
        }
        
        return fabricationNumber; 
    }
    
    // Class cache fields
    
    static Class managedControlUnitClass;
    /**
     * Helper method for class loading.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
