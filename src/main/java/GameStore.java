import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Numbered slots kept in the phone's record store, so they survive a restart. Slot N is record N
 * and holds one boolean, int or string; reading a slot that was never written throws.
 */
public class GameStore {
    private String name;
    private RecordStore records;

    public GameStore(String name) {
        this.name = name;
    }

    public void open() throws RecordStoreException {
        // An earlier open may not have been closed.
        this.close();
        records = RecordStore.openRecordStore(name, true);
    }

    public void close() {
        if (records != null) {
            try {
                records.closeRecordStore();
            } catch (RecordStoreException ex) {
            }

            records = null;
        }
    }

    public boolean readBoolean(int slot) throws IOException, RecordStoreException {
        return this.reader(slot).readBoolean();
    }

    public int readInt(int slot) throws IOException, RecordStoreException {
        return this.reader(slot).readInt();
    }

    public String readString(int slot) throws IOException, RecordStoreException {
        return this.reader(slot).readUTF();
    }

    public void writeBoolean(int slot, boolean value) throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeBoolean(value);
        this.write(slot, bytes.toByteArray());
    }

    public void writeInt(int slot, int value) throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(value);
        this.write(slot, bytes.toByteArray());
    }

    public void writeString(int slot, String value) throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(value);
        this.write(slot, bytes.toByteArray());
    }

    private DataInputStream reader(int slot) throws RecordStoreException {
        // A slot past the last record throws InvalidRecordIDException; an empty one was never
        // written.
        byte[] data = records.getRecord(slot);
        if (data == null) {
            throw new RecordStoreException("slot " + slot + " was never written");
        }

        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private void write(int slot, byte[] data) throws RecordStoreException {
        // Records are numbered from 1 as they are added; empty ones fill the slots not yet written.
        while (records.getNextRecordID() <= slot) {
            records.addRecord(null, 0, 0);
        }

        records.setRecord(slot, data, 0, data.length);
    }
}
