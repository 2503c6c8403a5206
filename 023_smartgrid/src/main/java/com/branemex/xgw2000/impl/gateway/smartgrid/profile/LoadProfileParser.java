/*
 * Builds a ProfileDefinition from a load-profile XML stream using the callback parser. All work
 * happens when the "profile" end tag arrives, because its whole child tree is complete by then.
 * The parser walks the device descriptor and ids, then each period with its duration, level and
 * impacts, and within each impact its conditions with their action children. parseProfileXML is
 * the entry point, and each instance handles exactly one stream.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid.profile;

import com.branemex.xgw2000.impl.gateway.smartgrid.SmartGridActivator;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.xml.ExTagListener;
import com.zalnoren.util.xml.Tag;
import com.zalnoren.util.xml.XMLParser;

import java.io.InputStream;
import java.util.Vector;

/**
 *
 * Parser for load profile XMLs
 *
 */
public class LoadProfileParser implements ExTagListener {

	private static final String PROFILE_TAG = "profile";
	private static final String DEVICE_TAG = "device";
	private static final String DESCRIPTOR_TAG = "descriptor";
	private static final String IDS_TAG = "ids";
	private static final String ID_TAG = "id";
	private static final String PERIOD_TAG = "period";
	private static final String DURATION_TAG = "duration";
	private static final String LEVEL_TAG = "level";
	private static final String IMPACT_TAG = "impact";
	private static final String CONDITION_TAG = "condition";
	private static final String ACTION_TAG = "action";

	private String location;
	private InputStream is;
	private Log log;

	/**
	 * Periods collect here across every "profile" end tag in one parse, and the vector is never
	 * cleared.
	 */
	private Vector periodsV;
	private ProfileDefinition profileDefinition;

	private LoadProfileParser(String location, InputStream is, Log log) {
		this.location = location;
		this.is = is;
		this.log = log;
		
		periodsV = new Vector(5);
	}

	/**
	 * Parse errors are logged, not thrown. The result is null if no "profile" end tag was reached
	 * before the failure.
	 */
	private ProfileDefinition parseXML() {
		try {
			XMLParser.parseXML(is, this, -1);
		} catch (Throwable t) {
			log.error("[SmartGrid] Exception while parsing '" + location + "': " + t, t);
		}

		return profileDefinition;
	}

	/**
	 * This does nothing, because endTag reads children only after they are complete.
	 */
	public void startTag(Tag tag) throws IllegalArgumentException {

	}

	public void endTag(Tag tag) throws IllegalArgumentException {
		if (tag.getName().equals(PROFILE_TAG)) {
			Tag subTag;
			Tag descrTag;
			// The descriptor stays -1 and ids stays null when the device element lacks those
			// children.
			int descriptor = -1;
			int[] ids = null;
			for (int i=0; i<tag.size(); i++) {
				subTag = tag.getTagAt(i);
				if (subTag.getName().equals(DEVICE_TAG)) {
					for (int j=0; j<subTag.size(); j++) {
						descrTag = subTag.getTagAt(j);
						if (descrTag.getName().equals(DESCRIPTOR_TAG)) {
							descriptor = Integer.parseInt(descrTag.getContent());
						}
						else if (descrTag.getName().equals(IDS_TAG)) {
							ids = createIds(descrTag); 
						}
					}
				}
				else if (subTag.getName().equals(PERIOD_TAG)) {
					periodsV.addElement(createPeriod(subTag));
				}
			}

			// An empty list of periods or impacts becomes null, not an empty array.
			PeriodDefinition[] periods = null;
			if (periodsV.size() > 0) {
				periods = new PeriodDefinition[periodsV.size()];
				periodsV.copyInto(periods);
			}
			profileDefinition = new ProfileDefinition(descriptor, ids, periods);
		}
	}

	private PeriodDefinition createPeriod(Tag tag) {
		Tag subTag;
		int duration = -1;
		String level = null;
		String value;
		Vector impactsV = new Vector(5);
		for (int i=0; i<tag.size(); i++) {
			subTag = tag.getTagAt(i);
			if (subTag.getName().equals(DURATION_TAG)) {
				value = subTag.getContent();
				// "*" is stored as -1, the same as a period that has no duration tag.
				if (value.equals("*"))
					duration = -1;
				else
					duration = Integer.parseInt(value);
			}
			else if (subTag.getName().equals(LEVEL_TAG)) {
				level = subTag.getContent();
			}
			else if (subTag.getName().equals(IMPACT_TAG)) {
				impactsV.addElement(parseImpackt(subTag));
			}
		}

		ImpactDefinition[] impacts = null;
		if (impactsV.size() > 0) {
			impacts = new ImpactDefinition[impactsV.size()];
			impactsV.copyInto(impacts);
		}

		return new PeriodDefinition(duration, level, impacts);
	}

	/**
	 * Every child of an impact is treated as a condition whatever its name, and its first child
	 * supplies the action. A condition that fails to parse is logged and skipped, so the rest of
	 * the impact survives.
	 */
	private ImpactDefinition parseImpackt(Tag tag) {
		Tag subTag;
		Tag actionTag;
		Vector conditionsV = new Vector(5);
		
		String svar = tag.getAttribute("svar");
		for (int i=0; i<tag.size(); i++) {
			subTag = tag.getTagAt(i);
			String value = subTag.getAttribute("value");

			actionTag = subTag.getTagAt(0);
			String action = actionTag.getAttribute("id");
			String property = actionTag.getAttribute("property");
			String setValue = actionTag.getAttribute("value");

			try {
				conditionsV.addElement(new ConditionDefinition(value, action, property, setValue));
			}
			catch (Throwable t) {
				t.printStackTrace();
				SmartGridActivator.log.error("[SmartGrid] Incorrect condition tag: " + t, t);
			}
		}

		ConditionDefinition[] conditions = null;
		if (conditionsV.size() > 0) {
			conditions = new ConditionDefinition[conditionsV.size()];
			conditionsV.copyInto(conditions);
		}

		return new ImpactDefinition(svar, conditions);
	}

	/**
	 * Each child of the ids tag is parsed as an integer whatever its tag name, and a non-numeric
	 * id throws.
	 */
	private int[] createIds(Tag idsTag) {
		int[] ids = new int[idsTag.size()];
		for (int i=0; i<ids.length; i++) {
			ids[i] = Integer.parseInt(idsTag.getTagAt(i).getContent());
		}
		return ids;
	}


	/**
	 * Creates a one-use parser for the stream. The location is used only in error messages.
	 */
	public static ProfileDefinition parseProfileXML(String location, InputStream is, Log log) {
		LoadProfileParser parser = new LoadProfileParser(location, is, log);
		return parser.parseXML();
	}
}
