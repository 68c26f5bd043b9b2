package com.game.core;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

   @Test
   public void aSetIsDroppedWhenItsLastSpriteReleasesIt() {
      javax.microedition.lcdui.a_2.w = RuntimeEnvironment.getApplication().getAssets();
      Resources.init();
      Sprite first = new Sprite((short) 36);
      Sprite second = new Sprite((short) 36);
      assertSame(first.seq, second.seq);
      first.releaseResources();
      assertSame(second.seq, Resources.getInstance().getAnimation(36));
      second.releaseResources();
      assertNotSame(second.seq, Resources.getInstance().getAnimation(36));
   }
}
