package javax.microedition.b;

public final class f extends c {
   /**
    * Subtype of c carrying no message or state.
    */
   public f() {
   }
}
