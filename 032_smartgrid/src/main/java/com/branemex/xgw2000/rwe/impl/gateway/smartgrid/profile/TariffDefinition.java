/*
 * Keeps one tariff: provider, name, date strings for validity and next update, a float array of
 * (plan id, price) pairs, an int array of (plan id, minute of day) switch points, and a download
 * time. setTariffs renumbers plan ids by plan count, and setWorking maps schedule ids to the same
 * numbering, so setTariffs must run first. getTariffPlan and getAllPeriods read the schedule,
 * getTime turns date strings into epoch milliseconds, and readObject/writeObject carry every field
 * in one fixed binary layout.
 */
package com.branemex.xgw2000.rwe.impl.gateway.smartgrid.profile;

import com.branemex.xgw2000.rwe.impl.gateway.smartgrid.SmartGridActivator;
import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class TariffDefinition implements Externalizable {

    private String tariffProvider = "";

    private String tariffName;

    private String validFrom = "";

    private String validTo = "";

    private String nextUpdate = "";

    private float[] tariffs;

    /**
     * Pairs of plan id, then minute of day (hour * 60 + minute).
     */
    private int[] working;

    private long downloadedAt = 0;

    public TariffDefinition() {

    }

    public void setTariffName(String tariffName) {
	this.tariffName = tariffName;
    }

    public String getTariffName() {
	return this.tariffName;
    }

    public String getTariffProvider() {
	return this.tariffProvider;
    }

    public void setTariffProvider(String tariffProvider) {
	this.tariffProvider = tariffProvider;
    }

    public float[] getTariffInfo() {
	return tariffs;
    }

    public long getValidFrom() {
	return getTime(validFrom, false);
    }

    public void setValidFrom(String validFrom) {
	this.validFrom = validFrom;
    }

    public long getValidTo() {
	return getTime(validTo, true);
    }

    public void setValidTo(String validTo) {
	this.validTo = validTo;
    }

    public long getNextUpdate() {
	return getTime(nextUpdate, false);
    }

    public void setNextUpdate(String nextUpdate) {
	this.nextUpdate = nextUpdate;
    }

    /**
     * Rewrites the caller's array in place: each even slot goes through getTariffNumber, which
     * reads tariffs, so setTariffs must already have run.
     */
    public void setWorking(int[] working) {

	if (SmartGridActivator.DEBUG) {
	    for (int i = 0; i < working.length; i++) {
		System.out.println("Tariff id : " + working[i++] + ", hours : " + working[i]);
	    }
	}

	for (int i = 1; i < working.length; i = i + 2) {
	    working[i - 1] = getTariffNumber(working[i - 1]);
	}

	this.working = working;
    }

    /**
     * Maps an id to the numbering reformatPlan uses for the current plan count. With 2 plans any
     * nonzero id becomes 3; with 3 plans 1 stays 1 and others become 3, so 2 -> 3. An id of 0
     * always stays 0, and other counts keep the id.
     */
    private int getTariffNumber(int trNum) {

	if (trNum == 0)
	    return 0;

	switch (tariffs.length / 2) {
	case 2:
	    return 3;
	case 3:
	    return trNum == 1 ? 1 : 3;
	}

	return trNum;
    }

    /**
     * Gives plans their ids by position: 2 plans get 0,3; 3 get 0,1,3; 4 get 0-3; 5 get 0-4; other
     * sizes stay all zero.
     */
    private void reformatPlan(int[] tariffs) {
	switch (tariffs.length) {
	case 2:
	    tariffs[0] = 0;
	    tariffs[1] = 3;
	    break;
	case 3:
	    tariffs[0] = 0;
	    tariffs[1] = 1;
	    tariffs[2] = 3;
	    break;

	case 4:
	    tariffs[0] = 0;
	    tariffs[1] = 1;
	    tariffs[2] = 2;
	    tariffs[3] = 3;
	    break;

	case 5:
	    tariffs[0] = 0;
	    tariffs[1] = 1;
	    tariffs[2] = 2;
	    tariffs[3] = 3;
	    tariffs[4] = 4;
	    break;
	default:
	    break;
	}

    }

    /**
     * Replaces each pair's id in the caller's array with its positional id and drops the ids read
     * from input; for example, 3 pairs become ids 0,1,3 with their prices kept.
     */
    public void setTariffs(float[] tariffs) {
	int max = tariffs.length / 2;
	int[] preidentified = new int[max];
	reformatPlan(preidentified);

	for (int i = 0; i < preidentified.length; i++) {
	    tariffs[i * 2] = preidentified[i];
	}

	this.tariffs = tariffs;
    }

    /**
     * Returns the id paired with an exact minute match, so working {1,0,3,480} and period 480
     * gives 3. With no match it returns the last pair's id, and an empty schedule throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getTariffPlan(int period) {

	for (int i = 0; i < working.length - 1; i += 2) {
	    if (working[i + 1] == period) {

		if (SmartGridActivator.DEBUG) {
		    System.out.println("Returning tariff id : " + working[i] + " for period : " + period);
		}

		return working[i];
	    }
	}

	if (SmartGridActivator.DEBUG) {
	    System.out.println("\n\n\n No matching tariff for period : " + period);
	}

	return working[working.length - 2];
    }

    public int[] getAllPeriods() {

	// The ++i in the loop jumps to each odd slot, so periods lists the minute values in schedule
	// order.
	int[] periods = new int[working.length / 2];
	int j = 0;

	for (int i = 0; i < working.length; i++) {
	    periods[j++] = working[++i];
	}

	if (SmartGridActivator.DEBUG) {

	    System.out.println("Returning periods : " + periods.length / 2);

	    for (int i = 0; i < periods.length; i++) {
		System.out.println("Period : " + periods[i]);
	    }

	}

	return periods;
    }

    /**
     * Field order must match writeObject. Any exception is passed on, and the fields are only
     * replaced once the whole record has been read.
     */
    public void readObject(InputStream is) throws Exception {
	try {
	    DataInputStream in = new DataInputStream(is);
	    String readName = in.readUTF();
	    String readFrom = in.readUTF();
	    String readTo = in.readUTF();
	    String readNext = in.readUTF();
	    // A negative length from the stream throws NegativeArraySizeException before any field
	    // changes.
	    int size = in.readInt();
	    float[] readTariffs = new float[size];
	    for (int i = 0; i < size; i++) {
		readTariffs[i] = in.readFloat();
	    }
	    size = in.readInt();
	    int[] readWorking = new int[size];
	    for (int i = 0; i < size; i++) {
		readWorking[i] = in.readInt();
	    }

	    long readDownloadedAt = in.readLong();
	    String readProvider = in.readUTF();

	    this.tariffName = readName;
	    this.validFrom = readFrom;
	    this.validTo = readTo;
	    this.nextUpdate = readNext;
	    this.tariffs = readTariffs;
	    this.working = readWorking;
	    this.downloadedAt = readDownloadedAt;
	    this.tariffProvider = readProvider;
	} catch (Exception e) {
	    throw e;
	}
    }

    /**
     * Exceptions are passed on to the caller; a failure can still leave a partial record in the
     * stream.
     */
    public void writeObject(OutputStream os) throws Exception {
	try {
	    DataOutputStream out = new DataOutputStream(os);
	    // tariffName has no default and writeUTF throws NullPointerException on null, so the name
	    // must be set before writing.
	    out.writeUTF(this.tariffName);
	    out.writeUTF(this.validFrom);
	    out.writeUTF(this.validTo);
	    out.writeUTF(this.nextUpdate);
	    out.writeInt(tariffs.length);
	    for (int i = 0; i < tariffs.length; i++) {
		out.writeFloat(tariffs[i]);
	    }
	    out.writeInt(working.length);
	    for (int i = 0; i < working.length; i++) {
		out.writeInt(working[i]);
	    }

	    out.writeLong(this.downloadedAt);
	    out.writeUTF(this.tariffProvider);
	} catch (Exception e) {
	    throw e;
	}
    }

    /**
     * downloadedAt is not compared, so copies that differ only in download time are equal. String
     * fields are skipped only when this side's value is null.
     */
    public boolean equals(Object obj) {
	TariffDefinition t = null;
	if (obj instanceof TariffDefinition) {
	    t = (TariffDefinition) obj;
	} else {
	    return false;
	}
	if (this.nextUpdate != null && !this.nextUpdate.equals(t.nextUpdate)) {
	    return false;
	} else if (!this.tariffName.equals(t.tariffName)) {
	    return false;
	} else if (this.validFrom != null && !this.validFrom.equals(t.validFrom)) {
	    return false;
	} else if (this.tariffProvider != null && !this.tariffProvider.equals(t.tariffProvider)) {
	    return false;
	} else if (this.validTo != null && !this.validTo.equals(t.validTo)) {
	    return false;
	} else if (this.tariffs.length != t.tariffs.length) {
	    return false;
	} else {
	    for (int i = 0; i < this.tariffs.length; i++) {
		if (this.tariffs[i] != t.tariffs[i]) {
		    return false;
		}
	    }
	}
	if (this.working.length != t.working.length) {
	    return false;
	}
	for (int i = 0; i < this.working.length; i++) {
	    if (this.working[i] != t.working[i]) {
		return false;
	    }
	}
	return true;
    }

    /**
     * An empty validTo yields -1, so such a tariff is never valid.
     */
    public boolean isValid() {
	long now = CommonUtils.currentTimeMillis();
	return getTime(validTo, true) > now;
    }

    public long getDownloadedAt() {
	return this.downloadedAt;
    }

    public void setDownloadedAt(long time) {
	this.downloadedAt = time;
    }

    /**
     * Reads the year from characters 0-3, the month from 4-5 and the day from 6-7. If a '-'
     * appears, the hour comes from 9-10 and the minute from 12-13; otherwise the time is 23:59:59
     * for an end bound or midnight. Uses the default time zone. Null or empty input gives -1,
     * too-short input is printed and gives -1, and non-digit parts throw NumberFormatException.
     */
    private long getTime(String date, boolean byEndOfTheDay) {
	if (date == null || date.length() == 0) {
	    return -1;
	}

	long calTime = 0;

	try {
	    Calendar c = Calendar.getInstance();
	    c.clear();

	    int y = Integer.valueOf(date.substring(0, 4));
	    int m = Integer.valueOf(date.substring(4, 6));
	    int d = Integer.valueOf(date.substring(6, 8));

	    boolean hasTime = date.indexOf('-') != -1;
	    int h = 0;
	    int mm = 0;
	    int s = 0;
	    if (hasTime) {
		h = Integer.valueOf(date.substring(9, 11));
		mm = Integer.valueOf(date.substring(12, 14));
	    } else if (byEndOfTheDay) {
		h = 23;
		mm = 59;
		s = 59;
	    }

	    // Calendar months start at 0.
	    c.set(y, m - 1, d, h, mm, s);
	    calTime = c.getTime().getTime();
	} catch (IndexOutOfBoundsException i) {
	    i.printStackTrace();
	    return -1;
	}

	return calTime;
    }

}
