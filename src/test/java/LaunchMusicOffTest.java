import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1, the other answer: right soft key at the prompt turns the music off. */
public class LaunchMusicOffTest {

	@Test
	public void musicOffLeavesTheMenuSilent() {
		Emulator.start();
		Emulator.key(Emulator.RIGHT_SOFT);
		// Music off is sound mode 1; either answer goes on to the logo, screen 18.
		assertEquals(1, GameScreen2.soundMode);
		assertEquals(18, GameScreen2.screenId);

		// Left leaves the logo just as select does.
		Emulator.key(Emulator.LEFT);
		assertEquals(6, GameScreen2.screenId);
		assertFalse(Emulator.menuMusicPlaying());
	}
}
