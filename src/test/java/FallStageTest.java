import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J8: the fall stage played with keys 2, 4 and 6 as notes reach the centre, to its result. */
public class FallStageTest {

	@Test
	public void fallStagePlaysToResult() {
		assertTrue(Bot.playToResult(2).sawBoost);
	}
}
