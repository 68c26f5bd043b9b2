package javax.microedition.b;

/**
 * Subtype of c with no state of its own.
 */
public final class a_2 extends c {
   public a_2() {
   }
}
