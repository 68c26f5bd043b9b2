/*
 * Draws into mutable images and reads their pixels back through getRGB. createImage gives an
 * opaque white image, as the W checks on undrawn pixels show. pixels() returns the image row by
 * row, so a pixel's index is y times width plus x.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drawing into a mutable image and reading its pixels back. */
@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {
   /**
    * Opaque ARGB colours compared against getRGB's output.
    */
   private static final int W = 0xFFFFFFFF, R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, K = 0xFF000000;

   /**
    * Scan length equals width, so rows are packed with no gaps.
    */
   private static int[] pixels(Image img) {
      int[] out = new int[img.getWidth() * img.getHeight()];
      img.getRGB(out, img.getWidth(), img.getWidth(), img.getHeight());
      return out;
   }

   @Test
   public void anchorsPlaceTheImageBox() {
      Image img = Image.createImage(8, 8);
      Graphics g = img.getGraphics();
      Image red = Image.createRGBImage(new int[] {R, R, R, R}, 2, 2);
      g.drawImage(red, 4, 4, 3);    // HCENTER|VCENTER: covers 3..4
      // Anchor 40 is BOTTOM|RIGHT, so a 2x2 box at (8,8) covers 6..7, and row 5 stays white.
      g.drawImage(red, 8, 8, 40);   // BOTTOM|RIGHT: covers 6..7
      // Anchor 17 is TOP|HCENTER at x 1, which covers x 0..1, so p[2] stays white.
      g.drawImage(red, 1, 0, 17);   // TOP|HCENTER: covers x 0..1
      int[] p = pixels(img);
      assertEquals(R, p[3 * 8 + 3]);
      assertEquals(R, p[4 * 8 + 4]);
      assertEquals(W, p[5 * 8 + 5]);
      assertEquals(R, p[7 * 8 + 6]);
      assertEquals(W, p[5 * 8 + 6]);
      assertEquals(R, p[0]);
      assertEquals(W, p[2]);
   }

   @Test
   public void rot90RegionTurnsClockwise() {
      Image src = Image.createRGBImage(new int[] {K, R, G, K, B, K}, 3, 2);   // region at x 1..2: R G / B K
      Image img = Image.createImage(4, 2);
      // Transform 5 is TRANS_ROT90, and anchor 20 is TOP|LEFT at (1,0). R G / B K turned clockwise
      // gives B R / K G in columns 1..2, which matches the array.
      img.getGraphics().drawRegion(src, 1, 0, 2, 2, 5, 1, 0, 20);
      assertArrayEquals(new int[] {W, B, R, W, W, K, G, W}, pixels(img));
   }

   @Test
   public void clipIsReplacedAndReset() {
      Image img = Image.createImage(4, 4);
      Graphics g = img.getGraphics();
      g.translate(1, 1);
      // After translate(1,1), the clip (-1,-1) is pixel (0,0).
      g.setClip(-1, -1, 1, 1);   // pixel (0,0)
      g.setClip(1, 1, 1, 1);     // replaces it: pixel (2,2)
      g.setColor(0);
      // The fill covers the whole image, but only (2,2) is inside the clip.
      g.fillRect(-1, -1, 4, 4);
      int[] p = pixels(img);
      assertEquals(W, p[0]);
      assertEquals(K, p[2 * 4 + 2]);
      assertEquals(W, p[3 * 4 + 3]);
      g.resetClip();
      g.fillRect(-1, -1, 4, 4);
      assertEquals(K, pixels(img)[0]);
   }

   @Test
   public void argbPixelsBlendByAlpha() {
      Image img = Image.createImage(2, 1);
      // Alpha 0x80 over white: red stays 255, and green and blue become 255 times 127/255 = 127
      // (0x7F). Alpha 0 leaves the white unchanged.
      img.getGraphics().drawRGB(new int[] {0x80FF0000, 0x00FFFFFF}, 2, 0, 0, 2, 1);
      int[] p = pixels(img);
      assertEquals(0xFFFF7F7F, p[0]);
      assertEquals(W, p[1]);
   }

   @Test
   public void transparentPixelsReadAsZero() {
      // Pixels with alpha 0 read back as 0 whatever their colour bits; opaque pixels keep their
      // value.
      int[] p = pixels(Image.createRGBImage(new int[] {0x00FFFFFF, 0xFF123456, 0x00123456}, 3, 1));
      assertArrayEquals(new int[] {0, 0xFF123456, 0}, p);
   }
}
