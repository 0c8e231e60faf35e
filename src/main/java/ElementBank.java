/*
 * Builds the board's starting tiles and the images that draw them. The constructor sets weights
 * for the chosen difficulty, fills five rows of falling tiles whose kinds are drawn at random by
 * weight and rerolled to avoid runs of three, then loads one image per kind. All state is static
 * and shared with the rest of the program. Each tile is a SpriteState stored row-major in
 * elements, so its index is its column plus the fill row times GameScreen.mapColsCopy.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ElementBank implements GameAssets {

    /** Images for Tiles.  */
    public static Image[] tileImages;
    /** Sprite states of the tiles on the board */
    public static Vector elements;
    public static Vector ids;
    /** Int values for chances, higher the value more chances of tiles being chosen **/
    public static int tileWeight0;
    public static int tileWeight1;
    public static int tileWeight2;
    public static int tileWeight3;
    public static int tileWeight4;
    /**
     * tileWeight7 is used after tileWeight5 in the draw order, so kind 7 takes the last slice of
     * the range and kind 6 is never drawn.
     */
    public static int tileWeight7;
    public static int tileWeight5;
    public static int scanStart = 0;
    /** Number of rows filled so far */
    public static int rowCount = 0;
    public static byte groupCounter = 0;
    public static Random random;

    /** Constructor, which sets everything up */
    public ElementBank() {
        initialize();

        // load images to represent those tile codes
        loadImages();
    }

    /** Initialize tiles, images, ints, Strings etc. */
    private void initialize() {

        //  tile images
        tileImages = new Image[8];

        //Tiles
        elements = new Vector();
        ids = new Vector();
        random = new Random();
        // Weights must be set before any row is filled, since randomKind divides by their sum.
        setWeights(GameScreen.selectedIndex);

        // Fill the map
        fillRow(8);
        fillRow(6);
        fillRow(4);
        fillRow(2);
        fillRow(0);
    }

    /** Sets weights for tile chances */
    private static void setWeights(int difficulty) {
        // Cases 4 to 6 share one table, and any other value leaves the weights as they were.
        switch (difficulty) {
        case 0:
            tileWeight0 = 40;
            tileWeight1 = 10;
            tileWeight2 = 10;
            tileWeight3 = 20;
            tileWeight4 = 40;
            tileWeight7 = 0;
            tileWeight5 = 20;
            return;
        case 1:
            tileWeight0 = 10;
            tileWeight1 = 30;
            tileWeight2 = 10;
            tileWeight3 = 40;
            tileWeight4 = 30;
            tileWeight7 = 0;
            tileWeight5 = 10;
            return;
        case 2:
            tileWeight0 = 20;
            tileWeight1 = 10;
            tileWeight2 = 40;
            tileWeight3 = 30;
            tileWeight4 = 10;
            tileWeight7 = 0;
            tileWeight5 = 30;
            return;
        case 3:
            tileWeight0 = 10;
            tileWeight1 = 40;
            tileWeight2 = 10;
            tileWeight3 = 30;
            tileWeight4 = 20;
            tileWeight7 = 0;
            tileWeight5 = 10;
            return;
        case 4:
            tileWeight0 = 20;
            tileWeight1 = 20;
            tileWeight2 = 30;
            tileWeight3 = 20;
            tileWeight4 = 10;
            tileWeight7 = 10;
            tileWeight5 = 40;
            return;
        case 5:
            tileWeight0 = 20;
            tileWeight1 = 20;
            tileWeight2 = 30;
            tileWeight3 = 20;
            tileWeight4 = 10;
            tileWeight7 = 10;
            tileWeight5 = 40;
            return;

        case 6:
            tileWeight0 = 20;
            tileWeight1 = 20;
            tileWeight2 = 30;
            tileWeight3 = 20;
            tileWeight4 = 10;
            tileWeight7 = 10;
            tileWeight5 = 40;
            return;
        default:
            return;
        }
    }

    /**
     * Walks cumulative ranges in the order 0, 1, 2, 3, 4, 5, 7. With difficulty 0 the sum is 140
     * and the ranges end at 40, 50, 60, 80, 120 and 140, so r = 45 gives kind 1 and r = 125 gives
     * kind 5; a zero weight leaves an empty range.
     */
    public static byte randomKind() {

        // The remainder of a signed nextInt lies strictly between minus and plus the total, so its
        // absolute value falls in 0 to total - 1; the weights must not all be zero.
        int r = Math.abs(random.nextInt()
                % (tileWeight0 + tileWeight1 + tileWeight2 + tileWeight3
                        + tileWeight4 + tileWeight7 + tileWeight5));
        byte wt = 0;

        if (r < tileWeight0) {
            wt = 0;
        } else if ((r >= tileWeight0) && (r < tileWeight1 + tileWeight0)
                && (tileWeight1 != 0)) {
            wt = 1;
        } else if ((r >= tileWeight1 + tileWeight0)
                && (r < tileWeight1 + tileWeight0 + tileWeight2)
                && (tileWeight2 != 0)) {
            wt = 2;
        } else if ((r >= tileWeight1 + tileWeight0 + tileWeight2)
                && (r < tileWeight1 + tileWeight0 + tileWeight2 + tileWeight3)
                && (tileWeight3 != 0)) {
            wt = 3;
        } else if ((r >= tileWeight1 + tileWeight0 + tileWeight2 + tileWeight3)
                && (r < tileWeight1 + tileWeight0 + tileWeight2 + tileWeight3
                        + tileWeight4) && (tileWeight4 != 0)) {
            wt = 4;
        } else if ((r >= tileWeight1 + tileWeight0 + tileWeight2 + tileWeight3
                + tileWeight4)
                && (r < tileWeight1 + tileWeight0 + tileWeight2 + tileWeight3
                        + tileWeight4 + tileWeight5) && (tileWeight5 != 0)) {
            wt = 5;
        } else if ((r >= tileWeight1 + tileWeight0 + tileWeight2 + tileWeight3
                + tileWeight4 + tileWeight5)
                && (r < tileWeight1 + tileWeight0 + tileWeight2 + tileWeight3
                        + tileWeight4 + tileWeight7 + tileWeight5)
                && (tileWeight7 != 0)) {
            wt = 7;
        }
        return wt;
    }

    /**
     * Clears the weight of one tile kind, so that kind cannot be chosen
     * until the weights are set again.
     */
    private static void clearWeight(byte x) {
        // Kinds without a weight of their own fall through and change nothing.
        switch (x) {
        case 0:
            tileWeight0 = 0;
            break;
        case 1:
            tileWeight1 = 0;
            break;
        case 2:
            tileWeight2 = 0;
            break;
        case 3:
            tileWeight3 = 0;
            break;
        case 4:
            tileWeight4 = 0;
            break;
        case 7:
            tileWeight7 = 0;
            break;
        case 5:
            tileWeight5 = 0;
            break;
        }
    }

    /**
     * Checks if a match of three tiles occurs horizontally or vertically then
     * rerolls the kind of the third one if it happens
     */
    private void checkMatches(SpriteState t, int id) {

        // Check horizontals

        if (id % GameScreen.mapColsCopy >= 2) {
            // fillRow calls this before adding the tile, so the tiles at id - 1 and id - 2 are
            // already stored, and they are the two to its left in the same row.
            SpriteState leftTile1 = (SpriteState) elements.elementAt(id - 1);
            SpriteState leftTile2 = (SpriteState) elements.elementAt(id - 2);

            if (t.type == leftTile1.type && leftTile1.type == leftTile2.type) {
                // Zeroing the matched kind first means the reroll can never return it; setWeights
                // then restores the full table for the next tile.
                clearWeight(t.type);
                t.type = randomKind();
                setWeights(GameScreen.selectedIndex);
            }
        }
        // Check verticals
        if (id / GameScreen.mapColsCopy >= 2) {
            SpriteState topTile1 = (SpriteState) elements.elementAt(id
                    - GameScreen.mapColsCopy);
            SpriteState topTile2 = (SpriteState) elements.elementAt(id
                    - GameScreen.mapColsCopy * 2);

            if (t.type == topTile1.type && topTile1.type == topTile2.type) {
                clearWeight(t.type);
                // The left pair's kind is excluded too, so the reroll cannot trade a vertical run
                // for a horizontal one.
                if (id % GameScreen.mapColsCopy >= 2 && ((SpriteState) elements.elementAt(id - 1)).type
                        == ((SpriteState) elements.elementAt(id - 2)).type) {
                    clearWeight(((SpriteState) elements.elementAt(id - 1)).type);
                }
                t.type = randomKind();
                setWeights(GameScreen.selectedIndex);
            }
        }
    }

    /** Fill one row of Sprites and edit the matrix */
    private void fillRow(int y) {

        // Add the new row
        for (int x = 0; x < GameScreen.mapColsCopy; x++) {
            SpriteState s = new SpriteState();

            // Cells are 20 px with a 4 px inset, so column 3 sits at rowX + 64, and the col line
            // below turns 64 / 20 back into 3.
            s.x = BattleScreen.rowX + 4 + (x % GameScreen.mapColsCopy) * 20;
            s.y = BattleScreen.rowY + GameScreen.fallLimit * 20 - y * 20;
            s.type = randomKind();

            /*
             * Checks up to two tiles left and two tiles up to prevent a
             * three in a row formation.
             */
            checkMatches(s, x + (rowCount * GameScreen.mapColsCopy));
            elements.addElement(s);

            /* Fall sprites into the Sprite board */
            s.col = (byte) ((s.x - BattleScreen.rowX) / 20);
            // The tile lands one row past what GameLogic.findLandingRow returns for its column,
            // and targetY converts that row to pixels with the same inset.
            s.row = ((byte) (GameLogic.findLandingRow(s.col, 0) + 1));
            s.speed = 15;// Same speed for each new sprite
            s.targetY = BattleScreen.rowY + 4 + s.row * 20;
            s.state = 6;
        }
        // rowCount forms the base of each tile's index in checkMatches, so it must be 0 before a
        // new board is filled.
        rowCount++;
    }

    private static void loadImages() {
        for (int b = 0; b < 8; b++) {
            try {
                // A failed load is only printed and leaves that slot null.
                tileImages[b] = Image.createImage("/" + spriteCodes[b] + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void releaseImages() {
        for (int s = 0; s < 8; s++) {
            tileImages[s] = null;
            System.gc();
        }
        System.gc();
    }

    /** Releases the images and tiles and resets the counters */
    public final void release() {
        // Afterwards paint and randomKind need a new ElementBank before they can run again.
        releaseImages();
        scanStart = 0;
        rowCount = 0;
        groupCounter = 0;
        rowCount = 0;
        tileImages = null;
        elements = null;
        ids = null;
        random = null;
        System.gc();
    }

    /** Draw tiles according to their kinds */
    protected static void paint(Graphics g) {
        // Print tiles to canvas
        for (int i = 0; i < elements.size(); i++) {
            SpriteState s = (SpriteState) elements.elementAt(i);
            // A tile's kind is used directly as the image index, so kinds must stay within 0 to 7.
            g.drawImage(tileImages[s.type], s.x, s.y, 0);
        }
        if (GameScreen2.paused) {
            for (int r = 0; r < GameScreen.mapRows; r++) {
                for (int c = 0; c < GameScreen.mapCols; c++) {
                    // While paused, each cell whose tileMeta entry is not -1 is covered with the
                    // image at spriteCodes.length - 2; tileMeta is indexed column first.
                    if (GameScreen.tileMeta[c][r] != -1) {
                        g.drawImage(tileImages[spriteCodes.length - 2],
                                c * 20 + BattleScreen.rowX + 4, r * 20
                                        + BattleScreen.rowY + 4,
                                0);
                    }
                }
            }
        }
    }
}
