import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the music prompt, the logo, and the main menu whose music follows the choice. */
public class LaunchTest {

	@Test
	public void musicOnThroughLogoToMainMenu() {
		Emulator.start();
		// The music prompt is screen 5, shown in state 0.
		assertEquals(0, GameScreen2.state);
		assertEquals(5, GameScreen2.screenId);
		Emulator.paint();

		Emulator.key(Emulator.LEFT_SOFT);
		// Left soft answers yes: sound mode 0 means music on.
		assertEquals(0, GameScreen2.soundMode);
		assertEquals(18, GameScreen2.screenId);
		Emulator.paint();

		// Select on the logo opens the main menu, screen 6.
		Emulator.key(Emulator.SELECT);
		assertEquals(6, GameScreen2.screenId);
		Emulator.paint();
		assertTrue(Emulator.menuMusicPlaying());
	}
}
