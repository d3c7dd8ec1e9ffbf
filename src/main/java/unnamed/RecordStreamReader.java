package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Input stream over record 2 of a save file's record store.
 */
public final class RecordStreamReader extends InputStream {


    // Fields.

    // Stream over the bytes of the record.
    private ByteArrayInputStream buffer;


    /**
     * Creates a new `RecordStreamReader`.
     * @throws IOException On failure.
     */
    public RecordStreamReader(SaveFile saveFile) throws IOException {
        try {
            // false means a missing store is not created; that case ends in an IOException.
            RecordStore store = RecordStore.openRecordStore(saveFile.fileName, false);
            try {
                // getRecord returns a copy of the whole record, so the store can be closed at
                // once.
                buffer = new ByteArrayInputStream(store.getRecord(2));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception error) {
            // Every failure, including a missing store or record, becomes a bare IOException
            // without a cause.
            throw new IOException();
        }
    }


    /**
     * Reads the next byte.
     * @throws IOException On failure.
     */
    @Override
    public final int read() throws IOException {
        // Returns -1 once the record's bytes are used up.
        return buffer.read();
    }


    /**
     * Closes `this`.
     * @throws IOException On failure.
     */
    @Override
    public final void close() throws IOException {
        buffer.close();
    }

}
