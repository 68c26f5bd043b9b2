package javax.microedition.rms;

/**
 * Checked exception with no message, extended by the four record store exceptions.
 */
public class RecordStoreException extends Exception {
   /**
    * Catching this type covers every record store exception.
    */
   public RecordStoreException() {
   }
}
