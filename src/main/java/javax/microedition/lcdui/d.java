package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Graphics that draws into the pixels of an image (e). Pixels are blended in Java over the
 * opaque target, so every surface (screen buffer, mutable image) shows the same result on a
 * phone and under Robolectric; Android's Canvas only rasterises text.
 */
public class d {
   // Anchor bits: HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32; LEFT 4 and TOP 16 keep the point.
   // Per transform 0..7 {a, b, c, d, e, f}: region pixel (u,v) goes to (a*u + b*v + C, d*u + e*v + F)
   // in the transformed box, where C and F are 0, w-1 or h-1 for c and f = 0, 1 or 2.
   private static final int[][] T = {
      {1, 0, 0, 0, 1, 0}, {1, 0, 0, 0, -1, 2}, {-1, 0, 1, 0, 1, 0}, {-1, 0, 1, 0, -1, 2},
      {0, 1, 0, 1, 0, 0}, {0, -1, 2, 1, 0, 0}, {0, 1, 0, -1, 0, 1}, {0, -1, 2, -1, 0, 1}};
   private final e t;
   private int rgb;
   private c font;
   private int tx;
   private int ty;
   // clip in target coordinates: left, top, right and bottom (exclusive)
   private int cl;
   private int ct;
   private int cr;
   private int cb;

   d(e target) {
      this.t = target;
      this.reset();
   }

   // 每帧绘制前恢复初始状态：无平移、全屏裁剪、黑色、默认字体
   final void reset() {
      this.tx = 0;
      this.ty = 0;
      this.a();
      this.a(0);
      this.a(c.a());
   }

   // setColor
   public void a(int color) {
      this.rgb = color & 0xFFFFFF;
   }

   // setFont
   public void a(c f) {
      this.font = f;
   }

   // getColor, without alpha bits
   public int b() {
      return this.rgb;
   }

   // fillRect
   public void b(int x, int y, int w, int h) {
      int l = Math.max(x + this.tx, this.cl);
      int r = Math.min(x + this.tx + w, this.cr);
      int bottom = Math.min(y + this.ty + h, this.cb);
      for (int j = Math.max(y + this.ty, this.ct); j < bottom; j++) {
         for (int i = l; i < r; i++) {
            this.t.px[j * this.t.w + i] = 0xFF000000 | this.rgb;
         }
      }
   }

   // fillRoundRect, arcs given as diameters: each row is inset where it crosses a corner ellipse
   public void b(int x, int y, int w, int h, int arcW, int arcH) {
      float rx = Math.min(arcW, w) / 2f;
      float ry = Math.min(arcH, h) / 2f;
      for (int j = 0; j < h; j++) {
         float v = j < ry ? ry - j - 0.5f : j >= h - ry ? j - (h - ry) + 0.5f : 0;
         int in = v > 0 ? (int) (rx - rx * Math.sqrt(Math.max(0, 1 - v * v / (ry * ry)))) : 0;
         this.b(x + in, y + j, w - 2 * in, 1);
      }
   }

   // drawRect: a one-pixel outline over (w+1)x(h+1) pixels
   public void c(int x, int y, int w, int h) {
      this.b(x, y, w + 1, 1);
      this.b(x, y + h, w + 1, 1);
      this.b(x, y, 1, h + 1);
      this.b(x + w, y, 1, h + 1);
   }

   // setClip: replaces the clip, given in translated coordinates
   public void e(int x, int y, int w, int h) {
      this.cl = Math.max(x + this.tx, 0);
      this.ct = Math.max(y + this.ty, 0);
      this.cr = Math.min(x + this.tx + w, this.t.w);
      this.cb = Math.min(y + this.ty + h, this.t.h);
   }

   // 裁剪恢复为整个绘制表面
   public void a() {
      this.cl = 0;
      this.ct = 0;
      this.cr = this.t.w;
      this.cb = this.t.h;
   }

   // translate, cumulative
   public void a(int dx, int dy) {
      this.tx += dx;
      this.ty += dy;
   }

   // getTranslateX
   public int c() {
      return this.tx;
   }

   // getTranslateY
   public int d() {
      return this.ty;
   }

   // drawImage
   public void a(e img, int x, int y, int anchor) {
      this.a(img, 0, 0, img.w, img.h, 0, x, y, anchor);
   }

   // drawRegion: the anchor places the transformed box (w and h swap for transforms 4..7)
   public void a(e img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
      int[] m = T[transform];
      int X = left(x + this.tx, transform < 4 ? w : h, anchor);
      int Y = top(y + this.ty, transform < 4 ? h : w, anchor);
      X += m[2] == 1 ? w - 1 : m[2] == 2 ? h - 1 : 0;
      Y += m[5] == 1 ? w - 1 : m[5] == 2 ? h - 1 : 0;
      for (int v = 0; v < h; v++) {
         for (int u = 0; u < w; u++) {
            this.put(X + m[0] * u + m[1] * v, Y + m[3] * u + m[4] * v, img.px[(sy + v) * img.w + sx + u]);
         }
      }
   }

   // drawRGB from offset 0, alpha honoured
   public void a(int[] argb, int scan, int x, int y, int w, int h) {
      for (int v = 0; v < h; v++) {
         for (int u = 0; u < w; u++) {
            this.put(x + this.tx + u, y + this.ty + v, argb[v * scan + u]);
         }
      }
   }

   // drawString in the current font and colour: Android rasterises it, its coverage is blended here
   public void a(String s, int x, int y, int anchor) {
      int w = (int) Math.ceil(this.font.p.measureText(s));
      int h = this.font.b();
      if (w <= 0) {
         return;
      }
      Bitmap glyphs = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      new Canvas(glyphs).drawText(s, 0, -this.font.ascent, this.font.p);
      int[] cover = new int[w * h];
      glyphs.getPixels(cover, 0, w, 0, 0, w, h);
      glyphs.recycle();
      for (int i = 0; i < cover.length; i++) {
         cover[i] = cover[i] & 0xFF000000 | this.rgb;
      }
      this.a(cover, w, left(x, w, anchor), top(y, h, anchor), w, h);
   }

   // drawChar, top-left at (x, y)
   public void a(char ch, int x, int y) {
      this.a(String.valueOf(ch), x, y, 0);
   }

   // one source pixel over the opaque target, inside the clip
   private void put(int x, int y, int argb) {
      int a = argb >>> 24;
      if (a == 0 || x < this.cl || y < this.ct || x >= this.cr || y >= this.cb) {
         return;
      }
      int i = y * this.t.w + x;
      if (a == 255) {
         this.t.px[i] = argb;
         return;
      }
      int dst = this.t.px[i];
      int r = ((argb >> 16 & 255) * a + (dst >> 16 & 255) * (255 - a)) / 255;
      int g = ((argb >> 8 & 255) * a + (dst >> 8 & 255) * (255 - a)) / 255;
      int b = ((argb & 255) * a + (dst & 255) * (255 - a)) / 255;
      this.t.px[i] = 0xFF000000 | r << 16 | g << 8 | b;
   }

   private static int left(int x, int w, int anchor) {
      return (anchor & 1) != 0 ? x - w / 2 : (anchor & 8) != 0 ? x - w : x;
   }

   private static int top(int y, int h, int anchor) {
      return (anchor & 2) != 0 ? y - h / 2 : (anchor & 32) != 0 ? y - h : y;
   }
}
