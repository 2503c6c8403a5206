/*
 * Fetches a tariff XML document over HTTP or from a file and builds a TariffDefinition from it.
 * parseTariffXML opens the stream, then parseXML runs XMLParser with this object as listener,
 * closes the stream and connection, and returns the definition only if a tariffs element was read.
 * endTag does all the work, filling the definition as each element closes; each parser instance is
 * used once.
 */
package com.branemex.xgw2000.rwe.impl.gateway.smartgrid.profile;

import com.branemex.xgw2000.rwe.impl.gateway.smartgrid.SmartGridActivator;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.xml.ExTagListener;
import com.zalnoren.util.xml.Tag;
import com.zalnoren.util.xml.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TariffParser implements ExTagListener {

    private static final String TARIFF_PROVIDER_TAG = "energyprovidername";

    private static final String TARIFF_NAME_ID_TAG = "tarifname";

    private static final String VALID_FROM_TAG = "validfrom";

    private static final String VALID_TO_TAG = "validto";

    private static final String NEXT_UPDATE_TAG = "nextupdate";

    private static final String TARIFFS_TAG = "tariffs";

    private static final String PLAN_TAG = "plan";

    private static final String PLAN_ID_TAG = "id";

    private static final String PRICE_TAG = "price";

    private static final String WORKING_TAG = "working";

    private TariffDefinition definition;

    private String location;

    private InputStream is;

    private Log log;

    private HttpURLConnection connection = null;

    // =================================================================
    // Public constructor

    public TariffParser(String location, Log log) {
	this.location = location;
	this.log = log;
	definition = new TariffDefinition();
    }

    public TariffDefinition parseXML() {
	try {
	    if (is != null) {
		XMLParser.parseXML(is, this, -1);
	    }
	} catch (Throwable th) {
	    // Exceptions from the listener, such as a bad number, surface here and are logged; the
	    // result still depends on whether tariffs was set.
	    log.error("[RWE] Exception while parsing '" + location + "': " + th, th);
	} finally {
	    // Runs on every outcome, so the stream is closed and the parser cannot be reused after
	    // this call.
	    if (connection != null) {
		connection.disconnect();
	    }
	    try {
		if (is != null) {
		    is.close();
		}
	    } catch (IOException ig) {

	    }
	}

	// Null when no tariffs element was handled, even if other fields were set.
	return definition.getTariffInfo() == null ? null : definition;
    }

    public void endTag(Tag tag) throws IllegalArgumentException {
	if (tag.getName().equals(TARIFF_PROVIDER_TAG)) {
	    definition.setTariffProvider(tag.getContent());
	    return;
	}

	if (tag.getName().equals(TARIFF_NAME_ID_TAG)) {
	    definition.setTariffName(tag.getContent());
	    return;
	}

	if (tag.getName().equals(VALID_FROM_TAG)) {
	    definition.setValidFrom(tag.getContent());
	    return;
	}

	if (tag.getName().equals(VALID_TO_TAG)) {
	    definition.setValidTo(tag.getContent());
	    return;
	}

	if (tag.getName().equals(NEXT_UPDATE_TAG)) {
	    definition.setNextUpdate(tag.getContent());
	    return;
	}

	if (tag.getName().equals(TARIFFS_TAG)) {

	    // Sized for every child, so children not named plan leave zero pairs at the end.
	    float[] tariffs = new float[tag.size() * 2];
	    int index = 0;

	    for (int i = 0; i < tag.size(); i++) {
		Tag plan = tag.getTagAt(i);
		if (plan.getName().equals(PLAN_TAG)) {
		    int id = 0;
		    float price = 0;

		    for (int j = 0; j < plan.size(); j++) {
			Tag subTag = plan.getTagAt(j);
			if (subTag.getName().equals(PLAN_ID_TAG)) {
			    // Takes the text after the first '.', or all of it when there is none, so "p.2"
			    // gives id 2.
			    id = Integer.valueOf(subTag.getContent().substring(
				    subTag.getContent().indexOf('.') + 1));
			}

			if (subTag.getName().equals(PRICE_TAG)) {
			    String pr = subTag.getContent();
			    if (pr != null) {
				price = Float.valueOf(pr);
			    } else {
				// A price element without content stores -1.
				price = -1;
			    }
			}
		    }

		    if (SmartGridActivator.DEBUG) {
			System.out.println("Tariff : " + id + " -> " + price);
		    }

		    tariffs[index++] = id;
		    tariffs[index++] = price;
		}
	    }

	    // The ids set here are replaced by setTariffs with positional ids.
	    definition.setTariffs(tariffs);

	    return;
	}

	if (tag.getName().equals(WORKING_TAG)) {
	    int[] working = new int[tag.size() * 2];
	    int index = 0;

	    for (int i = 0; i < tag.size(); i++) {
		Tag period = tag.getTagAt(i);
		// Minutes from midnight, so hour 7 and min 30 give 450. A missing attribute throws
		// NumberFormatException, which stops the parse.
		int hours = Integer.valueOf(period.getAttribute("hour"));
		int mins = Integer.valueOf(period.getAttribute("min"));
		String tId = period.getAttribute("plan");
		int tariffId = Integer.valueOf(tId.substring(tId.indexOf('.') + 1));

		if (SmartGridActivator.DEBUG) {
		    System.out.println("Working : " + tariffId + " -> " + hours + ":" + mins);
		}

		working[index++] = tariffId;
		working[index++] = hours * 60 + mins;
	    }

	    // setWorking reads the tariff array, so the tariffs element must close before working;
	    // otherwise any nonzero id throws NullPointerException.
	    definition.setWorking(working);
	}

    }

    public void startTag(Tag tag) throws IllegalArgumentException {

    }

    public static TariffDefinition parseTariffXML(String location, Log log) {
	TariffParser parser = new TariffParser(location, log);
	try {
	    // Any location starting with http, including https, is opened as a URL; everything else is
	    // opened as a file path.
	    if (location.startsWith("http")) {

		URL server = new URL(location);
		parser.connection = (HttpURLConnection) server.openConnection();
		parser.connection.setRequestMethod("GET");
		parser.connection.setDoOutput(true);
		parser.connection.connect();
		parser.is = parser.connection.getInputStream();

	    } else {

		parser.is = new FileInputStream(new File(location));

	    }
	} catch (Exception e) {
	    // Opening failures are logged and give null without parsing.
	    log.error("[RWE] Exception while getting tariff configuration '" + location + "': " + e,
		    e);
	    if (parser.connection != null) {
		parser.connection.disconnect();
	    }
	    return null;
	}

	return parser.parseXML();
    }
}
