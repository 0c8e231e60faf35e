/*
 * Checks that ElementBank.randomKind spreads its kinds 0 to 7 by the set weights under a seeded
 * Random, and that each new stage starts with five rows holding no column of three of the same
 * kind.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** ElementBank: the weighted choice of a tally's kind, and the board's first rows. */
public class ElementBankTest {

	@BeforeClass
	public static void mainMenu() {
		Emulator.toMainMenu();
	}

	private static int[] draw(int times) {
		int[] counts = new int[8];
		for (int i = 0; i < times; i++) counts[ElementBank.randomKind()]++;
		return counts;
	}

	private static void weights(int w0, int w1, int w2, int w3, int w4, int w5, int w7) {
		ElementBank.tileWeight0 = w0;
		ElementBank.tileWeight1 = w1;
		ElementBank.tileWeight2 = w2;
		ElementBank.tileWeight3 = w3;
		ElementBank.tileWeight4 = w4;
		ElementBank.tileWeight5 = w5;
		ElementBank.tileWeight7 = w7;
	}

	@Test
	public void kindsComeInProportionToTheirWeights() {
		// A fixed seed makes the counts repeatable.
		ElementBank.random = new Random(5);
		weights(0, 0, 0, 20, 0, 0, 0);
		assertEquals(2000, draw(2000)[3]);

		// the fifth stage's weights: kind 6 never, kind 7 among them
		weights(20, 20, 30, 20, 10, 40, 10);
		int[] counts = draw(15000);
		int[] expected = { 2000, 2000, 3000, 2000, 1000, 4000, 0, 1000 };
		for (int k = 0; k < 8; k++) assertEquals("kind " + k, expected[k], counts[k], expected[k] / 10 + 1);
	}

	@Test
	public void theFirstRowsHoldNoColumnOfThree() {
		for (int n = 0; n < 20; n++) {
			int stage = n % 5;
			if (GameScreen2.instance.game != null) GameScreen2.instance.game.release();
			GameScreen2.instance.startGame(stage);
			int cols = GameScreen.mapCols;
			assertEquals(5 * cols, ElementBank.elements.size());
			// The test reads the list as rows of mapCols: i - cols is one row up, and starting at
			// 2 * cols keeps i - 2 * cols in range.
			for (int i = 2 * cols; i < ElementBank.elements.size(); i++) {
				int kind = Emulator.tile(i).type;
				assertFalse("stage " + stage + " tally " + i,
						kind == Emulator.tile(i - cols).type && kind == Emulator.tile(i - 2 * cols).type);
				assertTrue(kind != 6 && (kind != 7 || stage == 4));
			}
		}
	}
}
