package cyraria.ares;

import com.game.core.GameCanvas;
import java.lang.reflect.Field;

/** The job tests' look at the state the game keeps to its package (owner is a Class for a static field). */
final class Fields {

   private Fields() {
   }

   /** A field declared on the owner's class or a superclass. */
   static Object get(Object owner, String name) {
      try {
         // A Class owner means a static field of that class, read with a null instance. A null
         // owner throws.
         return field(owner, name).get(owner instanceof Class ? null : owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static void set(Object owner, String name, Object value) {
      try {
         field(owner, name).set(owner instanceof Class ? null : owner, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** The scene on top of the game's stack, or null. */
   static Object top() {
      int n = (int) get(GameCanvas.class, "sceneCount");
      // Entries at sceneCount and above are not read. The top is the last filled entry.
      return n == 0 ? null : ((Object[]) get(GameCanvas.class, "sceneStack"))[n - 1];
   }

   private static Field field(Object owner, String name) throws NoSuchFieldException {
      // The search walks up the superclasses, and the exception from the topmost class ends it.
      for (Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass(); ; type = type.getSuperclass()) {
         try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            if (type.getSuperclass() == null) {
               throw e;
            }
         }
      }
   }
}
