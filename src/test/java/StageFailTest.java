import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6, a stage failed: a tally landing in the top row fails it; the best scores, then the main menu. */
public class StageFailTest {

	@Test
	public void aTallyLandingInTheTopRowFailsTheStage() {
		Emulator.toMainMenu();
		Emulator.playStage(0);
		Emulator.checkerboard();
		GameScreen.combo = 900;
		// A tally landing in the top row fails the stage, and the game pauses.
		Emulator.fillToTheTop(5);
		assertTrue(GameScreen2.paused);
		Emulator.paint();

		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals(17, GameScreen2.screenId);
		// A failed stage records the combo as it stands, 900, without the 50 a clear adds.
		assertEquals(900, ScoreBoard.scores[0]);
		Emulator.paint();
		Emulator.key(Emulator.SELECT);
		assertEquals(6, GameScreen2.screenId);
		assertNull(GameScreen2.instance.game);
	}
}
