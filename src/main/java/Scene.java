/*
 * Tracks a selection cursor on a grid of 20-pixel cells laid out from BattleScreen.rowX and rowY,
 * and draws it as a two-frame blinking image. Cursor pixels, grid cell, touch point and selection
 * state are static, so other code reads and moves them without an instance, while the images and
 * animation counters belong to each instance. Pixel positions convert to cells by subtracting the
 * origin and dividing by 20, and cells convert back by the reverse.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene implements GameAssets {

    private Image[] images;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int gridCol = 0;
    public static int gridRow = 0;
    public static int touchX = 0;
    public static int touchY = 0;
    public static byte selectedGroup = -1;
    public static byte selectedIndex = -1;
    public static byte selectState = 0;
    int frame = 0;
    int frameDelay = 0;

    /**
     * Starts the cursor in column 0, two rows above GameScreen.mapRows, before the images load.
     */
    public Scene() {
        placeCursor(0, GameScreen.mapRows - 2);
        loadImages();
    }

    /**
     * Also clears any selection, so moving the cursor this way drops a pending pick.
     */
    public static void placeCursor(int col, int row) {
        cursorX = BattleScreen.rowX + col * 20;
        cursorY = BattleScreen.rowY + row * 20;
        selectedGroup = -1;
        selectedIndex = -1;
        selectState = 0;
        syncGridFromCursor();
    }
    private void loadImages() {
        int i = 0;
        images = new Image[2];
        try {
            // An IOException stops the loop, leaving the remaining image slots null.
            for (; i < 2; ++i) {
                images[i] = Image.createImage("/" + cursorCodes[i] + ".png");
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseImages() {
        images = null;
        System.gc();
    }

    public final void dispose() {
        releaseImages();
        System.gc();
    }

    public static void syncGridFromCursor() {
        gridCol = (cursorX - BattleScreen.rowX) / 20;
        gridRow = (cursorY - BattleScreen.rowY) / 20;
    }

    /**
     * Snaps the last touch to a cell. With rowX 10 and touchX 55, the column is (55-10)/20 = 2 and
     * cursorX becomes 50. A touch at or above rowY is forced into row 0.
     */
    public static void releaseSelection() {
        if (touchY > BattleScreen.rowY) {
            gridCol = (touchX - BattleScreen.rowX) / 20;
            gridRow = (touchY - BattleScreen.rowY) / 20;
            cursorX = gridCol * 20 + BattleScreen.rowX;
            cursorY = gridRow * 20 + BattleScreen.rowY;
            return;
        } else {
            gridCol = (touchX - BattleScreen.rowX) / 20;
            gridRow = 0;
            cursorX = gridCol * 20 + BattleScreen.rowX;
            cursorY = gridRow * 20 + BattleScreen.rowY;
            return;
        }
    }

    public final void paint(Graphics g) {
        frameDelay++;
        // The frame flips on every fourth call, so each image stays up for four paints.
        if (frameDelay % 4 == 0) {
            frame = ++frame % 2;
        }
        switch (frame) {
            case 0:
                // Anchor 20 is TOP|LEFT, so the image's corner sits 2 pixels right and 1 pixel
                // below the cell corner.
                g.drawImage(images[frame], cursorX + 2, cursorY + 1, 20);
                return;
            case 1:
                g.drawImage(images[frame], cursorX + 2, cursorY + 1, 20);
                break;
        }
    }

    /**
     * Same animation as paint, but drawn at a caller-given point rather than at the cursor.
     */
    public final void paintAt(Graphics g, int x, int y) {
        frameDelay++;
        if (frameDelay % 4 == 0) {
            frame = ++frame % 2;
        }
        switch (frame) {
            case 0:
                g.drawImage(images[frame], x + 2, y + 1, 20);
                return;
            case 1:
                g.drawImage(images[frame], x + 2, y + 1, 20);
                break;
        }
    }
}
