import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J7: the slide stage played with fire to its result. */
public class SlideStageTest {

	@Test
	public void slideStagePlaysToResult() {
		Phone.toMainMenu(0);
		Bot.enterFreePlay(2, 1, 0, 2);
		Object scene = Phone.scene();
		Bot bot = new Bot();
		bot.play();
		Phone.awaitState(42);
		int perfect = (Integer) Phone.get(scene, "perfectCount");
		int good = (Integer) Phone.get(scene, "goodCount");
		int miss = (Integer) Phone.get(scene, "missCount");
		int notes = (Integer) Phone.get(scene, "spawnCount");
		System.out.println("slide: " + perfect + " perfect, " + good + " good, " + miss + " miss of " + notes);
		assertTrue(perfect + good >= notes * 9 / 10);
		assertTrue((Integer) Phone.get(scene, "bestStreak") >= 20);
		// the slide stage has no gauge
		assertTrue(bot.sawGirl && bot.sawEffect);
		String screen = Phone.screen();
		assertTrue(screen, screen.contains("Perfect " + perfect) || screen.contains(" " + perfect + " "));
	}
}
