/*
 * Tests GameLogic's rules on boards laid out by hand, calling GameLogic.tick directly while the
 * game waits in the main menu. emptyBoard restarts stage 0 and wipes the shared static state
 * before each test, and again between cases inside a test. put keeps the grids in step with
 * ElementBank.elements: tileGrid holds a tally's list index, tileMeta its kind, and -1 marks an
 * empty cell.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board's rules in GameLogic, tick by tick on boards laid out by hand, while the game thread waits
 * in the main menu.
 */
public class BoardRulesTest {

	@BeforeClass
	public static void mainMenu() {
		Emulator.toMainMenu();
	}

	@Before
	public void emptyBoard() {
		if (GameScreen2.instance.game != null) GameScreen2.instance.game.release();
		GameScreen2.instance.startGame(0);
		ElementBank.elements.removeAllElements();
		ElementBank.ids.removeAllElements();
		ProjectileManager.bullets.removeAllElements();
		ProjectileManager.pickups.removeAllElements();
		for (int c = 0; c < GameScreen.mapCols; c++) {
			for (int r = 0; r < GameScreen.mapRows; r++) {
				GameScreen.tileGrid[c][r] = -1;
				GameScreen.tileMeta[c][r] = -1;
			}
		}
		// The value Emulator.checkerboard uses to stop new tallies falling in, so ticks act only
		// on the tallies a test lays out.
		GameScreen.spawnInterval = 31;
		GameLogic.spawnCounter = 0;
		GameScreen2.paused = false;
	}

	/**
	 * Cells are 20 pixels after a 4 pixel inset: column 2, row 15 sits at rowX + 44, rowY + 304.
	 * The grid index is the list size before the add, which is the tally's position in the list.
	 */
	private static SpriteState put(int col, int row, int type) {
		SpriteState s = new SpriteState();
		s.col = (byte) col;
		s.row = (byte) row;
		s.x = BattleScreen.rowX + 4 + col * 20;
		s.y = BattleScreen.rowY + 4 + row * 20;
		s.targetY = s.y;
		s.type = (byte) type;
		GameScreen.tileGrid[col][row] = (byte) ElementBank.elements.size();
		GameScreen.tileMeta[col][row] = s.type;
		ElementBank.elements.addElement(s);
		return s;
	}

	private static void swapAt(int col, int row) {
		Scene.placeCursor(col, row);
		GameLogic.moveCounter = 0;
		GameScreen2.fireHeld = true;
		GameLogic.tick();
	}

	/** A tally that is flying up above the top line. */
	private static SpriteState pushedOut(int col) {
		// Taken off both grids and rising at y 5, above the line, so only the list still holds it.
		SpriteState s = put(col, 3, 1);
		GameScreen.tileGrid[col][3] = -1;
		GameScreen.tileMeta[col][3] = -1;
		s.state = 3;
		s.speed = -1;
		s.y = 5;
		return s;
	}

	@Test
	public void aSwapClearsTheRowOrColumnOfThreeItMakesAndNothingElse() {
		// row: 0 0 1 under 2 3 0; swapping column 2 makes 0 0 0 at the bottom
		SpriteState[] bottom = { put(0, 15, 0), put(1, 15, 0), put(2, 15, 1) };
		SpriteState[] above = { put(0, 14, 2), put(1, 14, 3), put(2, 14, 0) };
		// Kinds are exchanged, not objects: above[2] stays in row 14 and now holds kind 1. Each
		// cleared tally adds 100 to combo and becomes kind 7, and the tallies resting on them go
		// to state 3.
		swapAt(2, 14);
		assertEquals(300, GameScreen.combo);
		for (int i = 0; i < 3; i++) {
			assertEquals(7, bottom[i].type);
			assertEquals(3, bottom[i].state);
			assertEquals(3, above[i].state);
			assertEquals(-1, GameScreen.tileMeta[i][15]);
		}
		assertEquals(2, above[0].type);
		assertEquals(1, above[2].type);

		// column: 4 4 5 4 from the top; swapping the lower two makes 4 4 4
		emptyBoard();
		SpriteState[] column = { put(0, 12, 4), put(0, 13, 4), put(0, 14, 5) };
		SpriteState last = put(0, 15, 4);
		// Kinds 4, 4, 5, 4 become 4, 4, 4, 5: the three upper tallies clear, and last, now kind 5,
		// stays landed.
		swapAt(0, 14);
		assertEquals(300, GameScreen.combo);
		for (int i = 0; i < 3; i++) assertEquals(7, column[i].type);
		assertEquals(5, last.type);
		assertEquals(0, last.state);

		// no run: the two only change places
		emptyBoard();
		SpriteState upper = put(3, 14, 1), lower = put(3, 15, 2);
		// These neighbours leave only pairs after the swap, so nothing clears.
		put(2, 15, 1);
		put(4, 14, 2);
		swapAt(3, 14);
		assertEquals(0, GameScreen.combo);
		assertEquals(2, upper.type);
		assertEquals(1, lower.type);
		assertEquals(0, upper.state);
		assertEquals(0, lower.state);

		// a run of four made second from its end is cleared once: each tally dies once
		emptyBoard();
		SpriteState[] four = { put(0, 15, 0), put(1, 15, 0), put(2, 15, 1), put(3, 15, 0) };
		put(2, 14, 0);
		swapAt(2, 14);
		assertEquals(400, GameScreen.combo);
		// ids gains one entry per cleared tally and each flag is 1, so the run of four counts no
		// tally twice.
		assertEquals(4, ElementBank.ids.size());
		for (int i = 0; i < 4; i++) assertEquals(1, four[i].flag);
	}

	@Test
	public void aTallyLandsAboveTheHighestOneInItsColumn() {
		assertEquals(GameScreen.mapRows - 1, GameLogic.findLandingRow(0, 0));
		put(1, 15, 0);
		put(1, 10, 2);
		// The search runs down from the given row and stops above the first tally it meets: row 10
		// from row 0, row 15 from row 11.
		assertEquals(9, GameLogic.findLandingRow(1, 0));
		assertEquals(14, GameLogic.findLandingRow(1, 11));
	}

	@Test
	public void aTallyPastTheTopLineIsRemovedAndTheIndicesAfterItShift() {
		put(0, 15, 0);
		// List order is landed, out, dying, next, selected; selected is moved to y 200, so only
		// out leaves. Everything after index 1 shifts down: selectedIndex 4 becomes 3, and dying's
		// bullet retargets from 2 to 1.
		SpriteState out = pushedOut(1);
		SpriteState dying = put(2, 15, 2), next = put(3, 15, 3);
		SpriteState selected = pushedOut(5);
		selected.y = 200;
		Scene.selectedIndex = 4;
		Scene.selectState = 1;
		ElementBank.ids.addElement("1");
		ElementBank.ids.addElement("2");
		ElementBank.ids.addElement("3");
		ProjectileManager.addBullet(out, (byte) 0, (byte) 0, 1);
		ProjectileManager.addBullet(dying, (byte) 0, (byte) 0, 2);
		ProjectileManager.addPickup(out);
		int fullWidth = BattleScreen.imageWidth;

		GameLogic.tick();
		assertFalse(ElementBank.elements.contains(out));
		assertSame(dying, Emulator.tile(1));
		assertSame(next, Emulator.tile(2));
		assertEquals(2, ElementBank.ids.size());
		assertEquals("1", ElementBank.ids.elementAt(0));
		assertEquals("2", ElementBank.ids.elementAt(1));
		assertEquals(3, Scene.selectedIndex);
		assertEquals(1, ProjectileManager.bullets.size());
		assertEquals(0, dying.bulletIndex);
		assertEquals(1, ((Projectile) ProjectileManager.bullets.elementAt(0)).targetIndex);
		assertEquals(0, ProjectileManager.pickups.size());
		assertEquals(50, GameScreen.combo);
		assertEquals(1, GameScreen.lifeLost);
		// Integer steps: with lifeTotal 130 and a width of 100, 129 * 100 / 130 gives 99, and 99 *
		// 100 / 100 stays 99.
		assertEquals((GameScreen.lifeTotal - 1) * 100 / GameScreen.lifeTotal * fullWidth / 100, BattleScreen.barWidth);
	}

	@Test
	public void aLoneDyingTallyBecomesAPlaceholderThenANewKind() {
		SpriteState s = put(0, 15, 2);
		// Dead on frame 2 with one pending id: one tick makes it kind 7, and within 25 more ticks
		// it takes a kind below 7 and the id is gone.
		s.frame = 2;
		s.dead = true;
		ElementBank.ids.addElement("0");
		GameLogic.tick();
		assertEquals(7, s.type);
		for (int i = 0; i < 25; i++) GameLogic.tick();
		assertEquals(0, ElementBank.ids.size());
		assertEquals(0, s.frame);
		assertTrue(s.type < 7);
	}

	@Test
	public void theLastPointOfLifeClearsTheStageAndTheTopRowFailsIt() {
		GameScreen.lifeLost = GameScreen.lifeTotal - 1;
		// This tick brings lifeLost up to lifeTotal with the outcome still 0; only the next tally
		// out sets outcome 1.
		pushedOut(0);
		GameLogic.tick();
		assertEquals(0, GameScreen.outcome);
		pushedOut(1);
		GameLogic.tick();
		assertEquals(1, GameScreen.outcome);
		assertTrue(GameScreen2.paused);
		assertEquals(0, BattleScreen.barWidth);

		emptyBoard();
		// The dropped tally lands in row 1 of a column filled down from row 2, so play goes on.
		// Filling under row 0 lets the next one land in the top row, which gives outcome 2.
		Emulator.fillColumnUnder(4, 1);
		for (int i = 0; i < 40; i++) GameLogic.tick();
		assertEquals(0, GameScreen.outcome);
		assertFalse(GameScreen2.paused);
		Emulator.fillColumnUnder(4, 0);
		for (int i = 0; i < 40; i++) GameLogic.tick();
		assertEquals(2, GameScreen.outcome);
		assertTrue(GameScreen2.paused);
	}

	/** The tick that ends a minute of the game's clock. */
	private static void aMinuteEnds() {
		GameLogic.frameCounter = 60;
		GameLogic.tickCounter = GameScreen2.fps;
		GameLogic.tick();
	}

	@Test
	public void theChallengeSpeedsUpEachMinuteUpToTheTopSetting() {
		// lifeTotal -1 is the challenge. The interval matches 30 - 5 * spawnSpeed, so speed 2
		// gives 20, while fallSpeed 3 does not rise and the bonus keeps its 7.
		GameScreen.lifeTotal = -1;
		GameScreen2.spawnSpeed = 1;
		GameScreen2.fallSpeed = 3;
		GameScreen.spawnInterval = 25;
		GameScreen.bonus = 7;
		aMinuteEnds();
		assertEquals(2, GameScreen2.spawnSpeed);
		assertEquals(20, GameScreen.spawnInterval);
		assertEquals(3, GameScreen2.fallSpeed);
		assertEquals(7, GameScreen.bonus);

		// a stage with a life bar keeps its pace
		GameScreen.lifeTotal = 130;
		aMinuteEnds();
		assertEquals(2, GameScreen2.spawnSpeed);
		assertEquals(20, GameScreen.spawnInterval);
	}
}
