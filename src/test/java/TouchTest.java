/*
 * Presses fixed screen points: (30, 300) in the lower left acts as the left soft key, (200, 300)
 * in the lower right as the right soft key, and (160, 295) as the skill button.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: pointer presses on the soft-key corners and the skill button. */
public class TouchTest {

	@Test
	public void softKeyCornersAndSkillButton() {
		GameScreen2 canvas = Emulator.start();
		canvas.pointerPressed(30, 300);
		assertEquals(18, GameScreen2.screenId);
		Emulator.key(Emulator.SELECT);
		Emulator.openMenuItem(3);
		canvas.pointerPressed(200, 300);
		assertEquals(6, GameScreen2.screenId);

		Emulator.openMenuItem(0);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.key(Emulator.SELECT);
		Emulator.paint();
		canvas.pointerPressed(30, 300);
		assertEquals(1, GameScreen2.instance.panel.lineIndex);
		Emulator.readDialog();

		// A zero gauge is the state in which the skill-button press is expected to set gaugeState
		// to 2.
		BattleScreen.gaugeValue = 0;
		canvas.pointerPressed(160, 295);
		assertEquals(2, BattleScreen.gaugeState);
		canvas.pointerPressed(30, 300);
		assertEquals(10, GameScreen2.screenId);
	}
}
