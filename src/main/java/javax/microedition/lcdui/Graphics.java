package javax.microedition.lcdui;

import android.graphics.Bitmap;

/**
 * Graphics that draws into the pixels of an Image. Pixels are blended in Java over the
 * opaque target, so every surface (screen buffer, mutable image) shows the same result on a
 * phone and under Robolectric; Android's Canvas only rasterises text.
 */
public class Graphics {
   // Anchor bits: HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32; LEFT 4 and TOP 16 keep the point.
   // Per transform 0..7 {a, b, c, d, e, f}: region pixel (u,v) goes to (a*u + b*v + C, d*u + e*v + F)
   // in the transformed box, where C and F are 0, w-1 or h-1 for c and f = 0, 1 or 2.
   private static final int[][] TRANSFORMS = {
      {1, 0, 0, 0, 1, 0}, {1, 0, 0, 0, -1, 2}, {-1, 0, 1, 0, 1, 0}, {-1, 0, 1, 0, -1, 2},
      {0, 1, 0, 1, 0, 0}, {0, -1, 2, 1, 0, 0}, {0, 1, 0, -1, 0, 1}, {0, -1, 2, -1, 0, 1}};
   private final Image target;
   private int rgb;
   private Font font;
   private int tx;
   private int ty;
   // clip in target coordinates: left, top, right and bottom (exclusive)
   private int clipLeft;
   private int clipTop;
   private int clipRight;
   private int clipBottom;

   Graphics(Image target) {
      this.target = target;
      this.reset();
   }

   // 每帧绘制前恢复初始状态：无平移、全屏裁剪、黑色、默认字体
   final void reset() {
      this.tx = 0;
      this.ty = 0;
      this.resetClip();
      this.setColor(0);
      this.setFont(Font.getDefaultFont());
   }

   public void setColor(int color) {
      this.rgb = color & 0xFFFFFF;
   }

   public void setFont(Font f) {
      this.font = f;
   }

   // without alpha bits
   public int getColor() {
      return this.rgb;
   }

   public void fillRect(int x, int y, int w, int h) {
      // The translation is added, then the result is cut to the clip. A zero or negative w or h
      // leaves r <= l and draws nothing. Example: x = -5, w = 10, clip from 0 fills columns 0..4.
      int l = Math.max(x + this.tx, this.clipLeft);
      int r = Math.min(x + this.tx + w, this.clipRight);
      int bottom = Math.min(y + this.ty + h, this.clipBottom);
      for (int j = Math.max(y + this.ty, this.clipTop); j < bottom; j++) {
         for (int i = l; i < r; i++) {
            // Always opaque. fillRect overwrites and never blends.
            this.target.px[j * this.target.w + i] = 0xFF000000 | this.rgb;
         }
      }
   }

   // arcs given as diameters: each row is inset where it crosses a corner ellipse
   public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
      float rx = Math.min(arcW, w) / 2f;
      float ry = Math.min(arcH, h) / 2f;
      for (int j = 0; j < h; j++) {
         // v is how far the row's centre lies from the corner ellipse's centre, counted in rows.
         // It is 0 in the straight middle band. With h = 10 and arcH = 4, rows 0, 1, 8 and 9 get v
         // = 1.5, 0.5, 0.5 and 1.5.
         float v = j < ry ? ry - j - 0.5f : j >= h - ry ? j - (h - ry) + 0.5f : 0;
         // Inset = rx * (1 - sqrt(1 - v²/ry²)), truncated. With arcW = arcH = 8, row 0 has v = 3.5
         // and is inset 2 pixels on each side.
         int in = v > 0 ? (int) (rx - rx * Math.sqrt(Math.max(0, 1 - v * v / (ry * ry)))) : 0;
         this.fillRect(x + in, y + j, w - 2 * in, 1);
      }
   }

   // a one-pixel outline over (w+1)x(h+1) pixels
   public void drawRect(int x, int y, int w, int h) {
      // drawRect(0, 0, 3, 2) touches columns 0..3 and rows 0..2.
      this.fillRect(x, y, w + 1, 1);
      this.fillRect(x, y + h, w + 1, 1);
      this.fillRect(x, y, 1, h + 1);
      this.fillRect(x + w, y, 1, h + 1);
   }

   // replaces the clip, given in translated coordinates
   public void setClip(int x, int y, int w, int h) {
      // Clamped to the target, so put and fillRect never index outside px. The clip is stored
      // untranslated, so a later translate does not move it.
      this.clipLeft = Math.max(x + this.tx, 0);
      this.clipTop = Math.max(y + this.ty, 0);
      this.clipRight = Math.min(x + this.tx + w, this.target.w);
      this.clipBottom = Math.min(y + this.ty + h, this.target.h);
   }

   // 裁剪恢复为整个绘制表面
   public void resetClip() {
      this.clipLeft = 0;
      this.clipTop = 0;
      this.clipRight = this.target.w;
      this.clipBottom = this.target.h;
   }

   // cumulative
   public void translate(int dx, int dy) {
      this.tx += dx;
      this.ty += dy;
   }

   public int getTranslateX() {
      return this.tx;
   }

   public int getTranslateY() {
      return this.ty;
   }

   public void drawImage(Image img, int x, int y, int anchor) {
      this.drawRegion(img, 0, 0, img.w, img.h, 0, x, y, anchor);
   }

   // the anchor places the transformed box (w and h swap for transforms 4..7)
   public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
      // A transform outside 0..7 throws ArrayIndexOutOfBoundsException.
      int[] m = TRANSFORMS[transform];
      int X = left(x + this.tx, transform < 4 ? w : h, anchor);
      int Y = top(y + this.ty, transform < 4 ? h : w, anchor);
      // The offset codes move the origin so that negative coefficients still land inside the box.
      // For transform 2, X grows by w - 1, so u = 0 lands at the right edge and u = w - 1 at the
      // left.
      X += m[2] == 1 ? w - 1 : m[2] == 2 ? h - 1 : 0;
      Y += m[5] == 1 ? w - 1 : m[5] == 2 ? h - 1 : 0;
      for (int v = 0; v < h; v++) {
         for (int u = 0; u < w; u++) {
            // The source region must lie inside img. Every pixel goes through put, so the clip and
            // alpha apply.
            this.put(X + m[0] * u + m[1] * v, Y + m[3] * u + m[4] * v, img.px[(sy + v) * img.w + sx + u]);
         }
      }
   }

   // from offset 0, alpha honoured
   public void drawRGB(int[] argb, int scan, int x, int y, int w, int h) {
      // argb needs at least (h - 1) * scan + w entries.
      for (int v = 0; v < h; v++) {
         for (int u = 0; u < w; u++) {
            this.put(x + this.tx + u, y + this.ty + v, argb[v * scan + u]);
         }
      }
   }

   // in the current font and colour: Android rasterises it, its coverage is blended here
   public void drawString(String s, int x, int y, int anchor) {
      // An empty string is measured as 0 wide and returns early. Bitmap.createBitmap rejects a
      // width of 0.
      int w = (int) Math.ceil(this.font.paint.measureText(s));
      int h = this.font.getHeight();
      if (w <= 0) {
         return;
      }
      Bitmap glyphs = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      // Drawing at y = -ascent puts the top of the ascent on row 0 of the bitmap.
      new android.graphics.Canvas(glyphs).drawText(s, 0, -this.font.ascent, this.font.paint);
      int[] cover = new int[w * h];
      glyphs.getPixels(cover, 0, w, 0, 0, w, h);
      glyphs.recycle();
      for (int i = 0; i < cover.length; i++) {
         // Only the glyph coverage in alpha is kept, and the colour becomes the current one.
         // Anti-aliased edges then blend in put.
         cover[i] = cover[i] & 0xFF000000 | this.rgb;
      }
      // The anchor is applied to the untranslated point. drawRGB adds the translation after it.
      this.drawRGB(cover, w, left(x, w, anchor), top(y, h, anchor), w, h);
   }

   // top-left at (x, y)
   public void drawChar(char ch, int x, int y) {
      // Anchor 0 acts as top-left, because left and top only move for bits 1, 2, 8 and 32.
      this.drawString(String.valueOf(ch), x, y, 0);
   }

   // one source pixel over the opaque target, inside the clip
   private void put(int x, int y, int argb) {
      int a = argb >>> 24;
      // Alpha 0 returns before any work, so a transparent pixel never touches the target.
      if (a == 0 || x < this.clipLeft || y < this.clipTop || x >= this.clipRight || y >= this.clipBottom) {
         return;
      }
      int i = y * this.target.w + x;
      if (a == 255) {
         this.target.px[i] = argb;
         return;
      }
      int dst = this.target.px[i];
      // Source-over on an opaque target. Example: a = 128, source red 255 over destination red 0
      // gives 255 * 128 / 255 = 128.
      int r = ((argb >> 16 & 255) * a + (dst >> 16 & 255) * (255 - a)) / 255;
      int g = ((argb >> 8 & 255) * a + (dst >> 8 & 255) * (255 - a)) / 255;
      int b = ((argb & 255) * a + (dst & 255) * (255 - a)) / 255;
      // The result keeps alpha 255, so the target stays opaque as this blend assumes.
      this.target.px[i] = 0xFF000000 | r << 16 | g << 8 | b;
   }

   private static int left(int x, int w, int anchor) {
      // HCENTER wins over RIGHT. Centring truncates: w = 5 at x = 10 starts at 8.
      return (anchor & 1) != 0 ? x - w / 2 : (anchor & 8) != 0 ? x - w : x;
   }

   private static int top(int y, int h, int anchor) {
      return (anchor & 2) != 0 ? y - h / 2 : (anchor & 32) != 0 ? y - h : y;
   }
}
