/*
 * Wraps one home-bus control unit for an admin web interface. It reads the unit's state variables
 * and renders them as XML fragments: a short state summary with phase and time keys, and a
 * detailed view built from subclass-supplied keys and actions, plus optional smart-grid load
 * details. It also runs named actions from HTTP query parameters and reports each run as a change
 * event. init must run first because nearly every method reads controlUnit. setUtils and
 * setResourceProvider must run before localize or executeAction are used. destroy clears the
 * collaborator references.
 */
package com.branemex.xgw2000.impl.homebus.admin;

import com.branemex.xgw2000.homebus.AbstractHomebusAppliance;
import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.branemex.xgw2000.services.gateway.smartgrid.DeviceLoadPeriod;
import com.branemex.xgw2000.services.gateway.smartgrid.DeviceLoadProfile;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartGridService;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.string.CharBuffer;
import com.zalnoren.util.xml.XMLUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.metatype.Util;
import org.osgi.framework.BundleContext;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

public abstract class HomebusAppliance implements AbstractHomebusAppliance {
    /**
     * Joined with the current phase id to form a resource key; for example, phase 3 is looked up
     * as "phase.3".
     */
    private static final String RES_PREFIX_PHASE = "phase.";

    protected ControlUnit controlUnit;

    protected ResourceProvider resourceProvider;

    protected BundleContext context;

    /**
     * Admin Interface instance
     */
    protected HomebusAdmin admin;

    /**
     * Config Interface
     */
    protected ObjectClassDefinition ocd;

    /**
     * Assigned in setUtils; it resolves the configuration definition and the per-action
     * definitions used by executeAction.
     */
    protected Utils utils;

    /**
     * Lookup list handed to the resource provider in localize. Index 0 is the device-specific type
     * built in init, and the caller's types follow it.
     */
    protected String[] resourceTypes;

    /**
     * Built from the control unit in init.
     */
    protected CUHashtable cuParams;

    /**
     * Low 16 bits of the deviceDescriptor variable. It stays 0 when the variable is absent and
     * becomes -1 when the query or cast throws.
     */
    protected int dd;

    /**
     * Load profile of the program currently running on the device
     */
    protected DeviceLoadProfile runningProfile;

    /**
     * Must run before any other method, since the getters, the XML writers and localize all read
     * controlUnit or resourceTypes.
     */
    public void init(ControlUnit cu, BundleContext bc, String[] resourceTypes) {
        controlUnit = cu;
        cuParams = new CUHashtable(cu);
        this.context = bc;

        // Copies the caller's types one slot to the right so that slot 0 can hold the
        // device-specific type; for example, {"a","b"} becomes {x,"a","b"}.
        String[] rt = new String[resourceTypes.length + 1];
        System.arraycopy(resourceTypes, 0, rt, 1, resourceTypes.length);
        Object softwareVersion = cu.queryStateVariable("softwareVersion");
        if (softwareVersion != null) {
            // softwareVersion must be an Integer. A type "T" with version 12 yields "T-12"; when
            // there is no version, the plain type is used.
            rt[0] = cu.getType() + "-" + ((Integer) softwareVersion).intValue();
        } else {
            rt[0] = cu.getType();
        }

        this.resourceTypes = rt;

        try {
            Number ddObj = (Number) cu.queryStateVariable("deviceDescriptor");
            if (ddObj != null) {
                // Masking keeps an unsigned 16-bit value; for example, a descriptor of -1 becomes
                // 65535.
                dd = ddObj.intValue() & 0xffff;
            }
        } catch (Throwable t) {
            // Any throwable, including a ClassCastException from a non-Number value, marks the
            // descriptor as unknown.
            dd = -1;
        }
    }

    /**
     * After this, getType, getId, getVar and localize throw NullPointerException until init and
     * the setters run again.
     */
    public void destroy() {
        ocd = null;
        utils = null;
        admin = null;
        controlUnit = null;
        resourceProvider = null;
        context = null;
    }

    // ------- common methods ---------------------------------------

    public String getType() {
        return controlUnit.getType();
    }

    public String getId() {
        return controlUnit.getId();
    }

    /**
     * Returns the device class code.
     */
    public String getDeviceClass() {
        // Wine devices are detected by deviceSubclass 7 or 8 and skip the deviceDescriptor lookup.
        if (isWineDevice(controlUnit)) {
            // wine devices report a fixed device class
            return String.valueOf(0x6604);
        }

        // The deviceDescriptor variable must be a non-null Short here; the masked dd field is not
        // used.
        return ((Short) getVar("deviceDescriptor")).toString();
    }

    public Object getVar(String varName) {
        return controlUnit.queryStateVariable(varName);
    }

    /**
     * Used to guard the diagnostic dump calls so that their message strings are only built when
     * debugging is on.
     */
    private static final boolean debug() {
        return Settings.DEBUG;
    }

    /**
     * A missing deviceSubclass counts as -1, so such a device is not treated as a wine device.
     */
    public static final boolean isWineDevice(ControlUnit cu) {
        final Integer tmp = (Integer) cu.queryStateVariable("deviceSubclass");
        int cl = -1;
        if (tmp != null)
            cl = tmp.intValue();
        return (cl == 7 || cl == 8);
    }

    public void writeTagTime(StringBuffer sb, String tagName, Object content, Locale locale) {
        if (content == null) {
            return;
        }

        // Content must be a Short. A negative value marks an absolute time, and the low 15 bits
        // carry minutes. -1 and a zero minute field write nothing. Content is replaced by an
        // "h:mm" string inside the branches below before it is written.
        final int time = ((Short) content).intValue();
        boolean nullTime = (time == -1);

        if (debug())
            dump("type " + controlUnit.getType() + " = " + tagName + ": " + time);

        // The sign bit separates a clock time of day from a duration; in both cases, the minutes
        // sit in the low 15 bits.
        boolean absolute = time < 0;

        final int filtered = time & 0x7fff;

        if (filtered != 0 && !nullTime) {

            if (absolute) {
                // Example: 600 minutes means 10:00. At 14:30 (870), 600 is earlier, so it becomes
                // 2040, and 2040 - 870 = 1170, which is written as "19:30" from now.
                int relativeTime = filtered % 1440;
                Calendar now = Calendar.getInstance();
                int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

                if (debug())
                    dump("relative = " + relativeTime + ", current = " + current);

                if (relativeTime < current) {
                    // advance to next day
                    relativeTime += 1440;
                }
                content = getRelativeTimeString(relativeTime - current);
            } else {
                // A relative value is shown as it is; 95 minutes gives "1:35".
                content = getRelativeTimeString(filtered);
            }

            writeTagAndAtr(sb, "key", "", "name=" + "\"" + localize(tagName, locale) + "\""
                    + " value=" + "\"" + content + "\"");
            if (debug())
                dump("display " + controlUnit.getType() + " = " + tagName + ": " + content);
        }
    }

    /**
     * Both values must be non-null, with startTime a Short and startTimeAbs a Long. A positive
     * startTime is a relative delay, so it takes the writeTagTime path.
     */
    public void writeTagOvenTimeAbs(StringBuffer sb, String tagName, Object startTime, Object startTimeAbs, Locale locale) {
        long time = ((Long) startTimeAbs).longValue();
        int strTime = ((Short) startTime).intValue();
        if(strTime > 0)
        {
            // relative start time
            writeTagTime(sb, tagName, startTime, locale);
            return;
        }

        int strTimeFiltered = strTime & 0x7fff;

        if (debug()) {
            System.out.println("----------- OVEN " + getType());
            System.out.println("gw current Time Millis " + System.currentTimeMillis());
            System.out.println("gw gmt offset " + (Boolean.getBoolean("ehs.sipro.modem") ? CommonUtils.getOffset() : 0L));
            System.out.println("calendar gmt offset " + Calendar.getInstance().getTimeZone().getRawOffset());
            System.out.println("gw time: " + CommonUtils.currentTimeMillis());
            System.out.println("oven abs start time: " + time);
            System.out.println("oven start time: " + strTime);
            System.out.println("oven start time&15bit: " + strTimeFiltered);
        }
        // Show start time only if it is set and differs from -32768 or 0
        if (time > 0 && strTime != -32768 && strTimeFiltered != 0) {
            // Milliseconds until the start: the extra minute rounds up, the remainder keeps it
            // within one day, and the division turns it into minutes. Example: 5,430,000 ms plus
            // 60,000 gives 5,490,000, which is 91 minutes and is shown as "1:31".
            time -= CommonUtils.currentTimeMillis();
            if (debug())
                System.out.println("oven abs time - current gw time: " + time);
            time += 60 * 1000;
            time = time % (24 * 60 * 60 * 1000);
            time = time / (60 * 1000);
            String display = getRelativeTimeString(time);
            if (debug())
                System.out.println(">> display " + tagName + " = " + display);
            writeTagAndAtr(sb, "key", "", "name=" + "\"" + localize(tagName, locale) + "\"" + " value=" + "\"" + display
                    + "\"");
        }
    }

    /**
     * Writes nothing for a missing or non-positive timestamp.
     */
    private void writeMillisTimeTag(StringBuffer sb, String tagName, Object startTimeAbs, Locale locale) {
        if (startTimeAbs == null)
            return;

        long time = ((Long) startTimeAbs).longValue();
        if (time <= 0)
            return;

        // we don't need milliseconds
        time /= 1000;
        time *= 1000;

        String data = GWUtils.formatTime(time);
        writeTagAndAtr(sb, "key", "", "name=" + "\"" + localize(tagName, locale) + "\"" + " value=" + "\"" + data + "\"");
    }

    /**
     * Turns minutes into "h:mm". Hours are not padded or wrapped, so 125 gives "2:05" and 1500
     * gives "25:00".
     */
    protected static String getRelativeTimeString(long time) {
        StringBuffer b = new StringBuffer(7);
        int h = (int) time / 60;
        b.append(h).append(':');
        int m = (int) (time % 60);
        if (m < 10) {
            b.append('0');
        }
        b.append(m);
        return b.toString();
    }

    public void writeTagCheck(StringBuffer sb, String tagName, Object content) {
        // Skips null and any value whose string form is exactly "0", such as Integer 0. A value
        // like "0.0" is still written.
        if(content == null || String.valueOf(content).equals("0"))
        {
            return;
        }

        writeTag(sb, tagName, content);
    }

    public void writeTag(StringBuffer sb, String tagName, Object content) {
        writeTagAndAtr(sb, tagName, content, null);
    }

    /**
     * Content and attributes are appended without escaping, so callers escape them first. Empty
     * content gives a self-closing tag, but null content prints as "null" because String.valueOf
     * turns null into "null".
     */
    public void writeTagAndAtr(StringBuffer sb, String tagName, Object content, String attributes) {
        sb.append("<").append(tagName);

        if (attributes != null && attributes.length() > 0) {
            sb.append(" ").append(attributes);
        }

        if (String.valueOf(content).length() == 0) {
            sb.append("/>");
        } else {
            sb.append(">").append(content).append("</").append(tagName).append(">");
        }
    }

    /**
     * Returns true only for the eleven listed state variable ids, and logs the change when
     * debugging is on.
     */
    public boolean isTrackingVariable(String stateVarId) {
        if (stateVarId.equals("deviceState") || stateVarId.equals("remoteEnabled")
                || stateVarId.equals("fridgeStatus") || stateVarId.equals("freezerStatus")
                || stateVarId.equals("additionalName") || stateVarId.equals("roomName")
                || stateVarId.equals("roomId") || stateVarId.equals("roomLevel")
                || stateVarId.equals("startTime")
                || stateVarId.equals("remainingTime")
                || stateVarId.equals("currentPhase")) {
            if (Settings.DEBUG) {
                dump("changed tracking variable: " + stateVarId + " for " + getId());
            }
            return true;
        }
        return false;
    }

    /**
     * The productModel variable must be non-null because toString is called on it. The room tag
     * carries id and level as attributes and the escaped room name as content.
     */
    public String getApplianceState(String host, int port, String alias, Locale locale, boolean details) {
        StringBuffer sb = new StringBuffer();

        sb.append("<device>");
        writeTag(sb, "class", getDeviceClass());
        writeTag(sb, "UID", getVar("deviceUId"));
        writeTag(sb, "type", escapeString(getVar("productModel").toString()));
        writeTag(sb, "name", getDeviceName(locale));
        writeTag(sb, "state", String.valueOf(getDeviceStateInteger()));
        writeTag(sb, "additionalName", escapeString((String) getVar("additionalName")));
        writeTagAndAtr(sb, "room", escapeString((String) getVar("roomName")), "id=\"" + getVar("roomId") + "\" level=\"" + getVar("roomLevel") + "\"");

        sb.append("<information>");
        sb.append("  <key name=\"" + localize("state", locale) + "\" value=\"" + escapeString(getDeviceState(locale)) + "\"/>");

        int deviceStateInteger = getDeviceStateInteger();
        // Only states 3, 4, 5, 6 and 11 get phase and time keys; every other state leaves the
        // information block with just the state key.
        switch (deviceStateInteger) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 11:
            {
                //-------------phase----------
                Object phase = getVar("currentPhase");
                // State 4 never shows a phase. currentPhase must be a Byte, and phase 0 is not
                // written.
                if (deviceStateInteger != 4 && phase != null) {
                    byte phaseId = ((Byte) phase).byteValue();
                    if (phaseId != 0)
                        writeTagAndAtr(sb, "key", "", "name=\"" + localize("appliance.phase", locale) + "\" value=\""
                                + localize(RES_PREFIX_PHASE + phaseId, locale) + "\"");
                } else {
                    if (debug()) {
                        dump("No phase for device " + getId());
                    }
                }

                //-------------startTime----------
                writeMillisTimeTag(sb, "appliance.startTime", getVar("startTimeAbs"), locale);

                //-------------remainingTime----------
                writeTagTime(sb,
                        (deviceStateInteger == 11
                                || deviceStateInteger == 5
                                || deviceStateInteger == 6) ? "appliance.remainingTime" : "appliance.duration",
                        getVar("remainingTime"), locale);
                break;
            }
            default:
                break;
        }
        sb.append("</information>");

        // The "&amp;" separators are already escaped because the URL is placed inside an XML
        // attribute. The language value is Locale.toString(), for example "de_DE".
        String url = "http://" + host + ":" + port + alias + "?language=" + locale + "&amp;type=" + controlUnit.getType() + "&amp;id="
                + controlUnit.getId() + (details ? "&amp;details=true" : "");
        // A single details action pointing back at this device; the details flag is carried
        // through to the link.
        sb.append("<actions>");
        sb.append("  <action name=\"" + localize("appliance.details", locale) + "\" URL=\"" + url + "\"/>");
        sb.append("</actions>");

        sb.append("</device>");
        return sb.toString();
    }

    /**
     * Matches by control unit type prefix only.
     */
    public boolean isOven() {
        return controlUnit.getType().startsWith("OV_H") || controlUnit.getType().startsWith("ST_X");
    }

    /**
     * String replacements mapping (both arrays have the same length)
     */
    public static String[] coded = { "&amp;", "&crlf;", "&tab;", "&lt;", "&gt;", "&quot;", "&apos;" };

    /**
     * Works in parallel with coded: each decoded[i] is replaced by coded[i] during escaping. The
     * newline and tab entities are custom names, not standard XML.
     */
    public static String[] decoded = { "&", "\n", "\t", "<", ">", "\"", "'" };

    /**
     * Escapes characters in a string that are invalid in XML data. EscapeString will convert any character between chr(0)
     * and chr(26) to '?'
     *
     * @param invalidCharString
     *            The string to be escaped
     * @return The escaped string
     */
    private static String escapeString(String invalidCharString) {
        if (invalidCharString == null) {
            return (null);
        }

        int length = invalidCharString.length();
        StringBuffer newString = new StringBuffer(length);

        for (int i = 0; i < length; i++) {
            char c = invalidCharString.charAt(i);

            // Characters below 27 become '?'. This includes tab (9) and newline (10), so they are
            // already replaced before the mapping step.
            if (c >= 27) {
                newString.append(c);
            } else {
                newString.append('?');
            }
        }

        String safeString = XMLUtil.replaceChars(newString.toString(), decoded, coded, coded.length);

        CharBuffer safeBuffer = new CharBuffer(safeString.length());
        XMLUtil.replace(safeString, "&nbsp;", "\n", safeBuffer);

        return (safeBuffer.toString());
    }

    /**
     * Walks the subclass keys and actions by index. A key is written only when its field is
     * enabled and its value is non-null. An action with parameters gets a params list of names
     * instead of a self-closing tag.
     */
    public String getApplianceInfo(String host, int port, String alias, Locale locale, boolean details) {
        StringBuffer sb = new StringBuffer();
        sb.append("<device><information>");
        int i;
        for (i = 0; i < getKeysCount(); i++) {
            if (isFieldEnabled(i)) {
                String attrs = getFieldAttributes(i);
                String key = getKeyValue(i, locale);
                if (key != null)
                    sb.append("<key name=\"" + getKeyName(i, locale) + "\" value=\"" + escapeString(getKeyValue(i, locale)) + "\""
                            + (attrs == null ? "" : (' ' + attrs)) + " />");
            }
        }
        sb.append("</information><actions>");
        int actionsCount = getActionsCount();
        for (i = 0; i < actionsCount; i++) {
            if (isActionEnabled(i)) {
                sb.append("<action name=\"" + getActionName(i, locale) + "\"");
                sb.append(" URL=\"" + getActionURL(i, host, port, alias) + "\"");
                String attrs = getActionAttributes(i);
                if (attrs != null) {
                    sb.append(' ');
                    sb.append(attrs);
                }
                if (!hasParams(i)) {
                    sb.append(" />");
                } else {
                    sb.append(" ><params>");
                    int paramsCount = getParamsCount(i);
                    for (int p = 0; p < paramsCount; p++) {
                        sb.append("<var><name>" + getParamName(i, p, locale) + "</name></var>");
                    }
                    sb.append("</params>");
                    sb.append("</action>");
                }
            }
        }
        sb.append("</actions>");

        // deviceState must be a non-null Number.
        int state = ((Number) controlUnit.queryStateVariable("deviceState")).intValue();

        // Load details appear only when they were requested and a smart-grid service is available.
        // States 3 and 4 get the whole current profile, and state 5 gets only the period now
        // running.
        if (details && Activator.smartGridService != null) {
            if (state == 3 || state == 4) {
                addDeviceProgramDetails(sb, controlUnit, Activator.smartGridService);
            } else if (state == 5) {
                DeviceLoadProfile currentProfile = runningProfile;
                if (currentProfile != null) {
                    DeviceLoadPeriod[] periods = currentProfile.getPeriods();
                    int remainingTime = ((Number) controlUnit.queryStateVariable("remainingTime")).intValue();
                    if (remainingTime > 0) {
                        // Converts remaining time into elapsed time, then adds up period lengths
                        // until they reach it. Example: duration 100, remaining 30, periods
                        // 40/30/30 gives elapsed 70. At i=2 the sum is 70, so period 2
                        // (periods[1]) is written. When the elapsed time lies in the last period,
                        // the loop ends with no entry.
                        remainingTime = currentProfile.getDuration() - remainingTime;
                        // find the next period to enter first period always starts at 0
                        int curPeriod = periods[0].getDuration();
                        for (i = 1; i < periods.length; i++) {
                            if (curPeriod >= remainingTime) {
                                sb.append("<ConsumptionDetails>\n");
                                generatePrimitiveEntry(sb, i, periods[i - 1]);
                                sb.append("</ConsumptionDetails>\n");
                                break;
                            }
                            curPeriod += periods[i].getDuration();
                        }
                    }
                }
            }
        }
        sb.append("</device>");
        return sb.toString();
    }

    /**
     * Builds into a separate buffer so that a failure part-way appends nothing. Any throwable is
     * printed and swallowed, leaving sb unchanged. Periods are numbered from 1.
     */
    private void addDeviceProgramDetails(StringBuffer sb, ControlUnit controlUnit, SmartGridService smartGridService) {
        try {
            DeviceLoadProfile loadProfile = smartGridService.getCurrentLoadProfile(controlUnit);
            if (loadProfile != null) {
                StringBuffer profileBuffer = new StringBuffer(1024);
                profileBuffer.append("<ConsumptionDetails>\n");
                DeviceLoadPeriod[] periods = loadProfile.getPeriods();
                for (int i = 0; i < periods.length; i++) {
                    generatePrimitiveEntry(profileBuffer, i + 1, periods[i]);
                }
                profileBuffer.append("</ConsumptionDetails>\n");
                sb.append(profileBuffer.toString());
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Only the mean power and duration come from the period; the deviation and skew fields are
     * always 0.
     */
    private void generatePrimitiveEntry(StringBuffer sb, int index, DeviceLoadPeriod period) {
        sb.append("<Primitive>\n");
        sb.append("<name>").append(index).append("</name>\n");
        sb.append("<P_mean>").append(period.getConsumption()).append("</P_mean>\n");
        sb.append("<P_stddev>").append(0).append("</P_stddev>\n");
        sb.append("<P_skew>").append(0).append("</P_skew>\n");
        sb.append("<D_mean>").append(period.getDuration()).append("</D_mean>\n");
        sb.append("<D_stddev>").append(0).append("</D_stddev>\n");
        sb.append("<D_skew>").append(0).append("</D_skew>\n");
        sb.append("</Primitive>\n");
    }

    /**
     * Checks that the action is enabled and converts each declared attribute from query parameters
     * p1..pn to its declared type. It then invokes the action and broadcasts an event. A disabled
     * action or a failure during the invoke or send gives code 13, a missing parameter gives 11,
     * and a bad conversion gives 12.
     */
    public void executeAction(String action, HttpServletRequest req, Locale locale) throws HomebusException {
        dump("Invoke action \"" + action + "\" on " + this);
        dump("path info" + req.getPathInfo());
        dump("req uri " + req.getRequestURI());
        dump("queryString " + req.getQueryString());

        if (!isActionEnabled(action)) {
            throw new HomebusException(13, "error.action.disabled", new String[] { action }, locale,
                    resourceProvider);
        }

        // Invoke the action
        ObjectClassDefinition actionDefinition = utils.getActionDefinition(ocd, action, locale, resourceProvider);

        AttributeDefinition vars[] = actionDefinition.getAttributeDefinitions(ObjectClassDefinition.ALL);

        // if action has arguments they are part of the GET query string
        Object args[] = null;

        // When the definition declares no attributes, args stays null and the action is invoked
        // with null.
        if (vars != null) {
            args = new Object[vars.length];

            AttributeDefinition ad = null;
            String paramName = null;

            for (int i = 0; i < vars.length; i++) {
                ad = vars[i];
                int type = ad.getType();
                // Parameters are positional and one-based; the third attribute is read from "p3".
                paramName = 'p' + String.valueOf(i + 1);
                String reqParam = ((ServletRequest) req).getParameter(paramName);
                if (reqParam == null) {
                    throw new HomebusException(11, "error.action.params.count",
                            new String[] { paramName, action }, locale, resourceProvider);
                }

                try {
                    // Prepare params by turning them to objects from the type in the action def.
                    args[i] = Util.makeObject(reqParam, type);
                } catch (IllegalArgumentException iae) {
                    throw new HomebusException(12, "error.action.params.type", new String[] {
                            paramName, reqParam }, locale, resourceProvider, iae);
                }
            }
        }

        try {
            controlUnit.invokeAction(action, args);
            // after action execution send change event for tracking CU with properties "type" and "id"
            StringBuffer event = new StringBuffer()
                    .append("type=").append(controlUnit.getType())
                    .append("&id=").append(controlUnit.getId())
                    .append("&action=").append(action);
            // The event looks like "type=T&id=I&action=A" and is sent only after the invoke
            // returns normally.
            Activator.cuServer.sendData(event.toString());

        } catch (Exception e) {
            throw new HomebusException(13, "error.action.execution", new String[] { action,
                    e.getMessage() }, locale, resourceProvider, e);
        }
    }

    public abstract String getDeviceName(Locale locale);

    public abstract String getDeviceState(Locale locale);

    public abstract int getDeviceStateInteger();

    public abstract int getKeysCount();

    public abstract String getKeyName(int index);

    /**
     * The locale is ignored, and the call goes to the single-argument version.
     */
    public String getKeyName(int id, Locale locale) {
        return getKeyName(id);
    }

    public abstract String getKeyValue(int index, Locale locale);

    public abstract int getActionsCount();

    public abstract String getActionName(int index, Locale locale);

    public abstract boolean isActionEnabled(int index);

    public abstract boolean isActionEnabled(String action);

    public abstract boolean isFieldEnabled(int index);

    public abstract String getFieldAttributes(int index);

    public abstract boolean isFieldEnabled(String name);

    public abstract boolean hasParams(int index);

    protected abstract int getParamsCount(int index);

    public abstract String getParamName(int index, int paramIndex, Locale locale);

    public abstract String getActionURL(int index, String host, int port, String alias);

    public abstract String getActionAttributes(int action);

    /**
     * Calls getType and getId, so it throws NullPointerException after destroy.
     */
    public String toString() {
        return super.toString() + ", CUType: " + getType() + ", CUID: " + getId();
    }

    /**
     * Stores the admin instance; it is not used elsewhere in this class.
     */
    public void setDeviceStateListener(HomebusAdmin hba) {
        this.admin = hba;
    }

    /**
     * Needs init first because getType reads controlUnit. If the lookup throws, utils is already
     * replaced but ocd keeps its earlier value.
     */
    public void setUtils(Utils utils) throws IOException {
        this.utils = utils;
        ocd = utils.getObjectClassDefinition(getType());
        dump("retrieved configuration object for " + getType());
    }

    /**
     * Every message is prefixed so that appliance output can be told apart in the shared log.
     */
    protected static void dump(String message) {
        Settings.dump("appliance: " + message);
    }

    protected void setResourceProvider(ResourceProvider rp) {
        this.resourceProvider = rp;
    }

    /**
     * Requires setResourceProvider and init first. The whole resourceTypes list is passed on, with
     * the device-specific type in slot 0.
     */
    protected String localize(String text, Locale locale) {
        return resourceProvider.getString(resourceTypes, text, locale);
    }

    public abstract long getLastModified();

    public abstract String getActionId(int actionIndex, Locale locale);

    public abstract Object getKeyRawValue(int actionIndex, Locale locale);

    public abstract String getKeyId(int actionIndex, Locale locale);
}
