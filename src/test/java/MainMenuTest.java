/*
 * Drives the main menu by keys, checking that menuIndex wraps at both ends and which screen each
 * opened item shows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: up and down move through the five items, with wrapping; select or left soft opens one. */
public class MainMenuTest {

	@Test
	public void movesThroughFiveItemsAndOpensThem() {
		Emulator.toMainMenu();
		assertEquals(0, GameScreen2.menuIndex);
		Emulator.key(Emulator.UP);
		assertEquals(4, GameScreen2.menuIndex);
		Emulator.key(Emulator.DOWN);
		assertEquals(0, GameScreen2.menuIndex);
		for (int i = 0; i < 4; i++) Emulator.key(Emulator.DOWN);
		assertEquals(4, GameScreen2.menuIndex);
		Emulator.paint();

		// From item 4, two ups reach item 2, which opens screen 2.
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.SELECT);
		assertEquals(2, GameScreen2.screenId);
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(6, GameScreen2.screenId);

		// Screen 3 is what item 3 opens in HelpTest, so the selection starts again at item 0 on
		// returning.
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals(3, GameScreen2.screenId);
	}
}
