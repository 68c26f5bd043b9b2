package javax.microedition.rms;

/**
 * A RecordStoreException subtype. Catching the base type covers it.
 */
public final class RecordStoreNotFoundException extends RecordStoreException {
   /**
    * Subtype of RecordStoreException carrying no message or state.
    */
   public RecordStoreNotFoundException() {
   }
}
