package javax.microedition.lcdui;

import android.graphics.Paint;

/**
 * The one system font: its Paint measures text and rasterises it for d.
 */
public class c {
   private static c def;
   final Paint p = new Paint();
   final int ascent;
   private final int height;

   private c() {
      this.p.setTextSize(12);
      Paint.FontMetricsInt fm = this.p.getFontMetricsInt();
      this.ascent = fm.ascent;
      this.height = fm.descent - fm.ascent;
   }

   // getDefaultFont
   public static c a() {
      if (def == null) {
         def = new c();
      }
      return def;
   }

   // charWidth
   public int a(char ch) {
      return (int) Math.ceil(this.p.measureText(String.valueOf(ch)));
   }

   // getHeight (line height)
   public int b() {
      return this.height;
   }
}
