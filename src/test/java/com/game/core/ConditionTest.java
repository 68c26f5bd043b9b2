/*
 * Feeds Condition hand-built script bytes to check each comparison of a variable with the constant
 * 3, then how a bare variable reads. It also checks ByteReader's string reading with a malformed
 * byte and a length over 32767.
 */
package com.game.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

public class ConditionTest {

   /** IF var("c") op 3, read from the script bytes of format-condition.md (op 0: var alone). */
   private static int evaluate(int op) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Layout: the operator byte, a byte 1, the name in writeUTF's two-byte-length form, then for
      // a comparison a byte 0 and the constant as four big-endian bytes.
      out.writeByte(op);
      out.writeByte(1);
      out.writeUTF("c");
      if (op != 0) {
         out.writeByte(0);
         out.writeInt(3);
      }
      Condition condition = new Condition();
      condition.readFrom(new ByteReader(bytes.toByteArray()));
      return condition.evaluate();
   }

   @Test
   public void eachOperatorComparesAVariableWithAConstant() throws IOException {
      // per op: the result for c = 2, 3, 4 (ops 1..6 are ==, !=, <, <=, >, >=)
      int[][] expected = {{0, 0, 0}, {0, 1, 0}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}, {0, 0, 1}, {0, 1, 1}};
      // Row 0 of expected is never read; for example op 3 (<) gives 1, 0, 0 for c = 2, 3, 4.
      for (int op = 1; op <= 6; op++) {
         for (int c = 2; c <= 4; c++) {
            Game.setVar("c", c);
            assertEquals("op " + op + ", c = " + c, expected[op][c - 2], evaluate(op));
         }
      }
      // Op 0 writes no constant, so the variable alone decides: 0 gives 0 and -1 gives 1.
      Game.setVar("c", 0);
      assertEquals(0, evaluate(0));
      Game.setVar("c", -1);
      assertEquals(1, evaluate(0));
   }

   /** Script strings: a stray continuation byte is skipped, and a length over 32767 is unsigned. */
   @Test(timeout = 10000)
   public void aStringReadsPastAStrayByteAndPastALongLength() {
      // Length 3 covers 'a', 0x80 and 'b'; dropping the lone 0x80 leaves "ab" and the reader ends
      // on the 7.
      ByteReader reader = new ByteReader(new byte[] {0, 3, 'a', (byte) 0x80, 'b', 7});
      assertEquals("ab", reader.readString());
      assertEquals(7, reader.readByte());
      byte[] longer = new byte[2 + 40000 + 1];
      // 40000 is 0x9C40; with the high bit set, a signed 16-bit read would give -25536.
      longer[0] = (byte) (40000 >> 8);
      longer[1] = (byte) 40000;
      Arrays.fill(longer, 2, 2 + 40000, (byte) 'x');
      longer[2 + 40000] = 9;
      reader = new ByteReader(longer);
      assertEquals(40000, reader.readString().length());
      assertEquals(9, reader.readByte());
   }
}
