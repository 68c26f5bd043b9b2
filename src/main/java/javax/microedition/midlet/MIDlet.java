package javax.microedition.midlet;

import android.app.Activity;
import com.game.core.NativeGame;

public class MIDlet {
   // Build flags. false debugMode turns on god mode and free unlocks; demoMode locks the story
   // until bought; the shop, SMS screen and billing bridge exist only with isFullVersion.
   public static final boolean isFullVersion = true;
   public static final boolean demoMode = true;
   public static final boolean debugMode = true;

   /**
    * Returns one fixed string for "Term" and "2.0.0" for any other key. key must not be null.
    */
   public static String getAppProperty(String key) {
      return key.equals("Term")?"HTC":"2.0.0";
   }

   // ends the Activity on its UI thread
   public void notifyDestroyed() {
      // NativeGame.context must be an Activity; Display sets it to itself in onCreate. finish is
      // posted, so this returns before the Activity ends.
      Activity activity = (Activity)NativeGame.context;
      activity.runOnUiThread(activity::finish);
   }

   public void b() {
   }
}
