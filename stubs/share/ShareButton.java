package share;

import com.game.core.BitmapFont;
import com.game.core.Scene;
import com.game.core.GameCanvas;

/**
 * Stand-in for the vendor SDK's share button on the title menu (the SDK is outside code that is
 * not available). It shows a plain button in the top right corner and takes a tap on it; nothing
 * is shared.
 */
public final class ShareButton {
    private static final int WIDTH = 44;
    private static final int HEIGHT = 20;
    private final char[] label;
    private boolean shown;
    /** Frames the pressed colour stays after a tap. */
    private int pressedFrames;

    public ShareButton(Object gameData, GameCanvas canvas) {
        label = "分享".toCharArray();
    }

    private int left() {
        return Scene.screenWidth - WIDTH - 4;
    }

    public void paint(javax.microedition.lcdui.Graphics g) {
        int x = left();
        g.setColor(0xFFFFFF);
        g.fillRect(x, 4, WIDTH, HEIGHT);
        g.setColor(pressedFrames > 0 ? 0x1E3F66 : 0x3A6EA5);
        g.fillRect(x + 1, 5, WIDTH - 2, HEIGHT - 2);
        g.setColor(0xFFFFFF);
        BitmapFont.getInstance().drawCharsAligned(g, label, x + (WIDTH >> 1), 8, 0x11);
        if (pressedFrames > 0) {
            pressedFrames--;
        }
        shown = true;
    }

    /** The button has been shown, so it may take taps. */
    public boolean isDone() {
        return shown;
    }

    /** A tap on the button is taken (and shown pressed); any other tap is left to the menu. */
    public boolean accepts(int x, int y) {
        if (x >= left() && x < left() + WIDTH && y >= 4 && y < 4 + HEIGHT) {
            pressedFrames = 3;
            return true;
        }
        return false;
    }
}
