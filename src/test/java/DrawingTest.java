/*
 * Checks text wrapping, number images and Sprite's reading of a .sprite file against small images
 * built in the test, after Emulator.start has brought up the host.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextRenderer's line breaking, ImageUtil's numbers, and Sprite's reading of a .sprite file. */
public class DrawingTest {

	@BeforeClass
	public static void host() {
		Emulator.start();
	}

	/** Keeps the lines drawn, each with its y. */
	static class Lines extends Graphics {
		/**
		 * Records each string as text@y, so a whole layout compares as one string.
		 */
		final Vector drawn = new Vector();

		public Font getFont() {
			return Fonts.font;
		}

		public void drawString(String text, int x, int y, int anchor) {
			drawn.addElement(text + "@" + y);
		}
	}

	@Test
	public void textBreaksAtNewlinesAndWhereTheNextCharacterWouldPassTheWidth() {
		Lines g = new Lines();
		// The last two arguments give the first line's y and the step between lines: ab at 10, cd
		// at 25.
		TextRenderer.drawWrappedText(g, "ab\ncd", 200, 0, 10, 15);
		assertEquals("[ab@10, cd@25]", g.drawn.toString());

		g = new Lines();
		// Room for exactly three characters, so seven break as 3, 3 and 1 at y 0, 20 and 40.
		int width = Fonts.font.charWidth('x') * 3;
		TextRenderer.drawWrappedText(g, "xxxxxxx", width, 0, 0, 20);
		assertEquals("[xxx@0, xxx@20, x@40]", g.drawn.toString());
	}

	private static Image sheet(int[] colours, int width, int height, int columns) {
		// Cells run across in rows of the given number of columns, with the row count rounded up:
		// three colours in two columns make a 20 by 20 sheet, red then green, with blue below red.
		Image sheet = Image.createImage(width * columns, height * ((colours.length + columns - 1) / columns));
		Graphics g = sheet.getGraphics();
		for (int i = 0; i < colours.length; i++) {
			g.setColor(colours[i]);
			g.fillRect(i % columns * width, i / columns * height, width, height);
		}
		return sheet;
	}

	@Test
	public void numbersAreDrawnDigitByDigitFromTheSheet() {
		int[] colours = new int[10];
		// Red rises and green falls by 25 per digit, so each digit's cell has its own colour.
		for (int d = 0; d < 10; d++) colours[d] = (d * 25) << 16 | (250 - d * 25) << 8 | 0x40;
		Image number = ImageUtil.renderNumber(sheet(colours, 8, 12, 10), 3071, 0);
		assertEquals(32, number.getWidth());
		assertEquals(12, number.getHeight());
		int[] digits = { 3, 0, 7, 1 };
		// 3071 is four 8-pixel digits, and each one is checked at the centre of its cell.
		for (int i = 0; i < digits.length; i++) assertEquals(colours[digits[i]], Emulator.pixel(number, i * 8 + 4, 6));
	}

	@Test
	public void spriteFileNamesEachAnimationsFramesAsRectanglesOfTheSheet() {
		// test.sprite: animation 0 = (0,0); animation 1 = (10,0) then (0,10); each 10x10
		int red = 0xff0000, green = 0x00ff00, blue = 0x0000ff;
		Sprite sprite = new Sprite("/test.sprite", sheet(new int[] { red, green, blue }, 10, 10, 2));
		// frameCount is static and follows the animation that was set last.
		assertEquals(1, Sprite.frameCount);
		sprite.setAnimation(1);
		assertEquals(2, Sprite.frameCount);

		Image screen = Image.createImage(30, 30);
		sprite.draw(screen.getGraphics(), 0, 0);
		assertEquals(green, Emulator.pixel(screen, 5, 5));
		sprite.update();
		sprite.draw(screen.getGraphics(), 0, 0);
		assertEquals(blue, Emulator.pixel(screen, 5, 5));
		// A second update wraps back to frame 0, green, which is then drawn at the position kept
		// by setPosition.
		sprite.update();
		sprite.setPosition(20, 20);
		sprite.draw(screen.getGraphics());
		assertEquals(green, Emulator.pixel(screen, 25, 25));
		sprite.setFrame(1);
		sprite.draw(screen.getGraphics(), 10, 10);
		assertEquals(blue, Emulator.pixel(screen, 15, 15));
	}
}
