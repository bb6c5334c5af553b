/*
 * Wraps a native MIDP font so game code draws with this package's types. The constants copy the
 * native values, so they can be passed to getFont unchanged. Graphics.setFont unwraps the
 * package-private field to reach the native font.
 */
package com.dalderel.j2j.javax.microedition.lcdui;

/**
 * Thin wrapper of the native <code>Font</code>.
 */
public final class Font {

    public static final int FACE_SYSTEM = javax.microedition.lcdui.Font.FACE_SYSTEM;
    public static final int STYLE_PLAIN = javax.microedition.lcdui.Font.STYLE_PLAIN;
    public static final int SIZE_SMALL = javax.microedition.lcdui.Font.SIZE_SMALL;
    public static final int SIZE_MEDIUM = javax.microedition.lcdui.Font.SIZE_MEDIUM;

    /**
     * the native font drawn with
     */
    final javax.microedition.lcdui.Font font;

    /**
     * Private, so instances come only from getFont and getDefaultFont, and each call to those
     * makes a new wrapper around the native font.
     */
    private Font(final javax.microedition.lcdui.Font font) {
        this.font = font;
    }

    public static Font getFont(final int face, final int style, final int size) {
        return new Font(javax.microedition.lcdui.Font.getFont(face, style, size));
    }

    public static Font getDefaultFont() {
        return new Font(javax.microedition.lcdui.Font.getDefaultFont());
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(final String string) {
        return font.stringWidth(string);
    }

    public int charWidth(final char c) {
        return font.charWidth(c);
    }
}
