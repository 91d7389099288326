package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * A canvas whose subclass paints it and loads the images it names.
 */
public abstract class ScreenBase extends Canvas {
    protected ScreenBase(int width, int height) {
    }

    public abstract Image loadImage(String name);
}
