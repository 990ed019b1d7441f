/*
 * Plays free play through the emulated phone in three tests run in name order, each starting where
 * the one before left the game. Test a ranks a score, types a name and reads the saved table
 * straight from record 3. Test b hits nothing and is told it is not ranked. Test c starts again
 * and finds test a's name still in the Tap table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J5: free play from mode select to the mode's ranking; J12: the mode rankings kept between runs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreePlayTest {

	@BeforeClass
	public static void toMainMenu() {
		Phone.toMainMenu(0);
	}

	@Test
	public void aRankingScoreTakesANameIntoTheModeTable() throws Exception {
		// The second row of the main menu opens free play, and mode 0 is the Tap mode.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.awaitState(17);
		Bot.chooseMode(0);
		assertTrue(Phone.screen().contains("Tap"));
		Phone.press(Phone.FIRE);
		Phone.awaitState(21);
		// The menu player is kept so that the wait below can see it replaced by the preview.
		Object menuMusic = Phone.get("menuPlayer");
		// the preview of the song under the cursor
		Phone.await("song preview", () -> Phone.get("menuPlayer") != menuMusic, 3000);
		Phone.await("song list", () -> !(Boolean) Phone.get("transitionBusy"), 3000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// the difficulties, with the mode's top three
		String screen = Phone.screen();
		assertTrue(screen, screen.contains("5000") && screen.contains("3000") && screen.contains("Hard"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.awaitState(11);
		Phone.awaitState(-5);
		// The two DOWNs on the song list chose musicIndex 2.
		assertEquals(2, Phone.get("musicIndex"));
		Bot.finish(120);
		Object scene = Phone.scene();
		// Computed as in a career: stage score plus 50 per note of the best streak.
		int total = (Integer) Phone.get(scene, "score") + (Integer) Phone.get(scene, "bestStreak") * 50;
		// rankPosition counts from 1, and 6 means not ranked, as test b shows, so 5 is the last
		// ranked place.
		int rank = (Integer) Phone.get("rankPosition");
		assertTrue("score " + total, rank <= 5);
		assertTrue(Phone.screen().contains("You rank number " + rank + "!"));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.screen().contains("Enter your name"));
		Phone.type(2, 3, 3);
		Phone.await("name typed", () -> "ae".equals(Phone.get("inputText")), 2000);
		Phone.press(Phone.FIRE);
		Phone.awaitState(17);
		// Record 3 is read as pairs of a UTF name and an int score, and the loop skips the rank -
		// 1 pairs above the new entry; for example, rank 3 skips two.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(Phone.record(3)));
		for (int i = 1; i < rank; i++) {
			record.readUTF();
			record.readInt();
		}
		assertEquals("ae", record.readUTF());
		assertEquals(total, record.readInt());
	}

	@Test
	public void bAScoreThatDoesNotRankSaysSoAndReturnsToModeSelect() {
		Bot.awaitModeSelect();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitState(-4);
		Bot.enterFreePlay(2, 0, 0, 0);
		// nothing is hit
		new Bot().skipTo(40);
		Phone.awaitState(42);
		assertEquals(6, Phone.get("rankPosition"));
		assertTrue(Phone.screen().contains("Not ranked"));
		Phone.press(Phone.FIRE);
		Phone.awaitState(17);
	}

	@Test
	public void cTheModeTablesAreKeptBetweenRuns() {
		Bot.awaitModeSelect();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitState(-4);
		// After the restart, the second row on the rankings and mode 0 open the Tap table, which
		// must still hold "ae".
		Phone.restartToRankings();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.awaitState(7);
		Bot.chooseMode(0);
		Phone.press(Phone.FIRE);
		Phone.await("tap ranking", () -> (Boolean) Phone.get("subMenuMode"), 2000);
		assertTrue(Phone.screen().contains("ae"));
		Phone.press(Phone.SOFT_RIGHT);
		Bot.awaitModeSelect();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitState(19);
	}
}
