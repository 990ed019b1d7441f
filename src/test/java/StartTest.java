import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** J1: the start, from the splash to the main menu. */
public class StartTest {

	@Test
	public void startGoesFromSplashThroughIntroToMainMenu() {
		Phone.start();
		Phone.awaitState(38);
		Phone.press(Phone.FIRE);
		Phone.awaitState(-3);
		Phone.await("intro loaded", () -> (Boolean) Phone.get("introLoaded"), 10000);
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.get("menuCursor"));
		Phone.press(Phone.UP);
		assertEquals(0, Phone.get("menuCursor"));
		assertTrue(Phone.screen().contains("Welcome"));
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitState(9);
		Phone.press(Phone.FIRE);
		Phone.awaitState(8);
		// yes: sound on at volume 4, and the menu music is asked for
		assertTrue((Boolean) Phone.get("soundOn"));
		assertEquals((byte) 4, Phone.get("volume"));
		Phone.await("menu music", () -> (Byte) Phone.get("musicPhase") == 1, 2000);
		Phone.press(Phone.digit(7));
		Phone.awaitState(-4);
		assertEquals(Arrays.asList(-9, 38, -2, -3, 9, 8, -4), Phone.states);
		assertTrue(Phone.screen().contains("New career"));
	}
}
