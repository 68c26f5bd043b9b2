package cyraria.ares;

import javax.inject.Named;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.pluginapi.Sdk;

/**
 * Robolectric plugin (META-INF/services): Robolectric never loads javax.* classes in its
 * sandbox, so javax.microedition would see Android classes without their shadows, and a
 * GameCanvas or AresDisplay would not be a View or Activity of the sandbox. This sandbox class
 * loader loads javax.microedition.* like the app's own classes, for every Robolectric test.
 */
public class MidpLoader extends AndroidSandbox.SdkSandboxClassLoader {

   public MidpLoader(InstrumentationConfiguration config, @Named("runtimeSdk") Sdk runtimeSdk, ClassInstrumentor instrumentor) {
      // Builds the sandbox from a copy of Robolectric's configuration that differs only in
      // shouldAcquire.
      super(new Acquiring(new InstrumentationConfiguration.Builder(config)), runtimeSdk, instrumentor);
   }

   static class Acquiring extends InstrumentationConfiguration {
      Acquiring(InstrumentationConfiguration.Builder b) {
         // Every list is passed over unchanged from the builder.
         super(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses,
               b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
               b.classesToNotInstrumentRegex);
      }

      public boolean shouldAcquire(String name) {
         // javax.microedition.* is added to the acquired set. Every other name is decided by
         // Robolectric as before.
         return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
      }
   }
}
