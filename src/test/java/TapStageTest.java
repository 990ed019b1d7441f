import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6: the tap stage played with keys 4, 5 and 6, taps and holds, gauge and boost, to its result. */
public class TapStageTest {

	@Test
	public void tapStagePlaysToResult() {
		assertTrue(Bot.playToResult(0).sawBoost);
	}
}
