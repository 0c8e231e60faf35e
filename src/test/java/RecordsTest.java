/*
 * Checks the five-score table and its persistence: sortScores orders scores best first, and
 * saveGame and loadGame round-trip them through a record store. saveState and restoreState carry
 * the speed, sound and best-score settings. Emulator.start runs once first, so
 * GameScreen2.instance exists.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The five best scores, their record store, and the settings' record store. */
public class RecordsTest {

	@BeforeClass
	public static void host() {
		Emulator.start();
	}

	@Test
	public void scoresSortFromBestDown() {
		ScoreBoard.scores = new int[] { 3, 9, 0, 9, 5 };
		ScoreBoard.sortScores();
		assertArrayEquals(new int[] { 9, 9, 5, 3, 0 }, ScoreBoard.scores);
	}

	@Test
	public void scoresComeBackFromTheirRecordStoreAndASecondSaveReplacesThem() {
		ScoreBoard.scores = new int[] { 50, 40, 30, 20, 10 };
		SaveData.saveGame();
		ScoreBoard.scores = new int[] { 60, 50, 40, 30, 20 };
		SaveData.saveGame();
		ScoreBoard.scores = new int[5];
		// Zeroing the scores and dropping the store handle means the expected values can only come
		// back through loadGame.
		SaveData.recordStore = null;
		SaveData.loadGame();
		assertArrayEquals(new int[] { 60, 50, 40, 30, 20 }, ScoreBoard.scores);
	}

	@Test
	public void settingsComeBackAndTheBestScoreOnlyRises() {
		GameScreen2 game = GameScreen2.instance;
		GameScreen2.spawnSpeed = 2;
		GameScreen2.fallSpeed = 1;
		GameScreen2.soundMode = 1;
		GameScreen.combo = 800;
		game.saveState();
		// A lower combo saved second must not overwrite the 800 kept from the first save.
		GameScreen.combo = 300;
		game.saveState();

		GameScreen2.spawnSpeed = 0;
		GameScreen2.fallSpeed = 0;
		GameScreen2.soundMode = 0;
		game.score = 0;
		game.restoreState();
		assertEquals(2, game.savedSpawnSpeed);
		assertEquals(1, game.savedFallSpeed);
		assertEquals(1, game.savedMode);
		assertEquals(800, game.savedScore);
	}
}
