import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 10: left soft key on the board opens the in-game menu: continue, sound, help, back to the main
 * menu (confirmed on screen 30), exit.
 */
public class InGameMenuTest {

	@Test
	public void continueSoundHelpBackToMainMenuAndExit() {
		Emulator.toMainMenu();
		Emulator.playStage(0);
		Emulator.key(Emulator.LEFT_SOFT);
		// The in-game menu is state 0 on screen 10; select on item 0, continue, brings back state
		// 1, the board.
		assertEquals(0, GameScreen2.state);
		assertEquals(10, GameScreen2.screenId);
		Emulator.paint();
		Emulator.key(Emulator.SELECT);
		assertEquals(1, GameScreen2.state);

		Emulator.key(Emulator.LEFT_SOFT);
		// Item 1 is the sound setting, and right soft from it returns to the in-game menu rather
		// than the main menu.
		Emulator.openMenuItem(1);
		assertEquals(2, GameScreen2.screenId);
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(10, GameScreen2.screenId);

		Emulator.openMenuItem(2);
		assertEquals(3, GameScreen2.screenId);
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(10, GameScreen2.screenId);

		Emulator.openMenuItem(3);
		assertEquals(30, GameScreen2.screenId);
		Emulator.paint();
		// Declining the confirmation returns to the in-game menu and keeps the game object.
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(10, GameScreen2.screenId);
		assertNotNull(GameScreen2.instance.game);
		Emulator.openMenuItem(3);
		// Left soft on screen 30 confirms: the game is dropped and the menu music plays again.
		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals(6, GameScreen2.screenId);
		assertNull(GameScreen2.instance.game);
		assertTrue(Emulator.menuMusicPlaying());

		// into a stage again, and out of the game from its menu
		Emulator.playStage(0);
		Emulator.key(Emulator.LEFT_SOFT);
		// Item 4 of the in-game menu ends the MIDlet, as on the main menu.
		Emulator.openMenuItem(4);
		assertNull(org.microemu.MIDletBridge.getMIDletContext(TGameMIDlet.instance));
	}
}
