/*
 * Keeps numbered byte-array records in a file under the app's files directory. The constructor
 * loads that file, or creates one holding a zero count, into a HashMap. addRecord, setRecord and
 * getRecord then work only on that map, so nothing reaches disk until closeRecordStore writes
 * every entry to a ".new" file and swaps it in. The file holds a four-byte count followed by, for
 * each record, a four-byte id, a two-byte length and the data.
 */
package javax.microedition.rms;

import com.game.core.NativeGame;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;

public final class RecordStore {
   /**
    * Maps Integer ids to the byte arrays callers stored; a later put on the same id replaces the
    * array.
    */
   private HashMap records;
   /**
    * Loaded from the file header and bumped only by addRecord, so after a header of 3 the next
    * added record gets id 4.
    */
   private int recordCount;
   private String name;
   final String filesDir = "/data/data/cyraria.ares/files/";

   private RecordStore(String name) {
      this.records = new HashMap();
      this.name = name;
      this.load();
   }

   // 打开指定名称的记录存储
   public static RecordStore openRecordStore(String name) {
      // Each call builds a new instance and reads the file again, so two stores opened on one name
      // keep separate maps.
      return new RecordStore(name);
   }

   // 从文件加载记录，文件不存在时创建空文件
   private void load() {
      try {
         File file = new File(NativeGame.context.getFilesDir(), this.name);
         if(!file.exists()) {
            try {
               if(!file.getParentFile().exists()) {
                  file.getParentFile().mkdirs();
               }

               file.createNewFile();
            } catch (Exception ignored) {
               ;
            }

            file.createNewFile();
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
            // Writing a zero count lets the next load read an empty store instead of hitting end
            // of file.
            out.writeInt(0);
            out.close();
         } else {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
               this.recordCount = in.readInt();

               for(int i = 0; i < this.recordCount; ++i) {
                  int key = in.readInt();
                  // The length is read unsigned, so a record must stay within 65535 bytes.
                  int len = in.readShort() & 0xFFFF;
                  // A stored length of 0 loads as an empty array, not as null.
                  byte[] data = new byte[len];
                  in.readFully(data);
                  this.records.put(Integer.valueOf(key), data);
               }
            } finally {
               in.close();
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   // 返回记录数
   public final int getNumRecords() {
      return this.recordCount;
   }

   // 追加记录，编号为递增后的计数
   public final int addRecord(byte[] data) {
	  // Ids start at 1 on an empty store. setRecord never moves the count. Always returns 0.
	  ++this.recordCount;
      this.records.put(Integer.valueOf(this.recordCount), data);

      return 0;
   }

   // 设置指定编号的记录
   public final void setRecord(int index, byte[] data) {
      this.records.put(Integer.valueOf(index), data);
   }

   // 读取指定编号的记录
   public final byte[] getRecord(int index) {
      // Returns null for an id that was never stored.
      return (byte[]) this.records.get(Integer.valueOf(index));
   }

   // 将全部记录写回文件
   public final void closeRecordStore() {
      // All failures are ignored, so the caller gets no signal; the old file is only replaced
      // once the new one is written in full.
      try {
         File file = new File(NativeGame.context.getFilesDir(), this.name);
         File written = new File(NativeGame.context.getFilesDir(), this.name + ".new");
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         // The header is the map size, not recordCount.
         dos.writeInt(this.records.size());
         Iterator iter = this.records.keySet().iterator();

         while(iter.hasNext()) {
            // Each key goes through its string form and back to an int to get the id.
            int id = Integer.valueOf(iter.next().toString()).intValue();

            byte[] data = (byte[]) this.records.get(Integer.valueOf(id));
            dos.writeInt(id);
            dos.writeShort(data.length);
            dos.write(data, 0, data.length);
         }

         FileOutputStream fos = new FileOutputStream(written);
         try {
            fos.write(baos.toByteArray());
         } finally {
            fos.close();
         }
         // The target is deleted first so that the rename onto its name can take its place.
         if(file.exists()) {
            file.delete();
         }
         written.renameTo(file);
         dos.close();
         baos.close();
      } catch (Exception ignored) {
		 ;
      }

   }
}
