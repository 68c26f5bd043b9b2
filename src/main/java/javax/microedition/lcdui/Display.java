package javax.microedition.lcdui;

import android.app.Activity;
import android.os.Bundle;
import com.game.core.Game;
import com.game.core.GameCanvas;
import com.game.core.NativeGame;

/**
 * The launcher Activity's base: sets up what the game reads, starts the canvas and the game,
 * and shows the pause screen when the Activity goes to the background.
 */
public class Display extends Activity {

   /**
    * NativeGame.context is set first because RecordStore and MIDlet.notifyDestroyed read it. The
    * other statics are set before the canvas is built.
    */
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      NativeGame.context = this;
      Canvas.assets = this.getAssets();
      Game.activity = this;
      Game.appDescriptor = new javax.microedition.midlet.MIDlet();
      // 构造时设置窗口标志并启动游戏循环线程，所以须在 setContentView 之前
      Game.canvas = new GameCanvas(this);
      GameCanvas.initGame();
      this.setContentView(Game.canvas);
      // Focus puts key events on the canvas view.
      Game.canvas.requestFocus();
   }

   protected void onPause() {
      super.onPause();
      Game.canvas.resume();
   }
}
