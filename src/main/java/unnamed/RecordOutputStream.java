/*
 * Collects written bytes in memory and, on flush or close, stores them in the RecordStore named by
 * the SaveFile. flushed skips a repeat store until more bytes arrive. Any failure surfaces as a
 * bare IOException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordOutputStream extends OutputStream {
    private SaveFile target;
    private ByteArrayOutputStream buffer;
    private boolean flushed;

    public RecordOutputStream(SaveFile target) {
        this.target = target;
        this.buffer = new ByteArrayOutputStream();
    }

    @Override
    public final void write(int value) throws IOException {
        this.buffer.write(value);
        this.flushed = false;
    }

    // Record 1 holds the payload size as text, record 2 the payload itself
    @Override
    public final void flush() throws IOException {
        if (!this.flushed) {
            try {
                // Opened with createIfNecessary false, so the store and its records 1 and 2 must
                // already exist, because setRecord does not add records.
                RecordStore store = RecordStore.openRecordStore(this.target.fileName, false);

                try {
                    this.buffer.flush();

                    byte[] payload = this.buffer.toByteArray();
                    byte[] sizeBytes = String.valueOf(payload.length).getBytes();
                    store.setRecord(1, sizeBytes, 0, sizeBytes.length);
                    store.setRecord(2, payload, 0, payload.length);
                    this.flushed = true;
                } finally {
                    // Runs even when setRecord fails. flushed then stays false, so a later flush
                    // tries again.
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                throw new IOException();
            }
        }
    }

    @Override
    public final void close() throws IOException {
        this.flush();
        this.buffer.close();
    }
}
