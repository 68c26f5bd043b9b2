package javax.microedition.b;

public final class e extends c {
   /**
    * Subtype of c carrying no message or state.
    */
   public e() {
   }
}
