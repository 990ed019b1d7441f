import org.junit.Test;

/** J7: the slide stage played with fire as the cursor sweeps the grid, taps and holds, to its result. */
public class SlideStageTest {

	@Test
	public void slideStagePlaysToResult() {
		// the slide stage has no gauge
		Bot.playToResult(1);
	}
}
