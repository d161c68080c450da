/*
 * Stand-in for the billing library com.fourthpass.billing.midp, which no registry serves. It
 * answers as for a player who has not paid: a trial of LAUNCHES launches, counted in the record
 * store "trial". Nothing lifts it.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {

    private static final int LAUNCHES = 5;

    /** True once the trial's launches are used up, or when they cannot be counted. */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        try {
            return launchesUsed() >= LAUNCHES;
        } catch (Exception e) {
            return true;
        }
    }

    /** Counts the launch that passed the check. */
    public static void setIsCheckedExpiration() {
        try {
            byte[] used = { (byte) (launchesUsed() + 1) };
            RecordStore rs = RecordStore.openRecordStore("trial", true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(used, 0, 1);
            else
                rs.setRecord(1, used, 0, 1);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int launchesUsed() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("trial", true);
        int used = rs.getNumRecords() == 0 ? 0 : rs.getRecord(1)[0];
        rs.closeRecordStore();
        return used;
    }
}
