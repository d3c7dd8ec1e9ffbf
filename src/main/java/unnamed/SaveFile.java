/*
 * Wraps one RMS record store named by fileName. It can test whether the store exists and can
 * create it once, seeding it with two records.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class SaveFile {
    public String fileName;


    public SaveFile(String fileName_) {
        fileName = fileName_;
    }

    /**
     * Returns true only if the store was missing and was created; an existing store or any failure
     * gives false. A new store gets record 1 holding the single byte of "0" and an empty record 2,
     * added from null data with length 0.
     */
    public final boolean createStore() {
        if (!exists()) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(fileName, true);
                byte[] data = "0".getBytes();
                rs.addRecord(data, 0, 1);
                data = null;
                rs.addRecord(data, 0, 0);
                rs.closeRecordStore();
                return true;
            } catch (Exception e) {
                // A store opened before the failure is closed again.
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception e2) {
                    }
                }
                return false;
            }
        }
        return false;
    }

    public final boolean exists() {
        try {
            // Opening without create throws when the store is absent, and any other failure is
            // also reported as absent.
            RecordStore.openRecordStore(fileName, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
