/*
 * Stores ScoreBoard.scores in an RMS record store named by levelNames[2], as one record of
 * consecutive ints with ID 1. saveGame adds that record to a store that has never held one and
 * overwrites it otherwise. loadGame reads the ints back in the same order. Each call opens the
 * store, keeps it in the static recordStore and closes it at the end. If the record holds fewer
 * ints than scores has, reading stops at the first missing one and the later scores keep their
 * values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveData implements GameAssets {

	/**
	 * Closed at the end of each call, but the field keeps the reference, so later calls take the
	 * branch that opens without create.
	 */
	public static RecordStore recordStore;

	public static void saveGame() {

		try {
			if (recordStore == null) {
				recordStore = RecordStore.openRecordStore(GameAssets.levelNames[2], true);
			} else {
				if (recordStore != null) {
					recordStore = RecordStore.openRecordStore(GameAssets.levelNames[2], false);
				}
			}
		} catch (Exception e) {
			System.out.println("saveGameAll - " + e.toString());
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(out);

		try {
			// writeInt emits four big-endian bytes per score, so five scores make a 20-byte
			// record.
			for (int i = 0; i < ScoreBoard.scores.length; i++) {
				dataOut.writeInt(ScoreBoard.scores[i]);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		byte[] data = out.toByteArray();

		try {
			// Record IDs start at 1 and are not reused. The next ID is therefore 1 only before the
			// first record exists: the first save adds record 1 and every later save overwrites
			// it.
			if (recordStore.getNextRecordID() == 1) {
				recordStore.addRecord(data, 0, data.length);
			} else if (recordStore.getNextRecordID() != 1) {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		try {
			out.close();
			dataOut.close();
			recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void loadGame() {

		int numRecords = 0;

		try {
			if (recordStore == null) {
				recordStore = RecordStore.openRecordStore(GameAssets.levelNames[2], true);
			} else {
				if (recordStore != null) {
					recordStore = RecordStore.openRecordStore(GameAssets.levelNames[2], false);
				}
			}
			numRecords = recordStore.getNumRecords();
		} catch (Exception e) {
			System.out.println("loadGameAll - " + e.toString());
		}

		byte[] data = null;

		// An empty store or a failed open leaves numRecords at 0, so no read is tried.
		if (numRecords != 0) {
			try {
				data = recordStore.getRecord(1);
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}

		// With nothing saved, the store is closed and scores keep their current values.
		if (data == null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
				System.out.println("loadGameAll - " + e.toString());
			}
			return;
		}

		ByteArrayInputStream in = new ByteArrayInputStream(data);
		DataInputStream dataIn = new DataInputStream(in);
		
		try {
			for (int i = 0; i < ScoreBoard.scores.length; i++) {
				ScoreBoard.scores[i] = dataIn.readInt();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			in.close();
			dataIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
