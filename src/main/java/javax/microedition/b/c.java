package javax.microedition.b;

/**
 * Checked exception with no message, extended by a_2, d, e and f.
 */
public class c extends Exception {
   public c() {
   }
}
