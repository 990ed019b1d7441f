/*
 * Drives one career through the emulated phone in three tests that must run in name order, since
 * each starts from the game, score and record store the test before left. Test a starts a career,
 * types a name and plays the first track. Test b exits, starts the game again, continues, plays
 * tracks two and three and checks the ranking, the unlocks and the saved records. Test c starts
 * once more and finds the name and the unlocked choices still there. Phone sends keys and reads
 * fields by reflection; Bot plays the stages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J10: a career from its name to its last track; J11: continued after a restart; J12: the career
 * ranking kept between runs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

	/**
	 * Starts the game once for all three tests, on the first language row, so test a begins on the
	 * main menu.
	 */
	@BeforeClass
	public static void toMainMenu() {
		Phone.toMainMenu(0);
	}

	/** From the track screen through the stage, with only the last beats of the chart left. */
	private static void playTrack(int track) {
		// Waits for state 16 and then for the transition to settle, so the text read next is the
		// finished track screen.
		Phone.awaitState(16);
		Phone.await("track screen", () -> !(Boolean) Phone.get("transitionBusy"), 5000);
		// The track number shows the career has moved on: 1 for a new career, 2 after Continue.
		assertTrue(Phone.screen().contains("Track " + track));
		Phone.press(Phone.FIRE);
		Phone.awaitState(-5);
		Bot.finish(40);
	}

	@Test
	public void aNewCareerTakesANameAndSavesAfterTheFirstTrack() throws Exception {
		// FIRE on the first row, which is new career while there is no save.
		Phone.press(Phone.FIRE);
		Phone.awaitState(14);
		assertTrue(Phone.screen().startsWith("Three tracks, one total score."));
		// Keys 2, 3 and 4 type "adg"; CLEAR then removes the last letter, leaving "ad".
		Phone.type(2, 3, 4);
		Phone.await("name typed", () -> "adg".equals(Phone.get("inputText")), 2000);
		Phone.press(Phone.CLEAR);
		assertEquals("ad", Phone.get("inputText"));
		Phone.press(Phone.FIRE);
		Phone.awaitState(22);
		assertEquals("ad", Phone.get("playerName"));
		// normal and hard are locked: down stays on easy
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.get("GameCanvas", "selectedIndex"));
		Phone.press(Phone.FIRE);
		playTrack(1);
		// The career total is the stage score plus 50 per note of the best streak; for example,
		// 8000 with a best streak of 40 gives 10000.
		int total = (Integer) Phone.get("score");
		assertEquals((Integer) Phone.get(Phone.scene(), "score") + (Integer) Phone.get(Phone.scene(), "bestStreak") * 50,
				total);
		assertTrue(Phone.screen().contains("Career " + total));
		// levelIndex 1 and a present record 6 show the career moved past track one and was saved.
		assertEquals((byte) 1, Phone.get("levelIndex"));
		assertNotNull(Phone.record(6));
		// Back on the main menu, the saved career now shows a Continue row.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitState(-4);
		assertTrue(Phone.screen().contains("Continue"));
	}

	@Test
	public void bAContinuedCareerEndsInTheRankingWithUnlocks() throws Exception {
		// The total that test a left in the still-running game, read before the exit.
		int total = (Integer) Phone.get("score");
		// Phone.start hands the old record store to the new run, so Continue can only come from
		// the saved record.
		Phone.exit();
		Phone.toMainMenu(0);
		assertTrue(Phone.screen().contains("Continue"));
		Phone.press(Phone.FIRE);
		playTrack(2);
		Phone.press(Phone.FIRE);
		Phone.awaitState(16);
		assertTrue((Integer) Phone.get("score") >= total);
		Phone.await("track screen", () -> !(Boolean) Phone.get("transitionBusy"), 5000);
		assertTrue(Phone.screen().contains("Track 3"));
		Phone.press(Phone.FIRE);
		Phone.awaitState(-5);
		// a total that reaches the easy level's character goal
		Phone.set(Phone.canvas(), "score", 30000);
		Bot.finish(40);
		total = (Integer) Phone.get("score");
		// Two notices follow the result, difficulty then character, and each is dismissed with
		// FIRE.
		assertTrue(Phone.screen().contains("difficulty"));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.screen().contains("character"));
		Phone.press(Phone.FIRE);
		assertFalse((Boolean) Phone.get("dialogReward"));
		assertTrue(Arrays.asList((String[]) Phone.get("rankNames")).contains("ad"));
		// The finished career's save in record 6 is gone, while records 8 and 9 hold the bytes the
		// unlocks wrote.
		assertNull(Phone.record(6));
		assertArrayEquals(new byte[] { 1, 1, 1, 0 }, Phone.record(8));
		assertArrayEquals(new byte[] { 2 }, Phone.record(9));
		Phone.press(Phone.FIRE);
		// SOFT_RIGHT from state 42 returns to a main menu that no longer has a Continue row.
		assertEquals(42, Phone.state());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitState(-4);
		assertFalse(Phone.screen().contains("Continue"));
	}

	@Test
	public void cTheRankingAndUnlocksAreKeptBetweenRuns() {
		// Starts the game again and opens the rankings, so "ad" can only have come from the store.
		Phone.restartToRankings();
		Phone.press(Phone.FIRE);
		Phone.awaitState(20);
		assertTrue(Phone.screen().contains(" ad"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitState(19);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitState(-4);
		Phone.press(Phone.FIRE);
		Phone.awaitState(14);
		Phone.press(Phone.FIRE);
		Phone.awaitState(22);
		// DOWN now reaches index 2, where in test a it stayed on 1, since the next difficulty is
		// unlocked.
		Phone.press(Phone.DOWN);
		assertEquals(2, Phone.get("GameCanvas", "selectedIndex"));
		Phone.press(Phone.FIRE);
		Phone.awaitState(16);
		Phone.await("track screen", () -> !(Boolean) Phone.get("transitionBusy"), 5000);
		// RIGHT on the track screen selects character 1, the one unlocked in test b.
		Phone.press(Phone.RIGHT);
		assertEquals((byte) 1, Phone.get("characterIndex"));
	}
}
