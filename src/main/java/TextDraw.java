/*
 * Static text drawing for MIDP Graphics: rows wrapped by character width with '&' as a forced
 * break, a single horizontally scrolling line, a digit image font, and outlined strings. Outlines
 * come from drawing the string in the shadow color at four one-pixel offsets before the main
 * color, and the wrapped and scrolling methods skip them for a negative shadow color. Those two
 * methods narrow the clip after saving the caller's clip in shared static fields and restore it
 * afterwards. The scroll position is kept in static fields between calls and follows only one text
 * at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextDraw {
  private static int clipX;

  private static int clipY;

  private static int clipWidth;

  private static int clipHeight;

  private static short lastScroll = 0;

  private static short scrollOffset = 0;

  private static String lastText = "";

  private static void saveClip(Graphics graphics) {
    clipX = graphics.getClipX();
    clipY = graphics.getClipY();
    clipWidth = graphics.getClipWidth();
    clipHeight = graphics.getClipHeight();
  }

  private static void restoreClip(Graphics graphics) {
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Splits t by character width: '&' ends a row and is not drawn, and a character that pushes the
   * row past w is pushed to the next row by stepping i back. Each row advances y by the font
   * height plus 1, and the return value is the total height, e.g. three rows in an 11-pixel font
   * return 36. Only the LEFT|TOP and HCENTER|TOP anchors draw; other anchors still advance y.
   */
  public static int drawWrappedText(Graphics g, String t, int fontOffset, int x0, int y0, int w, int h, int anchor, int fontColor, int shadowColor) {
    int width = 0;
    int bottom = 0;
    int x = x0;
    int y = y0;
    String row = null;

    int rowStart = 0;

    for (int i = 0; i < t.length(); i++) {
      width += g.getFont().charWidth(t.charAt(i));
      if (t.charAt(i) == '&') { //line break
        row = t.substring(rowStart, i - 1 + 1);
        rowStart = i + 1;
        width = 0;
      }
      else
      if (width > w) {

        i--;
        row = t.substring(rowStart, i + 1);
        width = 0;
        rowStart = i + 1;
      }
      else if (i == t.length() - 1) {
        row = t.substring(rowStart, i + 1);
        width = 0;
      }
      if (row != null) {
        saveClip(g);
        g.setClip(x0, y0, w, h);
        switch (anchor) {
          case Graphics.LEFT | Graphics.TOP:
            if (shadowColor >= 0) {
              g.setColor(shadowColor);
              g.drawString(row, x + 1, y + fontOffset, anchor);
              g.drawString(row, x - 1, y + fontOffset, anchor);
              g.drawString(row, x, y + 1 + fontOffset, anchor);
              g.drawString(row, x, y - 1 + fontOffset, anchor);
            }

            g.setColor(fontColor);
            g.drawString(row, x, y + fontOffset, anchor);
            break;
          case Graphics.HCENTER | Graphics.TOP:
            // Each centred row is anchored at the middle of the box.
            x = x0 + (w >> 1);

            if (shadowColor >= 0) {
              g.setColor(shadowColor);
              g.drawString(row, x + 1, y + fontOffset, anchor);
              g.drawString(row, x - 1, y + fontOffset, anchor);
              g.drawString(row, x, y + 1 + fontOffset, anchor);
              g.drawString(row, x, y - 1 + fontOffset, anchor);
            }

            g.setColor(fontColor);
            g.drawString(row, x, y + fontOffset, anchor);
            break;
          default:
            break;
        }

        y += g.getFont().getHeight() + 1;
        bottom = y;

        row = null;
        restoreClip(g);
      }
    }

    return bottom - y0;
  }

  /**
   * Scrolls only when scroll is 1 and the text equals the previous call's, resuming from
   * lastScroll. The offset grows 5 pixels per call and, once past the text width, restarts at
   * minus rect.width so the text re-enters from the right: with a 200-pixel text in a 100-wide
   * rect it runs 0, 5, up to 205, then -100. Text narrower than rect.width - 3 stays at offset 0.
   */
  public static final void drawScrollingText(Graphics g, String text, Rect rect, int fontColor, int shadowColor, int scroll) {
    if ( (text == null) || (text == "")) {
      return;
    }

    if (scroll == 1) {
      if (!lastText.equals(text)) {
        scrollOffset = 0;
        lastText = text;
      }
      else {
        scrollOffset = lastScroll;
      }

    }
    else {
      scrollOffset = 0;

    }

    int x = rect.x - scrollOffset;
    int y = rect.y;

    saveClip(g);
    g.setClip(rect.x, rect.y, rect.width - 3, rect.height);
    if (shadowColor >= 0) {
      g.setColor(shadowColor);
      g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
      g.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
      g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
      g.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);

    }

    g.setColor(fontColor);
    g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);

    if (scroll == 1) {
      scrollOffset += 5;

      if (scrollOffset > g.getFont().stringWidth(text)) {
        scrollOffset = (short) ( -rect.width);
      }

      if (g.getFont().stringWidth(text) < rect.width - 3) {
        scrollOffset = 0;
      }

      lastScroll = scrollOffset;
    }

    restoreClip(g);

  }

  /**
   * Draws text with a digit font image, a strip of the glyphs "0123456789-" side by side, one glyph
   * to each equal share of the box {0, x, y, width, height}.
   */
  public static void drawImageText(Graphics g, Image fontImage, String text, int[] box) {
    // The strip holds 11 glyphs, so each is an eleventh of the image width.
    int glyphWidth = fontImage.getWidth() / 11;
    for (int i = 0; i < text.length(); i++) {
      // Characters outside the strip are skipped but still use their share of the box, e.g. "5a1"
      // in a 60-wide box puts '5' at box[1] and '1' at box[1] + 40.
      int glyph = "0123456789-".indexOf(text.charAt(i));
      if (glyph >= 0) {
        g.drawRegion(fontImage, glyph * glyphWidth, 0, glyphWidth, fontImage.getHeight(), Sprite.TRANS_NONE,
            box[1] + i * box[3] / text.length(), box[2], Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Unlike the other methods, the outline is always drawn here; the Graphics color is left as
   * fontColor.
   */
  public static void drawText(Graphics g, String text, int x, int y, int anchor, int fontColor, int outlineColor) {
    g.setColor(outlineColor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.setColor(fontColor);
    g.drawString(text, x, y, anchor);
  }
}
