package javax.microedition.rms;

/**
 * Subtype of RecordStoreException with no state of its own.
 */
public final class InvalidRecordIDException extends RecordStoreException {
   /**
    * No message. Callers can tell the cases apart only by type.
    */
   public InvalidRecordIDException() {
   }
}
