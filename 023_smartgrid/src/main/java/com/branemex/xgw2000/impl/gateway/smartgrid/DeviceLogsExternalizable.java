/*
 * Keeps a bounded, oldest-first list of smart-start device logs and saves or restores it as a flat
 * record stream. addDeviceLog appends and trims the list to SIZE. writeObject emits a count
 * followed by five fields per log, and readObject rebuilds the list from that same layout,
 * replacing whatever was held before.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid;

import com.branemex.xgw2000.services.gateway.smartgrid.SmartStartDeviceLog;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * 
 *         DeviceLogsExternalizable - which holds the 10 latest
 *         SmartStartDeviceLogs.
 * 
 */

public class DeviceLogsExternalizable implements Externalizable {

    /**
     * Only addDeviceLog applies this cap; readObject keeps every record it reads, so a stream of
     * 15 entries yields 15 logs until later adds trim them one at a time.
     */
    static int SIZE = 10;

    /**
     * Null until the first add or read; writeObject treats null as an empty list and writes a
     * count of 0.
     */
    protected Vector/* < SmartStartDeviceLog > */logs;

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.util.io.Externalizable#writeObject(java.io.OutputStream)
     */
    public void writeObject(OutputStream os) throws Exception {
        PDataStream.writeInt(logs == null ? 0 : logs.size(), os);
        if (logs != null) {
            for (int i = 0; i < logs.size(); i++) {
                SmartStartDeviceLog log = (SmartStartDeviceLog) logs
                        .elementAt(i);

                // Field order must match readObject exactly: cuType, cuId, deviceDescriptor,
                // branemexId, startTime.
                PDataStream.writeUTF(log.cuType, os);
                PDataStream.writeUTF(log.cuId, os);
                PDataStream.writeInt(log.deviceDescriptor, os);
                PDataStream.writeInt(log.branemexId, os);
                PDataStream.writeLong(log.startTime, os);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalnoren.util.io.Externalizable#readObject(java.io.InputStream)
     */
    public void readObject(InputStream is) throws Exception {
        int size = PDataStream.readInt(is);
        logs = new Vector/* < SmartStartDeviceLog > */(size + 4);

        for (int i = 0; i < size; i++) {
            String cuType = PDataStream.readUTF(is);
            String cuId = PDataStream.readUTF(is);
            int deviceDescriptor = PDataStream.readInt(is);
            int branemexId = PDataStream.readInt(is);
            long time = PDataStream.readLong(is);

            logs.addElement(new SmartStartDeviceLog(cuType, cuId,
                    deviceDescriptor, branemexId, time));
        }
    }

    /**
     * Adds a smartStartDeviceLog.
     * 
     * @param deviceLog
     *            SmartStartDeviceLog
     */
    protected void addDeviceLog(SmartStartDeviceLog deviceLog) {
        if (logs == null) {
            logs = new Vector/* < SmartStartDeviceLog > */(5);
        }

        logs.addElement(deviceLog);

        if (logs.size() > SIZE) { // keep at most SIZE entries, drop the oldest
            // Each call adds exactly one entry, so removing a single element is enough: the 11th
            // add drops index 0 and leaves 10.
            logs.removeElementAt(0);
        }

    }
}
