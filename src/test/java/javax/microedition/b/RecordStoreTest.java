package javax.microedition.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.game.core.NativeGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

   @Test
   public void closedRecordsAreReadBackOnOpen() {
      NativeGame.context = RuntimeEnvironment.getApplication();
      b_2 rs = b_2.a("smsCount");
      rs.a(new byte[2]);
      rs.a(1, new byte[] {4, 5, 6});
      rs.b();
      b_2 again = b_2.a("smsCount");
      assertEquals(1, again.a());
      assertArrayEquals(new byte[] {4, 5, 6}, again.a(1));
   }
}
