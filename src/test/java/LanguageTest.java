import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: a language chosen at the start is the language of every text and of the language pictures. */
public class LanguageTest {

	@Test
	public void frenchReachesTheScreensAndTheStagePictures() {
		Phone.start();
		Phone.awaitState(38);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.awaitState(-3);
		assertTrue(Phone.screen().startsWith("Bienvenue"));
		Phone.await("intro loaded", () -> (Boolean) Phone.get("introLoaded"), 10000);
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitState(9);
		assertTrue(Phone.screen().contains("Activer le son ?"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.awaitState(-4);
		assertTrue(Phone.screen().contains("Jeu libre"));
		Bot.enterFreePlay(2, 0, 0, 0);
		Object[] sprites = (Object[]) Phone.get(Phone.scene(), "sprites");
		// ui6_fr and ui14_fr
		assertNotNull(sprites[0]);
		assertNotNull(sprites[3]);
		Phone.press(Phone.SOFT_LEFT);
		Phone.await("pause menu", () -> Phone.screen().contains("Rejouer") && Phone.screen().contains("Quitter"), 3000);
	}
}
