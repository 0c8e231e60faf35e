import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: the stage select steps through the unlocked stages; select opens the dialog, then the board. */
public class StageSelectTest {

	@Test
	public void stepsThroughStagesThenDialogThenBoard() {
		Emulator.toMainMenu();
		Emulator.openMenuItem(0);
		// Right soft skips the story and goes straight to the stage select, screen 0.
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(0, GameScreen2.screenId);
		assertEquals(0, GameScreen2.selectedStage);

		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		assertEquals(2, GameScreen2.selectedStage);
		// From stage 1, left goes to 0 and then wraps to 3: only four stages can be chosen.
		Emulator.key(Emulator.LEFT);
		assertEquals(1, GameScreen2.selectedStage);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.LEFT);
		assertEquals(3, GameScreen2.selectedStage);
		Emulator.key(Emulator.RIGHT);
		assertEquals(0, GameScreen2.selectedStage);
		// Stage 1 ends up selected before the curtain opens, so its portrait is manImages[1].
		Emulator.key(Emulator.RIGHT);

		// the curtain of the stage select has opened: the selected general's portrait shows
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameScreen2.getRowHeight(GameScreen2.instance) <= 0;
			}
		});
		assertEquals(Emulator.pixel(GameScreen2.manImages[1], 0, 0), Emulator.pixel(Emulator.paint(), 80, 270));

		Emulator.key(Emulator.SELECT);
		assertEquals(3, GameScreen2.state);
		Emulator.paint();
		// Stage 1 opens dialog 1.
		assertEquals(1, GameScreen2.instance.panel.dialogIndex);
		// Left soft and select each advance one line, from 0 to 2, without leaving the dialog.
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.key(Emulator.SELECT);
		assertEquals(2, GameScreen2.instance.panel.lineIndex);
		assertEquals(3, GameScreen2.state);
		while (GameScreen2.instance.panel.lineIndex < BattleScreen.dialogLines[1].length - 1) Emulator.key(Emulator.SELECT);
		assertEquals(3, GameScreen2.state);
		// Select on the last line ends the dialog and starts the board, state 1.
		Emulator.key(Emulator.SELECT);
		assertEquals(1, GameScreen2.state);

		// the board: its first rows of tallies fall in and land
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// The first five rows, 5 * mapCols tallies, must all be at rest in state 0.
				for (int i = 0; i < 5 * GameScreen.mapCols; i++) {
					if (Emulator.tile(i).state != 0) return false;
				}
				return true;
			}
		});
		// selectedIndex follows the chosen stage, 1.
		assertEquals(1, GameScreen.selectedIndex);
		Emulator.paint();
	}
}
