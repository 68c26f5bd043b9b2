package javax.microedition.b;

public final class d extends c {
   /**
    * Subtype of c carrying no message or state.
    */
   public d() {
   }
}
