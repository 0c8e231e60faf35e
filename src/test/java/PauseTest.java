import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 12: hidden or paused by the host, the game asks for the centre key, which brings back where the player was. */
public class PauseTest {

	@Test
	public void centreKeyBringsBackTheMenuOrTheGame() throws Exception {
		Emulator.toMainMenu();
		Emulator.openMenuItem(3);
		// Calling hideNotify directly does what the host does when it hides the canvas.
		GameScreen2.instance.hideNotify();
		assertTrue(GameScreen2.suspended);
		assertFalse(Emulator.menuMusicPlaying());
		// While suspended, the pixel at (5, 5) reads 0; after the centre key it is drawn again.
		assertEquals(0, Emulator.pixel(Emulator.paint(), 5, 5));
		// Select is the centre key here, and it resumes on the same screen with the music back.
		Emulator.key(Emulator.SELECT);
		assertFalse(GameScreen2.suspended);
		assertEquals(3, GameScreen2.screenId);
		assertTrue(Emulator.menuMusicPlaying());
		assertTrue(Emulator.pixel(Emulator.paint(), 5, 5) != 0);

		// the host pauses the MIDlet during a stage and starts it again: the same game, back on its menu
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.playStage(0);
		GameScreen2 game = GameScreen2.instance;
		// pauseApp and startApp go through the host, and startApp must keep the same canvas.
		MIDletAccess host = MIDletBridge.getMIDletAccess(game.midlet);
		host.pauseApp();
		assertTrue(GameScreen2.suspended);
		host.startApp();
		assertSame(game, GameScreen2.instance);
		// After a resume during a stage, the centre key opens the in-game menu, not the board.
		Emulator.key(Emulator.SELECT);
		assertEquals(0, GameScreen2.state);
		assertEquals(10, GameScreen2.screenId);
		Emulator.key(Emulator.SELECT);
		assertEquals(1, GameScreen2.state);
		// the panel is drawn with the board: the general's card
		Image screen = Emulator.paint();
		// The screen pixel one in from the card's corner must equal the card image's pixel (1, 1).
		int x = BattleScreen.cardX + 1, y = BattleScreen.cardY + 1;
		assertEquals(Emulator.pixel(BattleScreen.cardImage, 1, 1), Emulator.pixel(screen, x, y));
	}
}
