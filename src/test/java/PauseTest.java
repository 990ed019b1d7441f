/*
 * Tests the in-play pause menu through the emulated phone in two tests run in name order after one
 * start. Test a opens it with the left soft key and goes through retry, the sound and help
 * screens, and the quit question answered no and then yes. Test b hides and shows the game during
 * play and finds the pause menu with no overlay. sceneState reads the scene's static state; the
 * waits name 12 the pause menu, 41 play and 46 the quit question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J9: the pause menu in play: retry, sound, help, quit with yes and no. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	@BeforeClass
	public static void toMainMenu() {
		Phone.toMainMenu(0);
	}

	/**
	 * Reads currentState as a static field of RhythmScene, through the class loader of the running
	 * game.
	 */
	private static int sceneState() {
		return (Integer) Phone.get("RhythmScene", "currentState");
	}

	/** Opens the pause menu with the left soft key and waits until it takes keys. */
	private static void pauseMenu() {
		Phone.press(Phone.SOFT_LEFT);
		awaitPauseMenu();
	}

	private static void awaitPauseMenu() {
		// The menu takes keys only once the scene is in state 12 and the transition has finished.
		Phone.await("pause menu", () -> sceneState() == 12 && !(Boolean) Phone.get("transitionActive"), 3000);
	}

	@Test
	public void aPauseMenuRetriesOpensSoundAndHelpAndQuits() throws Exception {
		Bot.enterFreePlay(2, 0, 0, 2);
		Object scene = Phone.scene();
		// the first hold of the chart, beats 24 and 25, merges into one note when it spawns
		Phone.await("first hold", () -> ((byte[]) Phone.get(scene, "chart"))[25] == 0, 10000);
		pauseMenu();
		assertTrue(Phone.screen().contains("Retry"));
		Phone.press(Phone.FIRE);
		Phone.await("restart", () -> sceneState() == 41, 3000);
		// Retry restores the chart: beat 25, zeroed when the hold merged, is 5 again, and play
		// starts over before beat 24.
		assertEquals(5, ((byte[]) Phone.get(scene, "chart"))[25]);
		assertTrue((Integer) Phone.get(scene, "beatIndex") < 24);

		pauseMenu();
		Phone.press(Phone.DOWN);
		// Sound opens in state 2, and SOFT_RIGHT returns to the stage with the pause menu still
		// open.
		Phone.press(Phone.FIRE);
		Phone.awaitState(2);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitState(-5);
		awaitPauseMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.awaitState(4);
		// The help opened here begins with the same page as the main menu's help.
		assertTrue(Phone.screen().startsWith("Tap: press 4, 5 and 6"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitState(-5);
		awaitPauseMenu();

		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.await("quit question", () -> sceneState() == 46, 2000);
		assertTrue(Phone.screen().contains("Quit this stage?"));
		// RIGHT then FIRE answers no and reopens the pause menu; FIRE alone answers yes and leaves
		// for the main menu.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		awaitPauseMenu();
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.await("quit question", () -> sceneState() == 46, 2000);
		Phone.press(Phone.FIRE);
		Phone.awaitState(-4);
	}

	@Test
	public void bHidingTheGameInPlayOpensThePauseMenu() throws Exception {
		Bot.enterFreePlay(2, 1, 0, 0);
		Phone.await("play", () -> sceneState() == 41, 3000);
		Phone.hideAndShow();
		awaitPauseMenu();
		// In play, hiding opens the pause menu with overlayState 0 rather than a notice.
		assertEquals(0, Phone.get("overlayState"));
		// retry carries on with the stage
		Phone.press(Phone.FIRE);
		Phone.await("play", () -> sceneState() == 41, 3000);
		int frame = (Integer) Phone.get(Phone.scene(), "frameCounter");
		// The scene's frame counter passing five more frames shows the stage runs again after the
		// retry.
		Phone.await("the stage goes on", () -> (Integer) Phone.get(Phone.scene(), "frameCounter") > frame + 5, 3000);
	}
}
