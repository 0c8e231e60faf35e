import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 6, a stage cleared: the life bar at zero clears it, left soft key records the score among the five
 * best and strikes the stage from the stage select; all four cleared unlock the fifth, whose end shows the
 * ending text.
 */
public class StageClearTest {

	/**
	 * Ends the current stage as cleared: with lifeLost at lifeTotal, one launched tally empties
	 * the life bar and sets outcome 1.
	 */
	private static void clearStage(int combo) {
		Emulator.checkerboard();
		GameScreen.combo = combo;
		GameScreen.lifeLost = GameScreen.lifeTotal;
		Emulator.launch(Emulator.tileAt(4, 11));
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.outcome == 1;
			}
		});
		assertTrue(GameScreen2.paused);
		assertEquals(0, BattleScreen.barWidth);
		Emulator.paint();
		// Left soft records the score and leaves the result screen.
		Emulator.key(Emulator.LEFT_SOFT);
	}

	@Test
	public void clearedStagesAreStruckAndTheFifthEndsTheStory() {
		Emulator.toMainMenu();
		Emulator.playStage(0);
		clearStage(700);
		assertEquals(0, GameScreen2.state);
		assertEquals(0, GameScreen2.screenId);
		// Combo 700 is recorded as 750: clearing a stage adds 50, and a clear with combo 0 records
		// 50.
		assertEquals(750, ScoreBoard.scores[0]);
		// Stage 0 is struck, the fifth stays locked, and the selection moves on to stage 1.
		assertFalse(GameScreen.unlocked[0]);
		assertFalse(GameScreen.unlocked[4]);
		assertEquals(1, GameScreen2.selectedStage);
		Emulator.paint();

		// stages 1 and 2 cleared as well: clearing stage 3 unlocks the fifth
		GameScreen.unlocked[1] = false;
		GameScreen.unlocked[2] = false;
		Emulator.key(Emulator.RIGHT);
		assertEquals(3, GameScreen2.selectedStage);
		Emulator.key(Emulator.SELECT);
		Emulator.readDialog();
		clearStage(0);
		assertEquals(0, GameScreen2.screenId);
		assertTrue(GameScreen.unlocked[4]);
		assertEquals(4, GameScreen2.selectedStage);
		assertEquals(50, ScoreBoard.scores[1]);

		Emulator.key(Emulator.SELECT);
		Emulator.readDialog();
		// selectedIndex 4 is the fifth stage, opened once the first four are cleared.
		assertEquals(4, GameScreen.selectedIndex);
		clearStage(0);
		// Clearing the fifth shows the ending text, screen 16, unlocks stages 0 to 3 again and
		// locks the fifth.
		assertEquals(16, GameScreen2.screenId);
		Emulator.paint();
		assertTrue(GameScreen.unlocked[0] && GameScreen.unlocked[3]);
		assertFalse(GameScreen.unlocked[4]);
		Emulator.key(Emulator.SELECT);
		assertEquals(6, GameScreen2.screenId);
	}
}
