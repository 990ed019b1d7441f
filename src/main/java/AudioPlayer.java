import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI tune from the jar, played through the phone's media API. Where the phone has no sound
 * device every call does nothing and the game goes on silently.
 */
public final class AudioPlayer {

	/** The phone's player, null when the tune could not be opened */
	private Player player;

	/**
	 * Opens "/" + prefix + index + ".mid": "6.mid" is the menu music, "m0.mid" to "m2.mid" the songs.
	 * 
	 * @param prefix the start of the file name
	 * @param index the tune's number
	 * @param type 1 for MIDI, the only kind the game has
	 */
	public AudioPlayer(String prefix, int index, int type) {
		try {
			this.player = Manager.createPlayer(getClass().getResourceAsStream("/" + prefix + index + ".mid"),
					"audio/midi");
			this.player.realize();
			this.player.prefetch();
		} catch (Exception ex) {
			System.out.println("no sound : " + prefix + index);
			this.player = null;
		}
	}

	/**
	 * @param from 0 starts at the beginning, any other value carries on where the tune stopped
	 * @param loops how many times it plays, -1 for ever
	 */
	public void play(int from, int loops) {
		if (this.player == null) {
			return;
		}
		try {
			this.player.stop();
			if (from == 0) {
				this.player.setMediaTime(0);
			}
			this.player.setLoopCount(loops);
			this.player.start();
		} catch (Exception ex) {
			System.out.println("play err : " + ex);
		}
	}

	public void pause() {
		stop();
	}

	public void stop() {
		try {
			if (this.player != null) {
				this.player.stop();
			}
		} catch (Exception ex) {
			System.out.println("stop err : " + ex);
		}
	}

	public void close() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
	}

	/**
	 * @param level 0 (silent) to 5 (loudest)
	 */
	public void setVolume(int level) {
		if (this.player != null) {
			VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(level * 20);
			}
		}
	}
}
