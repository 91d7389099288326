package com.ea.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ScreenBase;

final class ResourceScreen extends ScreenBase {
    ResourceScreen(int width, int height) {
        super(width, height);
    }

    /**
     * Looks up "/name.png" in lowercase; returns null when reading fails.
     */
    public final Image loadImage(String name) {
        try {
            // Image.createImage throws NullPointerException, not IOException, when the resource is
            // missing.
            return Image.createImage(Resources.midlet.getClass().getResourceAsStream("/" + name.toLowerCase() + ".png"));
        } catch (IOException e) {
        }
        return null;
    }

    public final void paint(Graphics g) {
        g.setColor(0xFF000000);
        g.fillRect(0, 0, Resources.width, Resources.height);
    }
}
