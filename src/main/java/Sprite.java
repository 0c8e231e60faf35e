import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation cut from a sheet image, as a .sprite file describes it.
 *
 * The .sprite file, read with a DataInputStream:
 *   byte  number of animations
 *   then for each animation:
 *     byte  number of frames
 *     then for each frame: short x, short y, short width, short height of its rectangle in the sheet
 */
public final class Sprite {

	/** Frames of the animation that was set up last */
	public static int frameCount = 0;

	private Image sheet;
	private short[][][] frames;
	private int animation = 0;
	private int frame = 0;
	private int x = 0;
	private int y = 0;

	public Sprite(String spriteFile, Image sheet) {

		this.sheet = sheet;
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(spriteFile));
			frames = new short[in.readByte()][][];
			for (int a = 0; a < frames.length; a++) {
				frames[a] = new short[in.readByte()][4];
				for (int f = 0; f < frames[a].length; f++) {
					for (int k = 0; k < 4; k++) frames[a][f][k] = in.readShort();
				}
			}
			in.close();
		} catch (IOException e) {
			System.out.println("Sprite.java - " + spriteFile + " " + e);
		}
		setAnimation(0);
	}

	public final void setAnimation(int index) {

		animation = index;
		frame = 0;
		frameCount = frames[animation].length;
	}

	public final void setFrame(int index) {

		frame = index;
	}

	public final void setPosition(int xPos, int yPos) {

		x = xPos;
		y = yPos;
	}

	public final void draw(Graphics g) {

		draw(g, x, y);
	}

	public final void draw(Graphics g, int xPos, int yPos) {

		short[] r = frames[animation][frame];
		g.drawRegion(sheet, r[0], r[1], r[2], r[3], 0, xPos, yPos, Graphics.TOP | Graphics.LEFT);
	}

	/** Moves on to the next frame, back to the first after the last */
	public final void update() {

		frame = (frame + 1) % frames[animation].length;
	}

	public final void release() {

		sheet = null;
		frames = null;
	}
}
