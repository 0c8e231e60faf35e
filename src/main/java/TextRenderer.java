/*
 * Draws text through a MIDP Graphics, splitting it into lines at newlines or where summed
 * character widths pass a pixel limit. Both wrapping methods loop, asking findLineBreak for the
 * next break, drawing the line before it and advancing y. Outlined variants stamp the outline
 * colour at four one-pixel offsets before drawing the text colour on top.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    /**
     * Shared static that findLineBreak overwrites with each break index it returns.
     */
    static int nextLineStart = 0;

    // Returns the index where the next line starts, or 0 if the rest of the text fits on one line.
    private static int findLineBreak(String text, Font font, int maxWidth) {
        int lineWidth = 0;
        int length = text.length();
        for (int i = 0; i < length; i += 1) {
            char each = text.charAt(i);
            if (each == '\n') {
                nextLineStart = i + 1;
                return nextLineStart;
            }
            // Width is added before the check, so the character that overflows starts the next
            // line; with maxWidth 20 and 6-pixel characters the total reaches 24 at i = 3, so the
            // first line keeps 3 characters.
            lineWidth += font.charWidth(each);
            if (lineWidth > maxWidth) {
                nextLineStart = i;
                return nextLineStart;
            }
        }
        return 0;
    }

    public static void drawWrappedText(Graphics g, String text, int maxWidth, int x, int y, int lineGap) {
        while (true) {
            int breakAt = findLineBreak(text, g.getFont(), maxWidth);
            // A result of 0 means the remaining text fits, so it is drawn whole and the loop ends.
            if (breakAt == 0) {
                // Anchor 0 is treated by MIDP as TOP|LEFT.
                g.drawString(text, x, y, 0);
                break;
            }
            String line;
            // A newline break returns the index just past the newline, so that character is left
            // out of the drawn line.
            if (text.charAt(breakAt - 1) == '\n') {
                line = text.substring(0, breakAt - 1);
            } else {
                line = text.substring(0, breakAt);
            }
            g.drawString(line, x, y, 0);
            // The remainder begins at breakAt, which is the overflowing character or the character
            // after the newline.
            text = text.substring(breakAt, text.length());
            // Lines are spaced by lineGap alone, not by the font height.
            y += lineGap;
        }
    }

    public static void drawWrappedOutlinedText(Graphics g, String text, int maxWidth, int x, int y, int lineGap, int colorOutline,int colorText) {
        while (true) {
            int breakAt = findLineBreak(text, g.getFont(), maxWidth);
            if (breakAt == 0) {
                // Drawing the outline first at the up, down, right and left offsets lets the
                // centred text drawn last leave a one-pixel border.
                g.setColor(colorOutline);
                g.drawString(text, x, y - 1, 0);
                g.drawString(text, x, y + 1, 0);
                g.drawString(text, x + 1, y, 0);
                g.drawString(text, x - 1, y, 0);
                g.setColor(colorText);
                g.drawString(text, x, y, 0);
                break;
            }
            String line;
            if (text.charAt(breakAt - 1) == '\n') {
                line = text.substring(0, breakAt - 1);
            } else {
                line = text.substring(0, breakAt);
            }
            g.setColor(colorOutline);
            g.drawString(line, x, y - 1, 0);
            g.drawString(line, x, y + 1, 0);
            g.drawString(line, x + 1, y, 0);
            g.drawString(line, x - 1, y, 0);
            g.setColor(colorText);
            g.drawString(line, x, y, 0);
            text = text.substring(breakAt, text.length());
            y += lineGap;
        }
    }

  public static void drawOutlinedText(Graphics g ,String s, int x, int y, int colorOutline, int colorText, int anchor) {
      // Sets the small system font on g and leaves it set after returning.
      Font fSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setFont(fSmall);
      g.setColor(colorOutline);
      g.drawString(s, x, y - 1, anchor);
      g.drawString(s, x, y + 1, anchor);
      g.drawString(s, x + 1, y, anchor);
      g.drawString(s, x - 1, y, anchor);
      g.setColor(colorText);
      g.drawString(s, x, y, anchor);
  };

}
