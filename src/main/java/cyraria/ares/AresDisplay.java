/*
 * Adds no members; it is Display under this package's name.
 */
package cyraria.ares;

import javax.microedition.lcdui.Display;

public class AresDisplay extends Display {
}
