import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: hidden by the host, the game asks for the centre key, which brings back where the player was. */
public class PauseTest {

	@Test
	public void centreKeyBringsBackTheMenuOrTheGame() {
		Emulator.toMainMenu();
		Emulator.openMenuItem(3);
		GameScreen2.instance.hideNotify();
		assertTrue(GameScreen2.suspended);
		assertFalse(Emulator.menuMusicPlaying());
		assertEquals(0, Emulator.pixel(Emulator.paint(), 5, 5));
		Emulator.key(Emulator.SELECT);
		assertFalse(GameScreen2.suspended);
		assertEquals(3, GameScreen2.screenId);
		assertTrue(Emulator.menuMusicPlaying());
		assertTrue(Emulator.pixel(Emulator.paint(), 5, 5) != 0);

		// hidden during a stage: back on its menu, from where it goes on
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.playStage(0);
		GameScreen2.instance.hideNotify();
		assertTrue(GameScreen2.suspended);
		Emulator.key(Emulator.SELECT);
		assertEquals(0, GameScreen2.state);
		assertEquals(10, GameScreen2.screenId);
		Emulator.key(Emulator.SELECT);
		assertEquals(1, GameScreen2.state);
	}
}
