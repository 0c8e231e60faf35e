import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 7: the challenge's speed settings, then an endless board that speeds up with time and ends when a
 * tally lands in the top row.
 */
public class ChallengeTest {

	@Test
	public void speedSettingsThenEndlessBoardThatSpeedsUpUntilTheTopRowFills() {
		Emulator.toMainMenu();
		Emulator.openMenuItem(1);
		assertEquals(1, GameScreen2.screenId);
		assertEquals(0, GameScreen2.menuSel);
		// Extra presses past the top leave the setting at 3.
		for (int i = 0; i < 4; i++) Emulator.key(Emulator.RIGHT);
		assertEquals(3, GameScreen2.spawnSpeed);
		Emulator.key(Emulator.LEFT);
		assertEquals(2, GameScreen2.spawnSpeed);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.LEFT);
		assertEquals(0, GameScreen2.fallSpeed);
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, GameScreen2.fallSpeed);
		Emulator.paint();

		Emulator.key(Emulator.SELECT);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// The board waits on its dialog, state 3, with the game loop stopped.
				return GameScreen2.state == 3 && !GameLoopThread.running;
			}
		});
		Emulator.paint();
		assertEquals(5, GameScreen2.instance.panel.dialogIndex);
		Emulator.key(Emulator.SELECT);
		assertEquals(1, GameScreen2.state);
		assertEquals(-1, GameScreen.lifeTotal);
		// Spawn speed 2 gives 30 - 2 * 5 = 20. Fall speed 1 gives a bonus of 1 + 1 * 2 = 3.
		assertEquals(30 - 2 * 5, GameScreen.spawnInterval);
		assertEquals(1 + 1 * 2, GameScreen.bonus);

		// a minute of play later, tallies come faster and fall faster
		GameLogic.frameCounter = 60;
		GameLogic.tickCounter = GameScreen2.fps;
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// A bonus of 5 means fall speed went from 1 to 2.
				return GameScreen.bonus == 5;
			}
		});
		assertEquals(3, GameScreen2.spawnSpeed);
		assertEquals(15, GameScreen.spawnInterval);

		// a column full to the top row ends it
		Emulator.checkerboard();
		Emulator.fillToTheTop(3);
		Emulator.paint();
		Emulator.key(Emulator.LEFT_SOFT);
		// Losing the challenge leads here.
		assertEquals(17, GameScreen2.screenId);
	}
}
