package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image as w x h ARGB pixels (not premultiplied; a fully transparent pixel is 0). PNG data is
 * decoded by Android. Only images from createImage(int, int) are meant to be drawn on.
 */
public class Image {
   final int w;
   final int h;
   final int[] px;

   private Image(int w, int h) {
      this.w = w;
      this.h = h;
      // Row-major: pixel (x, y) is px[y * w + x].
      this.px = new int[w * h];
   }

   // createImage(byte[], 0, len): PNG data; undecodable data throws IllegalArgumentException
   public static Image createImage(byte[] data, int len) {
      // Undecodable data makes decodeByteArray return null.
      Bitmap b = BitmapFactory.decodeByteArray(data, 0, len, options());
      if (b == null) {
         throw new IllegalArgumentException();
      }
      return of(b);
   }

   public static Image createImage(InputStream in) throws IOException {
      Bitmap b = BitmapFactory.decodeStream(in, null, options());
      if (b == null) {
         throw new IOException();
      }
      return of(b);
   }

   // createRGBImage(argb, w, h, true)
   public static Image createRGBImage(int[] argb, int w, int h) {
      Image img = new Image(w, h);
      for (int i = 0; i < img.px.length; i++) {
         // argb must hold at least w * h entries. Any pixel with alpha 0 is stored as 0 to keep
         // the class rule.
         img.px[i] = argb[i] >>> 24 == 0 ? 0 : argb[i];
      }
      return img;
   }

   // 可绘制的图像，初始为白色
   public static Image createImage(int w, int h) {
      Image img = new Image(w, h);
      java.util.Arrays.fill(img.px, 0xFFFFFFFF);
      return img;
   }

   public Graphics getGraphics() {
      return new Graphics(this);
   }

   public int getWidth() {
      return this.w;
   }

   public int getHeight() {
      return this.h;
   }

   // colour of pixel (0,0)
   public int getTopLeftPixel() {
      // Throws ArrayIndexOutOfBoundsException on an image with no pixels.
      return this.px[0];
   }

   // getRGB(out, 0, scan, 0, 0, w, h)
   public void getRGB(int[] out, int scan, int w, int h) {
      for (int v = 0; v < h; v++) {
         // out needs (h - 1) * scan + w entries. w and h must not exceed this image's size.
         System.arraycopy(this.px, v * this.w, out, v * scan, w);
      }
   }

   private static Image of(Bitmap b) {
      Image img = new Image(b.getWidth(), b.getHeight());
      // getPixels returns unpremultiplied ARGB, which matches the class rule. The Bitmap is
      // recycled once its pixels are copied.
      b.getPixels(img.px, 0, img.w, 0, 0, img.w, img.h);
      b.recycle();
      return img;
   }

   private static BitmapFactory.Options options() {
      BitmapFactory.Options o = new BitmapFactory.Options();
      // Without this, Android scales the image to screen density and the pixel size no longer
      // matches the PNG.
      o.inScaled = false;
      return o;
   }
}
