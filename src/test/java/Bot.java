import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays a stage as a player would: watches the notes and presses the stage's key when one reaches
 * its target, holding long notes to their end.
 */
final class Bot {

	/** What the bot saw while it played */
	boolean sawBoost;
	boolean sawGirl;
	boolean sawEffect;

	private final Object scene = Phone.scene();
	private final Map<Object, Boolean> pressed = new IdentityHashMap<>();
	private final List<long[]> releases = new ArrayList<>();
	private final int tempo;

	Bot() {
		int[] tempos = (int[]) Phone.get("RhythmScene", "tempos");
		this.tempo = tempos[(Integer) Phone.get("musicIndex")];
	}

	/** Free play from the main menu to the stage: mode 0 tap, 1 slide, 2 fall. */
	static void enterFreePlay(int menuRow, int mode, int song, int difficulty) {
		Phone.await("main menu", () -> !(Boolean) Phone.get("transitionBusy"), 2000);
		for (int i = 1; i < menuRow; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.awaitState(17);
		chooseMode(mode);
		Phone.press(Phone.FIRE);
		Phone.awaitState(21);
		Phone.await("song list", () -> !(Boolean) Phone.get("transitionBusy"), 5000);
		for (int i = 0; i < song; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		for (int i = 0; i < difficulty; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.awaitState(-5);
	}

	/** Turns the mode list, which opens on the slide stage, to mode 0 tap, 1 slide or 2 fall. */
	static void chooseMode(int mode) {
		awaitModeSelect();
		if (mode == 0) {
			Phone.press(Phone.RIGHT);
		} else if (mode == 2) {
			Phone.press(Phone.LEFT);
		}
		awaitModeSelect();
	}

	/** From the start of a stage to its result, with only the last beats of the chart played. */
	static Bot finish(int beatsLeft) {
		Bot bot = new Bot();
		bot.skipTo(beatsLeft);
		bot.play();
		Phone.awaitState(42);
		return bot;
	}

	/**
	 * Plays the last 140 beats of a stage of free play, song 1 on hard, to its result and checks what
	 * every stage does: notes judged and counted, the streak and the girl, effects, the song, the
	 * result screen.
	 */
	static Bot playToResult(int mode) {
		Phone.toMainMenu(0);
		enterFreePlay(2, mode, 0, 2);
		assertNotNull("the stage's song", Phone.get("bgmPlayer"));
		Object scene = Phone.scene();
		Bot bot = finish(140);
		int perfect = (Integer) Phone.get(scene, "perfectCount");
		int good = (Integer) Phone.get(scene, "goodCount");
		int miss = (Integer) Phone.get(scene, "missCount");
		System.out.println("stage " + mode + ": " + perfect + " perfect, " + good + " good, " + miss + " miss");
		assertTrue(perfect + good >= (perfect + good + miss) * 9 / 10);
		assertTrue((Integer) Phone.get(scene, "bestStreak") >= 20);
		assertTrue(bot.sawGirl && bot.sawEffect);
		String screen = Phone.screen();
		assertTrue(screen, screen.contains(perfect + " " + good + " " + miss + " " + Phone.get(scene, "bestStreak")));
		return bot;
	}

	static void awaitModeSelect() {
		Phone.await("mode select", () -> !(Boolean) Phone.get("transitionBusy")
				&& (Byte) Phone.get("orbitCount") >= 2 && (Byte) Phone.get("orbitStep") >= 5, 8000);
	}

	/** Moves the stage's clock on, so that only the last beats of the chart are left to play. */
	void skipTo(int beatsLeft) {
		Phone.await("the stage's clock", () -> (Integer) Phone.get("RhythmScene", "currentState") == 41
				&& !(Boolean) Phone.get("stageReady") && (Long) Phone.get(this.scene, "startTime") > 0, 5000);
		int beats = ((byte[]) Phone.get(this.scene, "chart")).length - beatsLeft;
		Phone.set(this.scene, "startTime", (Long) Phone.get(this.scene, "startTime") - (long) beats * this.tempo);
	}

	/** Plays until the result screen. */
	void play() {
		long end = System.currentTimeMillis() + 120000;
		while (Phone.state() == -5) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the stage did not end");
			}
			if ((Integer) Phone.get("RhythmScene", "currentState") == 41) {
				step();
			}
			Phone.pause(5);
		}
		while (!this.releases.isEmpty()) {
			release();
		}
	}

	private void step() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < this.releases.size(); i++) {
			if (this.releases.get(i)[1] <= now) {
				Phone.up((int) this.releases.remove(i)[0]);
				return;
			}
		}
		this.sawBoost |= (Boolean) Phone.get(this.scene, "boosted");
		this.sawGirl |= (Boolean) Phone.get(this.scene, "girlVisible");
		for (Object bubble : (Object[]) Phone.get("bubbles")) {
			this.sawEffect |= (Integer) Phone.get(bubble, "state") != 0;
		}
		if ((Integer) Phone.get(this.scene, "gauge") >= 100 && !(Boolean) Phone.get(this.scene, "boosted")) {
			hit(Phone.digit(0), 0);
			return;
		}
		switch ((Byte) Phone.get(this.scene, "stage")) {
			case 30:
				stepTap();
				break;
			case 32:
				stepSlide();
				break;
			default:
				stepFall();
				break;
		}
	}

	private void stepTap() {
		int laneY = (Integer) Phone.get(this.scene, "laneY");
		for (int[] note : (int[][]) Phone.get(this.scene, "notes")) {
			if (note != null && note[7] == 0 && !this.pressed.containsKey(note) && note[5] - laneY < 5
					&& note[5] - laneY > -2) {
				this.pressed.put(note, true);
				hit(Phone.digit(4 + note[0]), note[1] >= 5 ? note[6] * this.tempo + 60 : 40);
				return;
			}
		}
	}

	private void stepFall() {
		int x = (Integer) Phone.get("RhythmScene", "targetX");
		int y = (Integer) Phone.get("RhythmScene", "targetY");
		for (int[] note : (int[][]) Phone.get(this.scene, "notes")) {
			if (note != null && note[7] == 0 && !this.pressed.containsKey(note)
					&& (note[4] - x) * (note[4] - x) + (note[5] - y) * (note[5] - y) < 16) {
				this.pressed.put(note, true);
				hit(Phone.digit(2 + 2 * note[0]), note[1] >= 5 ? note[6] * this.tempo * 2 + 60 : 40);
				return;
			}
		}
	}

	private void stepSlide() {
		byte[][] grid = (byte[][]) Phone.get(this.scene, "grid");
		int beat = (Integer) Phone.get(this.scene, "beatCount");
		int cursor = (Integer) Phone.get(this.scene, "cursorY") + 4 - (Integer) Phone.get(this.scene, "laneY");
		int row = beat % 8 * 13;
		if (beat > 0 && beat < grid.length && grid[beat][1] != 0 && grid[beat][3] == 0
				&& !this.pressed.containsKey(grid[beat]) && cursor > row + 4 && cursor < row + 9) {
			this.pressed.put(grid[beat], true);
			hit(Phone.FIRE, grid[beat][1] >= 5 ? grid[beat][2] * this.tempo + 60 : 40);
		}
	}

	private void hit(int key, int holdMs) {
		Phone.display().keyPressed(key);
		this.releases.add(new long[] { key, System.currentTimeMillis() + holdMs });
	}

	private void release() {
		Phone.up((int) this.releases.remove(0)[0]);
	}
}
