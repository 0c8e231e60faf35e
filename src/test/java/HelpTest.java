import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: help leads to the rules, the keys and about, each left by the right soft key, and back. */
public class HelpTest {

	@Test
	public void rulesKeysAboutAndBack() {
		Emulator.toMainMenu();
		Emulator.openMenuItem(3);
		assertEquals(3, GameScreen2.screenId);
		// Help items 0, 1 and 2 open screens 8, 7 and 9, in that order.
		int[] pages = { 8, 7, 9 };
		for (int i = 0; i < pages.length; i++) {
			assertEquals(i, GameScreen2.subMenuIndex);
			Emulator.paint();
			Emulator.key(Emulator.SELECT);
			assertEquals(pages[i], GameScreen2.screenId);
			Emulator.paint();
			Emulator.key(Emulator.RIGHT_SOFT);
			assertEquals(3, GameScreen2.screenId);
			// Coming back puts the help index at 0, so it takes i + 1 downs to reach the next
			// item.
			for (int j = 0; j <= i; j++) Emulator.key(Emulator.DOWN);
		}
		// The fourth help item, index 3, leads back to the main menu, screen 6.
		assertEquals(3, GameScreen2.subMenuIndex);
		Emulator.key(Emulator.SELECT);
		assertEquals(6, GameScreen2.screenId);
	}
}
