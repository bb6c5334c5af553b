package com.dalderel.j2j;

import com.dalderel.j2j.javax.microedition.lcdui.Displayable;
import com.dalderel.j2j.javax.microedition.media.mmapi.Manager;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Static core of the porting layer. It keeps the native <code>Display</code>, the current
 * j2j <code>Displayable</code> and the paused state, and reads class-path resources.
 *
 * <p>The paused state is true until the proxy canvas is first shown, and again between its hide
 * and show notifications. While paused no Displayable counts as shown.</p>
 */
public final class Core {

    private static Display display = null;

    private static volatile Displayable current = null;

    private static volatile boolean paused = true;

    private static int[] crcTable = null;

    private Core() {
    }

    /**
     * keeps the native display of the midlet and returns it
     */
    public static final Display getDisplay(final MIDlet midlet) {
        if (display == null) {
            display = Display.getDisplay(midlet);
        }

        return display;
    }

    /**
     * makes the displayable current; the proxy canvas becomes the native current screen
     */
    public static final void setCurrent(final Displayable displayable) {
        Displayable old = current;

        if (old == displayable) {
            return;
        }

        // While the proxy is on screen the switch happens here; otherwise the proxy's show
        // notification attaches the new displayable.
        if (old != null && !paused) {
            old.j2j_onHideNotify(false);
        }

        current = displayable;

        if (displayable == null) {
            return;
        }

        display.setCurrent(displayable.getNativeDisplayable());

        if (!paused) {
            displayable.j2j_onShowNotify(false);
        }
    }

    public static final Displayable getCurrent() {
        return current;
    }

    public static final boolean isPaused() {
        return paused;
    }

    public static final void callSerially(final Runnable runnable) {
        display.callSerially(runnable);
    }

    /**
     * grows r ({x, y, width, height}) so that it also encloses the given rectangle
     */
    public static final void unionRect(final int[] r, final int x, final int y, final int width, final int height) {
        int right = Math.max(r[Displayable._X] + r[Displayable._WIDTH], x + width);
        int bottom = Math.max(r[Displayable._Y] + r[Displayable._HEIGHT], y + height);

        r[Displayable._X] = Math.min(r[Displayable._X], x);
        r[Displayable._Y] = Math.min(r[Displayable._Y], y);
        r[Displayable._WIDTH] = right - r[Displayable._X];
        r[Displayable._HEIGHT] = bottom - r[Displayable._Y];
    }

    /**
     * invoked from the proxy canvas when the system shows it
     */
    public static final void j2j_onShowNotify(final javax.microedition.lcdui.Displayable proxy) {
        paused = false;

        Displayable displayable = current;

        if (displayable != null) {
            displayable.j2j_onShowNotify(false);
        }

        Manager.j2j_onShowNotify();
    }

    /**
     * invoked from the proxy canvas when the system hides it (a system pause)
     */
    public static final void j2j_onHideNotify(final javax.microedition.lcdui.Displayable proxy) {
        Displayable displayable = current;

        if (displayable != null) {
            displayable.j2j_onHideNotify(false);
        }

        paused = true;

        Manager.j2j_onHideNotify();
    }

    /**
     * returns what the native display answers; false when there is no display yet
     */
    public static final boolean vibrate(final int duration) {
        if (display == null) {
            return false;
        }

        return display.vibrate(duration);
    }

    /**
     * opens a class-path resource; the name is taken from the root
     */
    public static final InputStream getResourceAsStream(final String name) {
        return Core.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }

    /**
     * counts the bytes of a resource; 0 when it is missing
     */
    public static final int getResourceSize(final String name) {
        InputStream in = getResourceAsStream(name);
        int size = 0;

        if (in == null) {
            return 0;
        }

        try {
            byte[] chunk = new byte[1024];
            int count;

            while ((count = in.read(chunk)) > 0) {
                size += count;
            }
        } catch (IOException e) {
        } finally {
            close(in);
        }

        return size;
    }

    /**
     * skips <code>skip</code> bytes of the resource and fills buf with what follows. A shorter
     * resource leaves the rest of buf as it was.
     */
    public static final byte[] getResourceAsByteArray(final String name, final int skip, final byte[] buf) {
        InputStream in = getResourceAsStream(name);

        if (in == null) {
            return buf;
        }

        try {
            long left = skip;

            while (left > 0) {
                long skipped = in.skip(left);

                if (skipped <= 0) {
                    // skip may stop early; a read tells whether the stream has ended
                    if (in.read() < 0) {
                        return buf;
                    }
                    skipped = 1;
                }
                left -= skipped;
            }

            int offset = 0;
            int count;

            while (offset < buf.length && (count = in.read(buf, offset, buf.length - offset)) > 0) {
                offset += count;
            }
        } catch (IOException e) {
        } finally {
            close(in);
        }

        return buf;
    }

    /**
     * reads a UTF-8 text resource, one entry a line. Returns null when the resource is missing.
     * The flag is part of the callers' signature and changes nothing here.
     */
    public static final String[] readUTF8Array(final String name, final boolean flag) {
        InputStream in = getResourceAsStream(name);

        if (in == null) {
            return null;
        }
        close(in);

        String text;

        try {
            text = new String(getResourceAsByteArray(name, 0, new byte[getResourceSize(name)]), "UTF-8");
        } catch (IOException e) {
            return null;
        }

        // a byte order mark is not part of the first entry
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }

        // count the lines; a last line without a line break still counts
        int count = 0;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }

        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
            count++;
        }

        String[] lines = new String[count];
        int start = 0;

        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);

            if (end < 0) {
                end = text.length();
            }

            String line = text.substring(start, end);

            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }

            lines[i] = line;
            start = end + 1;
        }

        return lines;
    }

    /**
     * CRC-32 as PNG chunks use it (polynomial 0xEDB88320, inverted before and after)
     */
    public static final int crc32(final byte[] data, final int offset, final int length) {
        if (crcTable == null) {
            int[] table = new int[256];

            for (int n = 0; n < 256; n++) {
                int c = n;

                for (int k = 0; k < 8; k++) {
                    c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
                }
                table[n] = c;
            }
            crcTable = table;
        }

        int crc = 0xFFFFFFFF;

        for (int i = offset; i < offset + length; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }

        return crc ^ 0xFFFFFFFF;
    }

    private static final void close(final InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
