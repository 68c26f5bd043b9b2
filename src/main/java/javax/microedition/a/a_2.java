package javax.microedition.a;

public class a_2 {
   /**
    * Returns one fixed string for "Term" and "2.0.0" for any other key. key must not be null.
    */
   public static String a(String key) {
      return key.equals("Term")?"HTC":"2.0.0";
   }

   public void a() {
   }

   public void b() {
   }
}
