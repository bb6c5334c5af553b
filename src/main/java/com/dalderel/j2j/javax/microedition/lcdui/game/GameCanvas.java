package com.dalderel.j2j.javax.microedition.lcdui.game;

import com.dalderel.j2j.javax.microedition.lcdui.Displayable;
import com.dalderel.j2j.javax.microedition.lcdui.Graphics;

/**
 * A game canvas on the shared proxy canvas. <code>getGraphics()</code> draws straight into the
 * proxy's off-screen buffer, so {@link #flushGraphics()} only puts that buffer on screen.
 */
public abstract class GameCanvas extends Displayable {

    /**
     * @param suppressKeyEvents kept for the MIDP signature; key events always reach the canvas
     */
    protected GameCanvas(final boolean suppressKeyEvents) {
        super();
    }

    /**
     * the buffer is the proxy's own, so there is nothing to copy
     */
    public void paint(final Graphics g) {
    }

    public void flushGraphics() {
        j2j_proxy.flushGraphics();
    }
}
