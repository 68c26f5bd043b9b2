/*
 * Runs under Robolectric with the app's assets put into Canvas.assets, as Display.onCreate does.
 * It checks that two sprites of animation 36 share one loaded set until the last one releases it,
 * and that drawWrappedText starts the next line at once after '&'.
 */
package com.game.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

   @Test
   public void aSetIsDroppedWhenItsLastSpriteReleasesIt() {
      // Set before Resources.init and the sprites below touch any resource.
      javax.microedition.lcdui.Canvas.assets = RuntimeEnvironment.getApplication().getAssets();
      Resources.init();
      Sprite first = new Sprite((short) 36);
      Sprite second = new Sprite((short) 36);
      assertSame(first.seq, second.seq);
      first.releaseResources();
      // After the first release the shared set is still served; after the last, getAnimation
      // returns a different object, so the old set was dropped.
      assertSame(second.seq, Resources.getInstance().getAnimation(36));
      second.releaseResources();
      assertNotSame(second.seq, Resources.getInstance().getAnimation(36));
   }

   /** Loading and title texts: a line that ends at '&' is followed at once by the next. */
   @Test
   @GraphicsMode(GraphicsMode.Mode.NATIVE)
   public void wrappedTextBreaksAtAnAmpersandWithoutABlankLine() {
      javax.microedition.lcdui.Canvas.assets = RuntimeEnvironment.getApplication().getAssets();
      // Images from createImage(int, int) start all white (0xFFFFFFFF), so any other pixel is ink.
      javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(Scene.screenWidth, 160);
      javax.microedition.lcdui.Graphics g = img.getGraphics();
      g.setColor(0);
      ResourceUtil.drawWrappedText(g, "AB&CD".toCharArray(), 200);
      int[] p = new int[img.getWidth() * img.getHeight()];
      img.getRGB(p, img.getWidth(), img.getWidth(), img.getHeight());
      // lines are 16 px apart from y 100: the second starts at 116
      assertTrue(IntStream.range(116 * img.getWidth(), 128 * img.getWidth()).anyMatch(i -> p[i] != 0xFFFFFFFF));
      // Rows 132 to 159 must stay white; a blank line before "CD" would have pushed it down to
      // start at 132.
      assertFalse(IntStream.range(132 * img.getWidth(), 160 * img.getWidth()).anyMatch(i -> p[i] != 0xFFFFFFFF));
   }
}
