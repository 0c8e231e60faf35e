/*
 * Calls GameScreen's stage bookkeeping directly, with no key input: selectUnlocked moves
 * GameScreen2.selectedStage over unlock flags, and advanceSelection strikes the stage in
 * selectedIndex.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen's stage select: stepping through the unlocked stages, and striking the cleared ones. */
public class StageProgressTest {

	@BeforeClass
	public static void host() {
		Emulator.start();
	}

	@Test
	public void stepsSkipLockedStagesAndWrapAround() {
		// Stages 1 and 4 are locked: from 0, +1 gives 2, then 3, then wraps past 4 to 0; -1 from 0
		// wraps past 4 to 3, then 2, then 0.
		boolean[] flags = { true, false, true, true, false };
		GameScreen2.selectedStage = 0;
		GameScreen.selectUnlocked(flags, 1);
		assertEquals(2, GameScreen2.selectedStage);
		GameScreen.selectUnlocked(flags, 1);
		assertEquals(3, GameScreen2.selectedStage);
		GameScreen.selectUnlocked(flags, 1);
		assertEquals(0, GameScreen2.selectedStage);
		GameScreen.selectUnlocked(flags, -1);
		assertEquals(3, GameScreen2.selectedStage);
		GameScreen.selectUnlocked(flags, -1);
		assertEquals(2, GameScreen2.selectedStage);
		GameScreen.selectUnlocked(flags, -1);
		assertEquals(0, GameScreen2.selectedStage);
		assertEquals(0, GameScreen.firstUnlocked);
	}

	@Test
	public void clearedStagesAreStruckTheFifthOpensLastAndEndsTheRound() {
		GameScreen.initUnlocks();
		// Three of the four clears come out of order, and the fifth stage stays locked until stage
		// 1 is cleared too.
		int[] order = { 2, 0, 3 };
		for (int i = 0; i < order.length; i++) {
			GameScreen.selectedIndex = (byte) order[i];
			GameScreen.advanceSelection();
			assertFalse(GameScreen.unlocked[order[i]]);
			assertFalse(GameScreen.unlocked[4]);
		}
		GameScreen.selectedIndex = 1;
		GameScreen.advanceSelection();
		assertTrue(GameScreen.unlocked[4]);
		assertFalse(GameScreen.allCleared);

		// Clearing the fifth sets allCleared, opens the four stages again and locks the fifth.
		GameScreen.selectedIndex = 4;
		GameScreen.advanceSelection();
		assertTrue(GameScreen.allCleared);
		for (int i = 0; i < 4; i++) assertTrue(GameScreen.unlocked[i]);
		assertFalse(GameScreen.unlocked[4]);
	}
}
