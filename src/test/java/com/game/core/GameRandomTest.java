/*
 * Samples Game.randomInt 2000 times over -2..2 to check that both bounds are inclusive and
 * reached, then checks an equal and a reversed range.
 */
package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameRandomTest {

   @Test
   public void randomIntReachesBothEndsAndNeverLeavesThem() {
      boolean low = false;
      boolean high = false;
      for (int i = 0; i < 2000; i++) {
         int r = Game.randomInt(-2, 2);
         assertTrue("out of bounds: " + r, r >= -2 && r <= 2);
         low |= r == -2;
         high |= r == 2;
      }
      // Fails if either bound never came up.
      assertTrue(low && high);
      // an empty or reversed range gives min
      assertEquals(5, Game.randomInt(5, 5));
      assertEquals(5, Game.randomInt(5, 1));
   }
}
