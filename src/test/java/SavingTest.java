import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 11: the five best scores (record store levelall) are written when a stage ends, the settings (speed
 * rows, sound, best score) on exit, and both are read back at the next start.
 */
public class SavingTest {

	@Test
	public void scoresAndSettingsComeBackAfterARestart() throws Exception {
		Emulator.toMainMenu();
		Emulator.playStage(0);
		Emulator.checkerboard();
		GameScreen.combo = 4200;
		// As in a failed stage, left soft shows the best scores and select returns to the main
		// menu.
		Emulator.fillToTheTop(2);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.key(Emulator.SELECT);
		// The first int of record 1 in levelall is the best score.
		DataInputStream scores = new DataInputStream(new ByteArrayInputStream(
				RecordStore.openRecordStore("levelall", false).getRecord(1)));
		assertEquals(4200, scores.readInt());

		// speed rows 2 and 3, music off, then exit
		Emulator.openMenuItem(1);
		// Two rights set the spawn speed row to 2; down moves to the fall speed row.
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		// Three rights set the fall speed row to 3.
		Emulator.key(Emulator.DOWN);
		for (int i = 0; i < 3; i++) Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.openMenuItem(2);
		// Right in the sound setting turns the music off, sound mode 1.
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.openMenuItem(4);

		// The values in memory are cleared so that only the restart can bring them back.
		GameScreen2.spawnSpeed = 0;
		GameScreen2.fallSpeed = 0;
		GameScreen2.soundMode = 0;
		ScoreBoard.scores[0] = 0;
		Emulator.restart();
		assertEquals(2, GameScreen2.spawnSpeed);
		assertEquals(3, GameScreen2.fallSpeed);
		assertEquals(1, GameScreen2.soundMode);
		assertEquals(4200, GameScreen2.instance.score);
		assertEquals(4200, ScoreBoard.scores[0]);
		// The settings' best score and the first of the five best both come back as 4200.
		assertEquals(0, ScoreBoard.scores[1]);
	}
}
