/*
 * Builds images at runtime. renderNumber cuts digits from a strip sheet. tileBorder assembles a
 * framed rectangle from a 3-by-3 tile sheet. composePanel stacks centred images on a background.
 * The constructor loads numberSheet from overlayImagePaths[1], and ScoreBoard uses it to render
 * scores.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {

	/**
	 * Stays null if loading fails. ScoreBoard's per-slot try block then catches the failure.
	 */
	public static Image numberSheet;

	public ImageUtil() {

		loadNumberSheet();
	}

	private static void loadNumberSheet() {
		
		try {
			numberSheet = Image.createImage(GameAssets.overlayImagePaths[1]);
		} catch (IOException e) {
			System.out.println("TSprite.java - loadSouceNumImage()" + e);
		}
	}

	// the source holds the ten digits side by side, 0 to 9
	public static Image renderNumber(Image source, int number, int bgColor) {

		// Each digit cell is one tenth of the sheet width. A 100-pixel sheet gives 10-pixel
		// digits, so 305 renders as a 30-pixel-wide image.
		int height = source.getHeight();
		int width = source.getWidth() / 10;

		String numStr = String.valueOf(number);
		int len = numStr.length();

		Image result = Image.createImage(width * len, height);
		Graphics g = result.getGraphics();

		for (int i = 0; i < len; i++) {
			// A minus sign cannot be parsed, so SafeParser returns 1 and a 1 is drawn in that
			// cell.
			int digit = SafeParser.parseIntOrDefault(String.valueOf(numStr.charAt(i)));
			// The clip limits drawing to cell i. The whole sheet is shifted left by digit * width
			// so only that digit shows. For example, digit 3 with width 10 in cell 1 is drawn at x
			// = 10 - 30 = -20.
			g.setClip(i * width, 0, width, height);
			g.setColor(bgColor);
			g.fillRect(i * width, 0, width, height);
			g.drawImage(source, i * width - digit * width, 0, 0);
		}

		return result;
	}
	
	/**
	 * The result is tileSize * rows wide and tileSize * cols high. Each cell is clipped and the
	 * tile drawn shifted so one tileSize square shows. The interior takes piece (1,1), the top
	 * (1,0), the bottom (1,2), the left (0,1) and the right (2,1). Corners take (0,0), (0,2),
	 * (2,0) and (2,2), and are drawn last over the edge runs. Example: rows 4, cols 3, tileSize 8
	 * gives a 32 by 24 image with a 2 by 1 interior.
	 */
	public static Image tileBorder(Image tile, int rows, int cols, int tileSize) {

		Image result = Image.createImage(tileSize * rows, tileSize * cols);
		Graphics g = result.getGraphics();

		for (int r = 0; r < rows - 2; r++) {
			for (int c = 0; c < cols - 2; c++) {
				g.setClip(tileSize + r * tileSize, tileSize + c * tileSize, tileSize, tileSize);
				g.drawImage(tile, tileSize + r * tileSize - tileSize, tileSize + c * tileSize - tileSize, 0);
			}
		}
		for (int r = 0; r < rows; r++) {
			g.setClip(r * tileSize, 0, tileSize, tileSize);
			g.drawImage(tile, r * tileSize - tileSize, 0, 0);
		}
		for (int c = 0; c < cols; c++) {
			g.setClip(tileSize * rows - tileSize, c * tileSize, tileSize, tileSize);
			g.drawImage(tile, tileSize * rows - tileSize * 2 - tileSize, c * tileSize - tileSize, 0);
		}
		for (int r = 0; r < rows; r++) {
			g.setClip(r * tileSize, tileSize * cols - tileSize, tileSize, tileSize);
			g.drawImage(tile, r * tileSize - tileSize, tileSize * cols - tileSize * 2 - tileSize, 0);
		}
		
		for (int c = 0; c < cols; c++) {
			g.setClip(0, tileSize + c * tileSize, tileSize, tileSize);
			g.drawImage(tile, 0, tileSize + c * tileSize - tileSize, 0);
		}
		
		g.setClip(0, 0, tileSize, tileSize);
		g.drawImage(tile, 0, 0, 0);
		g.setClip(0, tileSize * cols - tileSize, tileSize, tileSize);
		g.drawImage(tile, 0, tileSize * cols - tileSize * 2 - tileSize, 0);
		g.setClip(tileSize * rows - tileSize, 0, tileSize, tileSize);
		g.drawImage(tile, tileSize * rows - tileSize * 2 - tileSize, 0, 0);
		g.setClip(tileSize * rows - tileSize, tileSize * cols - tileSize, tileSize, tileSize);
		g.drawImage(tile, tileSize * rows - tileSize * 2 - tileSize, tileSize * cols - tileSize * 2 - tileSize, 0);

		return result;
	}
	
	/**
	 * The result matches bg in size. The header is centred at y 10, and item i is centred at y =
	 * 20 + yOffset + i * (spacing + 10). For example, spacing 5 and yOffset 0 give 20, 35, 50.
	 */
	public static Image composePanel(Image bg, Image[] items, Image header, int spacing, int yOffset) {

		Image result = Image.createImage(bg.getWidth(), bg.getHeight());
		Graphics g = result.getGraphics();

		g.setClip(0, 0, bg.getWidth(), bg.getHeight());
		g.drawImage(bg, 0, 0, 0);
		
		g.drawImage(header, (bg.getWidth() - header.getWidth()) / 2, 10, 0);

		for (int i = 0; i < items.length; i++) {
			int y = 20 + yOffset + i * (spacing + 10);
			g.drawImage(items[i], (bg.getWidth() - items[i].getWidth()) / 2, y, 0);
		}

		return result;
	}
}
