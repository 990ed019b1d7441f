/*
 * Walks the main menu's screens through the emulated phone in four tests run in name order, all
 * after the one start made before them. The tests cover the sound settings and their saved record,
 * the paged help and the about screen, the notice raised by hiding the game, and the exit question
 * that ends the MIDlet. Each test but the last returns to the main menu, and choose counts rows
 * from the top, so it relies on the cursor being back on the first row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu's screens: sound (J3), help and about (J4), the pause notice (J14), exit (J13). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void toMainMenu() {
		Phone.toMainMenu(0);
	}

	/** Row r of the main menu without a career save: 1 new career ... 7 exit */
	private static void choose(int row) {
		// Presses DOWN row - 1 times; for example, row 4 (sound) takes three presses.
		for (int i = 1; i < row; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	@Test
	public void aSoundIsSwitchedAndTurnedUpAndSaved() throws Exception {
		choose(4);
		Phone.awaitState(2);
		assertTrue(Phone.screen().contains("Sound off"));
		// LEFT on the off setting turns sound on at volume 4; on the volume row two RIGHTs end at
		// 5, so the volume stops there.
		Phone.press(Phone.LEFT);
		assertTrue((Boolean) Phone.get("soundOn"));
		assertEquals((byte) 4, Phone.get("volume"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals((byte) 5, Phone.get("volume"));
		// LEFT lowers the volume back to 4, which the screen then shows.
		Phone.press(Phone.LEFT);
		assertTrue(Phone.screen().contains("Sound on 4"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitState(-4);
		// Leaving the sound screen writes the settings to record 1.
		assertArrayEquals(new byte[] { 4, 1, 0 }, Phone.record(1));
		// the main menu asks for the menu music again
		Phone.await("menu music", () -> (Byte) Phone.get("musicPhase") == 1, 2000);
	}

	@Test
	public void bHelpAndAboutArePagedAndBackReturns() {
		choose(5);
		Phone.awaitState(4);
		String first = Phone.screen();
		assertTrue(first.startsWith("Tap: press 4, 5 and 6"));
		Phone.press(Phone.DOWN);
		// DOWN turns to the next page: menuCursor becomes 1 and the text changes.
		assertEquals(1, Phone.get("menuCursor"));
		assertFalse(Phone.screen().equals(first));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitState(-4);
		choose(6);
		Phone.awaitState(3);
		assertTrue(Phone.screen().contains("MIDP 2.0"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitState(-4);
	}

	@Test
	public void cHidingTheGameRaisesThePauseNotice() throws Exception {
		// Calls hideNotify and then showNotify, as an incoming call would, which leaves overlay 52
		// over the main menu.
		Phone.hideAndShow();
		assertEquals(52, Phone.get("overlayState"));
		assertTrue(Phone.screen().startsWith("Paused."));
		// FIRE and DOWN under the notice change neither the overlay nor selectedIndex; only
		// SOFT_LEFT closes it.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		assertEquals(52, Phone.get("overlayState"));
		assertEquals(1, Phone.get("GameCanvas", "selectedIndex"));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(0, Phone.get("overlayState"));
		assertTrue(Phone.screen().contains("New career"));
		// the game goes on: frames advance and the menu answers keys
		int frame = (Integer) Phone.get("GameCanvas", "frameCounter");
		Phone.press(Phone.DOWN);
		assertTrue((Integer) Phone.get("GameCanvas", "frameCounter") > frame);
		assertEquals(2, Phone.get("GameCanvas", "selectedIndex"));
		// UP undoes the DOWN so that test d's choose starts from the same row.
		Phone.press(Phone.UP);
	}

	@Test
	public void dExitAsksAndEndsTheMidlet() {
		Object canvas = Phone.canvas();
		Object midlet = Phone.get("midlet");
		// Row 7 is exit: RIGHT then FIRE answers no and returns to the menu, and the second time
		// FIRE alone quits.
		choose(7);
		Phone.awaitState(-7);
		assertTrue(Phone.screen().contains("Quit the game?"));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.awaitState(-4);
		choose(7);
		Phone.awaitState(-7);
		Phone.press(Phone.FIRE);
		// the closing logo
		assertEquals("", Phone.screen());
		assertNotNull(Phone.get("logoImage2"));
		// The MIDlet has ended once the bridge reports another current MIDlet, and by then the old
		// canvas's running flag is false.
		Phone.await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		assertFalse((Boolean) Phone.get(canvas, "running"));
	}
}
