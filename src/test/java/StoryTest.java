import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: the story pages fade in one by one, then the stage select; right soft key skips them. */
public class StoryTest {

	@Test
	public void pagesFadeInOneByOneThenStageSelect() {
		Emulator.toMainMenu();
		Emulator.openMenuItem(0);
		assertEquals(13, GameScreen2.screenId);
		// Counts the polls on each page, read by name from introIndex; every page must be seen at
		// least once.
		final int[] pagesSeen = new int[Fonts.introTexts.length];
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				if (GameScreen2.screenId == 13) {
					int page = Emulator.intField(GameScreen2.instance, "introIndex");
					// An index past the last page is not counted.
					if (page < pagesSeen.length) pagesSeen[page]++;
				}
				return GameScreen2.screenId == 0;
			}
		});
		for (int i = 0; i < pagesSeen.length; i++) assertTrue("page " + i, pagesSeen[i] > 0);

		// Right soft on the stage select returns to the main menu.
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(6, GameScreen2.screenId);
		Emulator.openMenuItem(0);
		Emulator.paint();
		// Right soft during the story skips straight to the stage select.
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(0, GameScreen2.screenId);
	}
}
