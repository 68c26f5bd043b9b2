/*
 * Checks under Robolectric that a record store written, closed and reopened by name gives back its
 * records.
 */
package javax.microedition.rms;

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
      // The static context is set before any store is opened.
      NativeGame.context = RuntimeEnvironment.getApplication();
      RecordStore rs = RecordStore.openRecordStore("smsCount");
      rs.addRecord(new byte[2]);
      // Record 1 is overwritten, so reopening must show one record holding three bytes, not the
      // two added first.
      rs.setRecord(1, new byte[] {4, 5, 6});
      rs.closeRecordStore();
      RecordStore again = RecordStore.openRecordStore("smsCount");
      assertEquals(1, again.getNumRecords());
      assertArrayEquals(new byte[] {4, 5, 6}, again.getRecord(1));
   }
}
