package com.dalderel.j2j.javax.microedition.media.mmapi;

import com.dalderel.j2j.Core;
import com.dalderel.j2j.javax.microedition.media.Player;

import java.io.InputStream;

/**
 * Plays one sound at a time on the host's native <code>javax.microedition.media</code>. A sound
 * the host refuses (a null player or an exception) stays silent and the game goes on.
 */
public final class Manager {

    private static Player current = null;

    /**
     * the sound a hide interrupted, to be played again on the next show
     */
    private static Player interrupted = null;

    private Manager() {
    }

    public static final Player createPlayer(final String resourceName, final String type) {
        return new Player(resourceName, type);
    }

    public static final void setRestore(final Player player, final boolean restore) {
        if (player != null) {
            player.restore = restore;
        }
    }

    /**
     * stops what plays and starts this player's sound, repeating it while loop is true
     */
    public static final synchronized void play(final Player player, final boolean loop) {
        stop();

        if (player == null) {
            return;
        }

        current = player;
        player.loop = loop;

        InputStream in = Core.getResourceAsStream(player.resourceName);

        if (in == null) {
            return;
        }

        try {
            javax.microedition.media.Player nativePlayer = javax.microedition.media.Manager.createPlayer(in, player.type);

            if (nativePlayer == null) {
                return;
            }

            player.nativePlayer = nativePlayer;
            nativePlayer.setLoopCount(loop ? -1 : 1);
            nativePlayer.start();
        } catch (Throwable e) {
            close(player);
        }
    }

    public static final synchronized void stop() {
        interrupted = null;

        if (current != null) {
            close(current);
            current = null;
        }
    }

    /**
     * 1 while a player plays, else 0
     */
    public static final synchronized int getState() {
        if (current == null || current.nativePlayer == null) {
            return 0;
        }

        try {
            if (current.nativePlayer.getState() == javax.microedition.media.Player.STARTED) {
                return 1;
            }
        } catch (Throwable e) {
        }

        return 0;
    }

    /**
     * called by Core when the game is hidden: a playing sound stops, and is kept for the next
     * show when its restore flag is set
     */
    public static final synchronized void j2j_onHideNotify() {
        Player player = (getState() == 1 && current.restore) ? current : null;

        stop();
        interrupted = player;
    }

    /**
     * called by Core when the game is shown again
     */
    public static final synchronized void j2j_onShowNotify() {
        Player player = interrupted;

        interrupted = null;

        if (player != null) {
            play(player, player.loop);
        }
    }

    private static final void close(final Player player) {
        javax.microedition.media.Player nativePlayer = player.nativePlayer;

        player.nativePlayer = null;

        if (nativePlayer == null) {
            return;
        }

        try {
            nativePlayer.stop();
        } catch (Throwable e) {
        }

        try {
            nativePlayer.close();
        } catch (Throwable e) {
        }
    }
}
