import java.util.Hashtable;

/**
 * The effect records of the stage being played, read a few at a time while the stage loads.
 * A record is { effect id, sprite index, cell width, cell height, frames, passes }.
 */
public final class Board {

	/** Records by effect id */
	public Hashtable records = new Hashtable();

	/** How many records of the data have been read */
	private int loaded;

	/**
	 * Reads the next records of the data; nothing once it is used up.
	 * 
	 * @param count how many records to read
	 * @param data the stage's records
	 */
	public void loadChunk(int count, short[][] data) {
		for (int i = 0; i < count && this.loaded < data.length; i++) {
			this.records.put(new Integer(data[this.loaded][0]), data[this.loaded]);
			this.loaded++;
		}
	}

	public void release() {
		this.records.clear();
		this.loaded = 0;
	}
}
