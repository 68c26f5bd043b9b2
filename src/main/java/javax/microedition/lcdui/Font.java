/*
 * Creates one 12-pixel Paint on first request and takes the ascent, line height and character
 * widths from its metrics.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;

/**
 * The one system font: its Paint measures text and rasterises it for Graphics.
 */
public class Font {
   private static Font defaultFont;
   final Paint paint = new Paint();
   final int ascent;
   private final int height;

   private Font() {
      this.paint.setTextSize(12);
      Paint.FontMetricsInt fm = this.paint.getFontMetricsInt();
      this.ascent = fm.ascent;
      // fm.ascent is negative, so descent minus ascent is the full line height; Graphics draws
      // text at y = -ascent so the top lands on row 0.
      this.height = fm.descent - fm.ascent;
   }

   public static Font getDefaultFont() {
      if (defaultFont == null) {
         defaultFont = new Font();
      }
      return defaultFont;
   }

   public int charWidth(char ch) {
      // Rounds a fractional advance up, so a width of 6.2 becomes 7.
      return (int) Math.ceil(this.paint.measureText(String.valueOf(ch)));
   }

   // line height
   public int getHeight() {
      return this.height;
   }
}
