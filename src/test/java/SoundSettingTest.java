/*
 * Opens menu item 2 (screen 2) and checks that right and left set soundMode to 1 and 0, stopping
 * and restarting the menu music at once, and that right soft returns to screen 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the sound setting switches the music off and on at once. */
public class SoundSettingTest {

	@Test
	public void leftAndRightSwitchTheMusicAtOnce() {
		Emulator.toMainMenu();
		Emulator.openMenuItem(2);
		assertEquals(2, GameScreen2.screenId);
		assertTrue(Emulator.menuMusicPlaying());

		Emulator.key(Emulator.RIGHT);
		assertEquals(1, GameScreen2.soundMode);
		assertFalse(Emulator.menuMusicPlaying());
		Emulator.paint();

		Emulator.key(Emulator.LEFT);
		assertEquals(0, GameScreen2.soundMode);
		assertTrue(Emulator.menuMusicPlaying());

		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(6, GameScreen2.screenId);
	}
}
