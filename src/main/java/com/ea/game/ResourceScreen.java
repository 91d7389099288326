package com.ea.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ScreenBase;

final class ResourceScreen extends ScreenBase {
    ResourceScreen(int width, int height) {
        super(width, height);
    }

    /**
     * Looks up "/name.png" in lowercase; returns null when it is missing or reading fails.
     */
    public final Image loadImage(String name) {
        InputStream in = null;
        try {
            in = Resources.midlet.getClass().getResourceAsStream("/" + name.toLowerCase() + ".png");
            // A missing resource gives a null stream, which Image.createImage would not take.
            if (in != null) {
                return Image.createImage(in);
            }
        } catch (IOException e) {
        } finally {
            NumberCodec.closeQuietly(in);
        }
        return null;
    }

    public final void paint(Graphics g) {
        g.setColor(0xFF000000);
        g.fillRect(0, 0, Resources.width, Resources.height);
    }
}
