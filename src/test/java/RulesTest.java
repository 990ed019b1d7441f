import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Objects;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * How each stage judges a key: the stage is frozen, a note is put at a known place and its key is
 * sent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

	private Object scene;

	@BeforeClass
	public static void toMainMenu() {
		Phone.toMainMenu(0);
	}

	/** Starts a stage of free play and stops its clock, so that notes stay where they are put. */
	private void freeze(int mode) throws Exception {
		Bot.enterFreePlay(2, mode, 0, 2);
		this.scene = Phone.scene();
		Phone.await("play", () -> (Integer) Phone.get("RhythmScene", "currentState") == 41
				&& !(Boolean) Phone.get("stageReady"), 5000);
		paused().set(null, true);
		Phone.set(this.scene, "notes", new int[16][]);
	}

	private static Field paused() throws Exception {
		Field field = Phone.gameClass("RhythmScene").getDeclaredField("paused");
		field.setAccessible(true);
		return field;
	}

	@After
	public void quit() throws Exception {
		paused().set(null, false);
		if (Phone.state() != -5) {
			return;
		}
		Phone.press(Phone.SOFT_LEFT);
		Phone.await("pause menu", () -> !(Boolean) Phone.get("transitionActive"), 3000);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.awaitState(-4);
	}

	private int count(String name) {
		return (Integer) Phone.get(this.scene, name);
	}

	/** Puts one note, of type 1 (tap) or 5 (hold), into the notes' first slot. */
	private int[] note(int lane, int type, int x, int y) {
		int[] note = { lane, type, x, 0, x, y, 2, 0 };
		((int[][]) Phone.get(this.scene, "notes"))[0] = note;
		return note;
	}

	@Test
	public void aTapJudgesTheDistanceToTheButtonAndBoostDoubles() throws Exception {
		freeze(0);
		int laneY = count("laneY");
		note(1, 1, 65, laneY + 7);
		Phone.press(Phone.digit(5));
		assertEquals(1, count("perfectCount"));
		assertEquals(100, count("score"));
		note(2, 1, 85, laneY + 9);
		Phone.press(Phone.digit(6));
		assertEquals(1, count("goodCount"));
		assertEquals(150, count("score"));
		assertEquals(2, count("streak"));
		note(0, 1, 45, laneY + 11);
		Phone.press(Phone.digit(4));
		assertEquals(1, count("missCount"));
		assertEquals(0, count("streak"));
		assertEquals(150, count("score"));
		// a key with no note in its lane costs 10 and leaves the note
		int[] other = note(1, 1, 65, laneY);
		Phone.press(Phone.digit(4));
		assertEquals(140, count("score"));
		assertTrue(((int[][]) Phone.get(this.scene, "notes"))[0] == other);
		Phone.press(Phone.digit(0));
		assertFalse((Boolean) Phone.get(this.scene, "boosted"));
		Phone.set(this.scene, "gauge", 100);
		Phone.press(Phone.digit(0));
		assertTrue((Boolean) Phone.get(this.scene, "boosted"));
		Phone.press(Phone.digit(5));
		assertEquals(340, count("score"));
		// a hold is held, not scored, until its key is let go
		int[] hold = note(2, 5, 85, laneY);
		Phone.down(Phone.digit(6));
		assertEquals(1, hold[7]);
		assertEquals(2, count("perfectCount"));
		Phone.up(Phone.digit(6));
		assertEquals(2, count("missCount"));
	}

	@Test
	public void bFallJudgesTheRingsAroundTheTargetByColourKey() throws Exception {
		freeze(2);
		int x = (Integer) Phone.get("RhythmScene", "targetX");
		int y = (Integer) Phone.get("RhythmScene", "targetY");
		note(0, 1, x + 5, y);
		Phone.press(Phone.digit(2));
		assertEquals(1, count("perfectCount"));
		note(1, 1, x, y - 9);
		Phone.press(Phone.digit(4));
		assertEquals(1, count("goodCount"));
		assertEquals(150, count("score"));
		note(2, 1, x + 12, y);
		Phone.press(Phone.digit(6));
		assertEquals(0, count("streak"));
		assertNull(((int[][]) Phone.get(this.scene, "notes"))[0]);
		// another colour's key leaves the note
		int[] other = note(2, 1, x, y);
		Phone.press(Phone.digit(2));
		assertTrue(((int[][]) Phone.get(this.scene, "notes"))[0] == other);
		assertEquals(150, count("score"));
		int[] hold = note(1, 5, x, y);
		Phone.down(Phone.digit(4));
		assertEquals(1, hold[7]);
		assertTrue((Boolean) Phone.get("RhythmScene", "noteHeld"));
		assertEquals(2, count("perfectCount"));
		// let go long before its end: the hold is gone and the target shakes
		Phone.up(Phone.digit(4));
		assertFalse((Boolean) Phone.get("RhythmScene", "noteHeld"));
		assertNull(((int[][]) Phone.get(this.scene, "notes"))[0]);
		assertEquals((byte) 4, Phone.get(this.scene, "shakeTimer"));
	}

	@Test
	public void cSlideJudgesTheCursorInTheRowOfTheBeat() throws Exception {
		freeze(1);
		byte[][] grid = new byte[40][5];
		Phone.set(this.scene, "grid", grid);
		Phone.set(this.scene, "beatCount", 9);
		int laneY = count("laneY");
		// beat 9 is row 1 of its column: 13 to 26 px below the grid's top
		grid[9][1] = 1;
		Phone.set(this.scene, "cursorY", laneY + 19 - 4);
		Phone.press(Phone.FIRE);
		assertEquals(1, count("perfectCount"));
		assertEquals(4, grid[9][3]);
		assertEquals(50, count("score"));
		grid[9][3] = 0;
		Phone.set(this.scene, "cursorY", laneY + 14 - 4);
		Phone.press(Phone.digit(5));
		assertEquals(1, count("goodCount"));
		assertEquals(70, count("score"));
		grid[9][1] = 0;
		Phone.press(Phone.FIRE);
		assertEquals(60, count("score"));
		assertEquals(0, count("streak"));
		// a hold let go before its last beat is a miss
		grid[9][1] = 5;
		grid[9][2] = 3;
		grid[9][3] = 0;
		Phone.set(this.scene, "cursorY", laneY + 19 - 4);
		Phone.down(Phone.FIRE);
		assertEquals(2, grid[9][3]);
		Phone.up(Phone.FIRE);
		assertEquals(1, grid[9][3]);
		assertEquals(1, count("missCount"));
	}

	@Test
	public void dFallHoldIsLetGoWhenAnotherIsTakenAndOutlivesAnUntakenOne() throws Exception {
		freeze(2);
		int x = (Integer) Phone.get("RhythmScene", "targetX");
		int y = (Integer) Phone.get("RhythmScene", "targetY");
		int[][] notes = (int[][]) Phone.get(this.scene, "notes");
		note(1, 5, x, y);
		Phone.down(Phone.digit(4));
		// a second hold taken while the first is held lets the first go
		int[] second = { 2, 5, x, 0, x, y, 4, 0 };
		notes[1] = second;
		Phone.down(Phone.digit(6));
		assertNull(notes[0]);
		assertEquals(1, second[7]);
		// a hold that passes the target untaken is missed; the held one runs on to its end
		notes[2] = new int[] { 0, 5, x, 0, x, y + 30, 2, 0 };
		((long[]) Phone.get(this.scene, "noteStartTimes"))[2] = System.currentTimeMillis() - 4000;
		paused().set(null, false);
		Phone.await("untaken hold missed", () -> notes[2] == null, 1000);
		assertTrue((Boolean) Phone.get("RhythmScene", "noteHeld"));
		int perfect = count("perfectCount");
		Phone.await("held hold ends", () -> notes[1] == null, 3000);
		assertEquals(perfect + 1, count("perfectCount"));
		Phone.up(Phone.digit(6));
		Phone.up(Phone.digit(4));
	}

	/** A note every beat takes every slot: the tap stage at 250 ms a beat, the fall stage at 125. */
	@Test
	public void eAStageWithEveryNoteSlotTakenGoesOn() throws Exception {
		crowd(0, 0);
		quit();
		crowd(2, 2);
	}

	private void crowd(int mode, int song) {
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(errors, true));
		try {
			Bot.enterFreePlay(2, mode, song, 0);
			this.scene = Phone.scene();
			Arrays.fill((byte[]) Phone.get(this.scene, "chart"), (byte) 4);
			Phone.await("every slot taken",
					() -> Arrays.stream((int[][]) Phone.get(this.scene, "notes")).allMatch(Objects::nonNull), 8000);
			Phone.pause(1000);
			int frame = count("frameCounter");
			Phone.await("the stage goes on", () -> count("frameCounter") > frame + 5, 2000);
		} finally {
			System.setErr(err);
		}
		assertFalse(errors.toString().contains("ArrayIndexOutOfBoundsException"));
	}

	@Test
	public void fTapLanePressedAgainOnItsHeldHoldLetsTheStageGoOn() throws Exception {
		freeze(0);
		int[] hold = note(1, 5, 65, count("laneY"));
		Phone.down(Phone.digit(5));
		// the release is lost: the lane goes down again while its hold is held
		Phone.down(Phone.digit(5));
		assertEquals(1, hold[7]);
		Phone.up(Phone.digit(5));
		paused().set(null, false);
		Bot.finish(0);
	}
}
