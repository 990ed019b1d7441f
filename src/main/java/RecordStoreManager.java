import javax.microedition.rms.RecordStore;

/**
 * Reads and writes the game's saves, one record id for each kind of save.
 */
public final class RecordStoreManager {

	/** The store last read or written, which deleteRecord clears a record of */
	private String storeName;

	/**
	 * @param store the record store's name
	 * @param id the record id
	 * @return the record's bytes, or null where it doesn't exist or is empty
	 */
	public byte[] readRecord(String store, int id) {
		this.storeName = store;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			if (id < rs.getNextRecordID()) {
				return rs.getRecord(id);
			}
		} catch (Exception ex) {
			System.out.println("read record err : " + id);
		} finally {
			close(rs);
		}
		return null;
	}

	/**
	 * Sets record id, adding empty records below it as needed.
	 * 
	 * @param store the record store's name
	 * @param id the record id
	 * @param data the bytes to keep
	 */
	public void writeRecord(String store, int id, byte[] data) {
		this.storeName = store;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			while (rs.getNextRecordID() <= id) {
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(id, data, 0, data.length);
		} catch (Exception ex) {
			System.out.println("write record err : " + id);
			ex.printStackTrace();
		} finally {
			close(rs);
		}
	}

	/**
	 * Empties a record, so that readRecord gives null for it until it is written again.
	 * 
	 * @param id the record id
	 */
	public void deleteRecord(int id) {
		writeRecord(this.storeName, id, new byte[0]);
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
