package com.dalderel.j2j.javax.microedition.midlet;

/**
 * Base of the game's midlet. The native <code>MIDlet</code> does the work; the game reaches the
 * display through {@link com.dalderel.j2j.Core#getDisplay(javax.microedition.midlet.MIDlet)}.
 */
public abstract class MIDlet extends javax.microedition.midlet.MIDlet {
}
