package com.dalderel.j2j.javax.microedition.media;

/**
 * A sound of the game: a class-path resource and its content type. The native player that
 * plays it is made by {@link com.dalderel.j2j.javax.microedition.media.mmapi.Manager} when the
 * sound starts and closed when it stops.
 */
public final class Player {

    public final String resourceName;
    public final String type;

    /**
     * true when a hide that interrupts this sound should play it again on the next show
     */
    public boolean restore = true;

    /**
     * the native player while this sound plays, else null
     */
    public javax.microedition.media.Player nativePlayer = null;

    public boolean loop = false;

    public Player(final String resourceName, final String type) {
        this.resourceName = resourceName;
        this.type = type;
    }
}
