import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 5: the cursor moves by arrows and digits, select or 5 swaps the tally under it with the one below,
 * runs of three clear, count combo and chain and push the tallies above up, a tally pushed out of the top costs the general a
 * point of life, and the skill key works once its gauge is empty.
 */
public class PlayTest {

	@Test
	public void moveSwapClearPushOutAndSkill() {
		Emulator.toMainMenu();
		Emulator.playStage(0);
		Emulator.checkerboard();

		final int col = Scene.cursorX, row = Scene.cursorY;
		// A cell is 20 pixels: each hold ends once the cursor has moved exactly one cell.
		Emulator.hold(Emulator.RIGHT, new Emulator.Condition() {
			public boolean holds() {
				return Scene.cursorX == col + 20;
			}
		});
		// Key codes 54, 52 and 56 are the digits 6, 4 and 8: right, left, and back down to the
		// start row.
		Emulator.hold(54, new Emulator.Condition() {
			public boolean holds() {
				return Scene.cursorX == col + 40;
			}
		});
		Emulator.hold(52, new Emulator.Condition() {
			public boolean holds() {
				return Scene.cursorX == col + 20;
			}
		});
		Emulator.hold(Emulator.UP, new Emulator.Condition() {
			public boolean holds() {
				return Scene.cursorY == row - 20;
			}
		});
		Emulator.hold(56, new Emulator.Condition() {
			public boolean holds() {
				return Scene.cursorY == row;
			}
		});

		// cursor on column 1, row 14: the swap makes a run of three in rows 14 and 15
		final SpriteState upper = Emulator.tileAt(1, 14), lower = Emulator.tileAt(1, 15);
		final SpriteState above = Emulator.tileAt(1, 13);
		assertEquals(1, upper.type);
		assertEquals(0, lower.type);
		// runs that formed as the board filled, before it was laid out, have counted already
		final int combo = GameScreen.combo, chain = GameScreen.chain;
		Emulator.hold(53, new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.combo >= combo + 1600;
			}
		});
		// two runs of three, 300 each, and the lower one's tallies meet the upper one's in the air: a chain
		assertEquals(combo + 1600, GameScreen.combo);
		assertEquals(chain + 1, GameScreen.chain);
		// the two runs burst: their tallies turn into placeholders that fly up and fall back
		for (int c = 0; c < 3; c++) {
			assertNull(Emulator.tileAt(c, 14));
			assertNull(Emulator.tileAt(c, 15));
		}
		assertEquals(7, upper.type);
		assertEquals(7, lower.type);
		assertFalse(above.dead);
		// The tally above the burst is either launched, state 3, or still has y less than its
		// target.
		assertTrue(above.state == 3 || above.y < above.targetY);
		Emulator.paint();

		// one tally pushed out of the top takes one point of life
		int barWidth = BattleScreen.barWidth;
		final int lost = GameScreen.lifeLost;
		// The wait ends once the tally has left the element list, not at a fixed number of ticks.
		Emulator.launch(above);
		// others of the burst may leave with it
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return !ElementBank.elements.contains(above);
			}
		});
		assertTrue(GameScreen.lifeLost >= lost + 1);
		assertTrue(BattleScreen.barWidth < barWidth);
		// Outcome 0: the lost point does not end the stage.
		assertEquals(0, GameScreen.outcome);

		// the skill: nothing while the gauge runs, then it fires
		BattleScreen.gaugeValue = 5;
		Emulator.key(49);
		assertEquals(1, BattleScreen.gaugeState);
		BattleScreen.gaugeValue = 0;
		Emulator.key(49);
		assertEquals(2, BattleScreen.gaugeState);
		assertTrue(BattleScreen.showEffectA);
		Emulator.paint();

		// the next run, of three alone, launches the tally above it at the skill's speed, which holds from tick to tick
		Emulator.checkerboard();
		// Columns 3 and 5 of row 15 are set to type 2, so the swap at column 4 completes a run of
		// three.
		Scene.placeCursor(4, GameScreen.mapRows - 2);
		for (int c = 3; c < 6; c += 2) {
			Emulator.tileAt(c, 15).type = 2;
			// tileMeta changes along with the sprite's type, since both hold the tally type.
			GameScreen.tileMeta[c][15] = 2;
		}
		final SpriteState next = Emulator.tileAt(4, 13);
		Emulator.hold(53, new Emulator.Condition() {
			public boolean holds() {
				return next.state == 3;
			}
		});
		// From -55, slowing one pixel a tick, a speed below -40 allows up to 14 ticks; 15 would
		// reach -40.
		assertEquals(-55, GameScreen.speedLimit);
		// it rises one pixel a tick slower each tick: a few ticks may have passed
		assertTrue(next.speed < -40);
	}
}
