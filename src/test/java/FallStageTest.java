import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J8: the fall stage played with keys 2, 4 and 6 to its result. */
public class FallStageTest {

	@Test
	public void fallStagePlaysToResult() {
		Phone.toMainMenu(0);
		Bot.enterFreePlay(2, 2, 0, 2);
		Object scene = Phone.scene();
		Bot bot = new Bot();
		bot.play();
		Phone.awaitState(42);
		int perfect = (Integer) Phone.get(scene, "perfectCount");
		int good = (Integer) Phone.get(scene, "goodCount");
		int miss = (Integer) Phone.get(scene, "missCount");
		int notes = (Integer) Phone.get(scene, "spawnCount");
		System.out.println("fall: " + perfect + " perfect, " + good + " good, " + miss + " miss of " + notes);
		assertTrue(perfect + good >= notes * 9 / 10);
		assertTrue((Integer) Phone.get(scene, "bestStreak") >= 20);
		assertTrue(bot.sawBoost && bot.sawGirl && bot.sawEffect);
		String screen = Phone.screen();
		assertTrue(screen, screen.contains("Perfect " + perfect) || screen.contains(" " + perfect + " "));
	}
}
