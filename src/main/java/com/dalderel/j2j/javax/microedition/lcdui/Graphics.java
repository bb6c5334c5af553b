/*
 * Forwards every drawing call to one native MIDP Graphics, which is fixed at construction, with
 * the arguments unchanged. The proxy's buffer graphics can then be handed to game code as this
 * package's type. Only setFont converts anything: it passes the native font held inside the j2j
 * Font. Images go in as native Image objects with no wrapper.
 */
package com.dalderel.j2j.javax.microedition.lcdui;

import javax.microedition.lcdui.Image;

/**
 * Thin wrapper of a native <code>Graphics</code>; every call goes to the wrapped object.
 */
public final class Graphics {

    /**
     * These copy the native anchor bits, so game code can combine them, as in TOP | LEFT, and pass
     * the result as the anchor argument of drawImage, drawRegion, drawChar or drawString.
     */
    public static final int TOP = javax.microedition.lcdui.Graphics.TOP;
    public static final int LEFT = javax.microedition.lcdui.Graphics.LEFT;

    /**
     * The only state; it is never replaced, so clip, colour and font set through this wrapper stay
     * on the same native object between calls.
     */
    private final javax.microedition.lcdui.Graphics g;

    public Graphics(final javax.microedition.lcdui.Graphics g) {
        this.g = g;
    }

    public void setClip(final int x, final int y, final int width, final int height) {
        g.setClip(x, y, width, height);
    }

    public void setColor(final int rgb) {
        g.setColor(rgb);
    }

    /**
     * Reads the package-private native font out of the j2j Font, which is why Font and Graphics
     * share a package.
     */
    public void setFont(final Font font) {
        g.setFont(font.font);
    }

    public void fillRect(final int x, final int y, final int width, final int height) {
        g.fillRect(x, y, width, height);
    }

    public void drawRect(final int x, final int y, final int width, final int height) {
        g.drawRect(x, y, width, height);
    }

    public void drawLine(final int x1, final int y1, final int x2, final int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void drawImage(final Image image, final int x, final int y, final int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Source rectangle, transform, destination and anchor all go through unchanged, so the
     * transform values are the native Sprite-style constants.
     */
    public void drawRegion(final Image image, final int xSrc, final int ySrc, final int width, final int height,
            final int transform, final int xDest, final int yDest, final int anchor) {
        g.drawRegion(image, xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
    }

    public void drawChar(final char c, final int x, final int y, final int anchor) {
        g.drawChar(c, x, y, anchor);
    }

    public void drawString(final String string, final int x, final int y, final int anchor) {
        g.drawString(string, x, y, anchor);
    }
}
