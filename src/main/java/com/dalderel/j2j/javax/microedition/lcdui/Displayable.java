package com.dalderel.j2j.javax.microedition.lcdui;

import com.dalderel.j2j.Core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Base class of all <code>Displayables</code>. They share one native <code>GameCanvas</code>
 * which acts as a proxy: it renders the current <code>Displayable</code> and forwards key and
 * command events to it.
 *
 * <p>Only the current <code>Displayable</code> receives events and is painted.
 * <p>Repaints are coalesced and do not queue up. They are dispatched through
 * {@link Core#callSerially(java.lang.Runnable)}.</p>
 */
public abstract class Displayable {

    // Constants for use in the keyCode parameter of methods

    /**
     * Code for key "UP"
     */
    public static final int J2J_KEY_DPAD_UP = -1;

    /**
     * Code for key "DOWN"
     */
    public static final int J2J_KEY_DPAD_DOWN = -2;

    /**
     * Code for key "LEFT"
     */
    public static final int J2J_KEY_DPAD_LEFT = -3;

    /**
     * Code for key "RIGHT"
     */
    public static final int J2J_KEY_DPAD_RIGHT = -4;

    /**
     * Code for key "MIDDLE"
     */
    public static final int J2J_KEY_DPAD_MIDDLE = -5;

    /**
     * Code for key "LSK"
     */
    public static final int J2J_KEY_LSK = -6;

    /**
     * Code for key "RSK"
     */
    public static final int J2J_KEY_RSK = -7;

    /**
     * Code for key "BACK/CLEAR"
     */
    public static final int J2J_KEY_BACK_CLEAR = -8;
    /**
     * Both names share one code, so a handler cannot tell BACK from CLEAR.
     */
    public static final int J2J_KEY_BACK = J2J_KEY_BACK_CLEAR;
    public static final int J2J_KEY_CLEAR = J2J_KEY_BACK_CLEAR;


    /**
     * Code for key "0"
     */
    public static final int J2J_KEY_0 = 48;

    /**
     * Code for key "1"
     */
    public static final int J2J_KEY_1 = 49;

    /**
     * Code for key "2"
     */
    public static final int J2J_KEY_2 = 50;

    /**
     * Code for key "3"
     */
    public static final int J2J_KEY_3 = 51;

    /**
     * Code for key "4"
     */
    public static final int J2J_KEY_4 = 52;

    /**
     * Code for key "5"
     */
    public static final int J2J_KEY_5 = 53;

    /**
     * Code for key "6"
     */
    public static final int J2J_KEY_6 = 54;

    /**
     * Code for key "7"
     */
    public static final int J2J_KEY_7 = 55;

    /**
     * Code for key "8"
     */
    public static final int J2J_KEY_8 = 56;

    /**
     * Code for key "9"
     */
    public static final int J2J_KEY_9 = 57;

    /**
     * Code for key "*"
     */
    public static final int J2J_KEY_STAR = 42;

    /**
     * Code for key "#"
     */
    public static final int J2J_KEY_POUND = 35;

    /**
     * Aliases of the left and right soft keys.
     */
    public static final int J2J_KEY_ACTION_SK = J2J_KEY_LSK;
    public static final int J2J_KEY_BACK_SK = J2J_KEY_RSK;

    
    public static final int J2J_DISPLAYABLE_COLOR_BACKGROUND = 0xffffff;
    public static final int J2J_DISPLAYABLE_COLOR_HIGHLIGHTED_BACKGROUND = 0x0f0f0f;
    public static final int J2J_DISPLAYABLE_COLOR_FOREGROUND = 0x000000;
    public static final int J2J_DISPLAYABLE_COLOR_HIGHLIGHTED_FOREGROUND = 0xffffff;
    public static final int J2J_DISPLAYABLE_COLOR_BORDER = 0xddddff;
    public static final int J2J_DISPLAYABLE_COLOR_HIGHLIGHTED_BORDER = 0x22ff;
    public static final int J2J_DISPLAYABLE_COLOR_TITLE_BACKGROUND = 0x22ff;
    public static final int J2J_DISPLAYABLE_COLOR_TITLE_FOREGROUND = 0xffffff;
    public static final int J2J_DISPLAYABLE_COLOR_HOT_FOREGROUND = 0xff1111;
    
    public static final int J2J_CANVAS_COMMAND_DRAW_V_GAP = 2;
    public static final int J2J_CANVAS_COMMAND_DRAW_H_GAP = 2;  
    
    /**
     * Indices into repaint rectangle arrays of the form {x, y, width, height}.
     */
    public static final int _X = 0;
    public static final int _Y = 1;
    public static final int _WIDTH = 2;
    public static final int _HEIGHT = 3;

    

    /**
     * <em>Game action</em> codes indicate key actions which rely on 
     * <code>Canvas.getGameAction( keyCode )</code>. 
     * Game action values do not share the same key code space as <em>key codes</em>.
     * @see Canvas#getGameAction
     */
    public static final int UP = 1;

    /**
     * <em>Game action</em> codes indicate key actions which rely on 
     * <code>Canvas.getGameAction( keyCode )</code>. 
     * Game action values do not share the same key code space as <em>key codes</em>.
     * @see Canvas#getGameAction
     */
    public static final int DOWN = 6;

    /**
     * <em>Game action</em> codes indicate key actions which rely on 
     * <code>Canvas.getGameAction( keyCode )</code>. 
     * Game action values do not share the same key code space as <em>key codes</em>.
     * @see Canvas#getGameAction
     */
    public static final int LEFT = 2;

    /**
     * <em>Game action</em> codes indicate key actions which rely on 
     * <code>Canvas.getGameAction( keyCode )</code>. 
     * Game action values do not share the same key code space as <em>key codes</em>.
     * @see Canvas#getGameAction
     */
    public static final int RIGHT = 5;

    /**
     * <em>Game action</em> codes indicate key actions which rely on 
     * <code>Canvas.getGameAction( keyCode )</code>. 
     * Game action values do not share the same key code space as <em>key codes</em>.
     * @see Canvas#getGameAction
     */
    public static final int FIRE = 8;

    /**
     * <em>Game action</em> codes indicate key actions which rely on 
     * <code>Canvas.getGameAction( keyCode )</code>. 
     * Game action values do not share the same key code space as <em>key codes</em>.
     * @see Canvas#getGameAction
     */
    public static final int GAME_A = 9;

    /**
     * <em>Game action</em> codes indicate key actions which rely on 
     * <code>Canvas.getGameAction( keyCode )</code>. 
     * Game action values do not share the same key code space as <em>key codes</em>.
     * @see Canvas#getGameAction
     */
    public static final int GAME_B = 10;

    /**
     * <em>Game action</em> codes indicate key actions which rely on 
     * <code>Canvas.getGameAction( keyCode )</code>. 
     * Game action values do not share the same key code space as <em>key codes</em>.
     * @see Canvas#getGameAction
     */
    public static final int GAME_C = 11;

    /**
     * <em>Game action</em> codes indicate key actions which rely on 
     * <code>Canvas.getGameAction( keyCode )</code>. 
     * Game action values do not share the same key code space as <em>key codes</em>.
     * @see Canvas#getGameAction
     */
    public static final int GAME_D = 12;

    /**
     * Code for key "0"
     */
    public static final int KEY_NUM0 = J2J_KEY_0;

    /**
     * Code for key "1"
     */
    public static final int KEY_NUM1 = J2J_KEY_1;

    /**
     * Code for key "2"
     */
    public static final int KEY_NUM2 = J2J_KEY_2;

    /**
     * Code for key "3"
     */
    public static final int KEY_NUM3 = J2J_KEY_3;

    /**
     * Code for key "4"
     */
    public static final int KEY_NUM4 = J2J_KEY_4;

    /**
     * Code for key "5"
     */
    public static final int KEY_NUM5 = J2J_KEY_5;

    /**
     * Code for key "6"
     */
    public static final int KEY_NUM6 = J2J_KEY_6;

    /**
     * Code for key "7"
     */
    public static final int KEY_NUM7 = J2J_KEY_7;

    /**
     * Code for key "8"
     */
    public static final int KEY_NUM8 = J2J_KEY_8;

    /**
     * Code for key "9"
     */
    public static final int KEY_NUM9 = J2J_KEY_9;

    /**
     * Code for key "*"
     */
    public static final int KEY_STAR = J2J_KEY_STAR;

    /**
     * Code for key "#"
     */
    public static final int KEY_POUND = J2J_KEY_POUND;

    
    /**
     * Shared by every Displayable. It is null until the first Displayable is constructed.
     */
    private static Object lock = null;

    
    /**
     * coalesces repaint requests and runs them through {@link Core#callSerially(java.lang.Runnable)}
     */
    private final Repainter repainter = new Repainter(this);

    /**
     * array of repaintRect in the form [x, y, width, height]
     */
    private volatile int[] repaintRect = null;

    /**
     * counter of pending (queued but not yet started) repaint events
     */
    private volatile int repaintPending = 0;

    /**
     * the keyCode representing the key currently held down or case missed <code>keyReleased</code> call
     */
    public volatile int j2j_keyHeld = 0;

    private String title = null;
    /**
     * True between a handled show and the matching hide, meaning this displayable is attached to
     * the proxy.
     */
    private boolean notified = false;
    private CommandListener commandListener = null;
    /**
     * Per-displayable mode; the proxy's mode follows it only while this displayable is current.
     */
    private boolean fullScreen = false;

    // normal Command objects
    private Command primaryCommand = null;
    private Command secondaryCommand = null;

    // native commands mirrored on the proxy canvas
    private Command primaryProxyCommand = null;
    private Command secondaryProxyCommand = null;

    /**
     * internal helper
     */
    private static final class Repainter
            implements Runnable {

        private final Displayable displayable;

        private Repainter(final Displayable displayable) {
            this.displayable = displayable;
        }

        /**
         * paints the displayable's content through its proxy and flushes it to the screen
         */
        public final synchronized void run() {
            // The rectangle is taken and cleared before the pending check, so a run that finds
            // nothing pending also drops any stale rectangle. A null rectangle means the whole
            // screen is painted and flushed.
            int[] clipRect = displayable.repaintRect;
            displayable.repaintRect = null;

            // A run queued by repaint() finds zero here when serviceRepaints() has already done
            // the work on the caller's thread, and so returns without painting twice.
            if (displayable.repaintPending == 0) {
                return;
            }

            // The counter is reset before painting, not after. A repaint requested from inside
            // paint() then queues a new run instead of being merged into the paint already in
            // progress.
            displayable.repaintPending = 0;

            if (displayable.isShown()) {
                Graphics g = displayable.getGraphics();

                if (clipRect != null) {
                    // fresh Graphics -> setClip here is not dangerous at all
                    g.setClip(clipRect[_X], clipRect[_Y], clipRect[_WIDTH], clipRect[_HEIGHT]);
                }

                displayable.j2j_onPaint(g, clipRect);

                // The displayable may have stopped being current while paint() ran. Checking again
                // keeps its content from being flushed over another displayable's screen.
                if (displayable.isShown()) {
                    if (clipRect != null) {
                        j2j_proxy.flushGraphics(clipRect[_X], clipRect[_Y], clipRect[_WIDTH], clipRect[_HEIGHT]);
                    } else {
                        j2j_proxy.flushGraphics();
                    }
                }
            }
        }
    }

    
    /**
     * this is a specialized proxy canvas that bridges Displayable stub with the native canvas
     * and forwards native key and command events to it
     */
    protected static final class _Proxy
            extends GameCanvas implements javax.microedition.lcdui.CommandListener {

        /**
         * a specific Displayable to which we forward low-level DeviceControl callbacks (keyPressed etc).
         * volatile is used since we do not need to sync access to it
         * (it always lives on two values either null or real)
         */
        public volatile Displayable stub = null;
        public final int iScreenWidth;
        public final int iScreenHeight;
        public int iFullScreenHeight;

        /**
         * contains current full screen mode state
         */
        private boolean fullScreen = false;

        /**
         * The screen size is fixed at 176 by 176, or 220 high in full-screen mode.
         */
        public _Proxy() {
            super(false);
            iScreenWidth = 176;
            iScreenHeight = 176;
            nativeSetFullScreenMode(true);
            iFullScreenHeight = 220;
        }

    

        /**
         * same semantics as in original MIDP API
         * used internally to hide and show system soft keys
         */
        public final void nativeSetFullScreenMode(final boolean fullScreen) {
            // The native call is made only when the mode actually changes.
            if (fullScreen != this.fullScreen) {
                this.fullScreen = fullScreen;

                super.setFullScreenMode(fullScreen);
            }
        }

        // low-level DeviceControl

        public final void hideNotify() {
            Core.j2j_onHideNotify(this);
        }

        public final void showNotify() {
            Core.j2j_onShowNotify(this);
        }

        public final void keyPressed(final int keyCode) {
            // The volatile field is copied once, so a concurrent detach cannot null it between the
            // check and the call.
            Displayable stub = this.stub;

            if (stub == null) {
                return;
            }

            stub.j2j_onKeyPressed(keyCode);
        }

        public final void keyReleased(final int keyCode) {
            Displayable stub = this.stub;

            if (stub == null) {
                return;
            }

            stub.j2j_onKeyReleased(keyCode);
        }

        /**
         * a proxy canvas is used to draw the UI so its Graphics instance is a real system one
         * wrapped into this package's Graphics
         */
        public final Graphics proxyGetGraphics() {
            // GameCanvas returns a new Graphics for its off-screen buffer on each call, so clip
            // and colour changes do not carry over between paints.
            return new Graphics(super.getGraphics());
        }

        public final void commandAction(final Command command,
                final javax.microedition.lcdui.Displayable displayable) {
            Displayable stub = this.stub;

            if (stub == null) {
                return;
            }

            // The native displayable argument is always the proxy, so only the command is
            // forwarded.
            stub.onCommandAction(command);
        }
    }


    /**
     * this is a proxy canvas that bridges Displayable stub with a Midlet's UI
     */
    public static _Proxy j2j_proxy = null;

    /**
     * initializes the shared lock and the static proxy canvas
     */
    public Displayable() {
        // The lock and the proxy canvas are created once, by the first constructor call, and
        // reused by all later instances.
        if (lock == null) {
            lock = new Object();
        }

        if (j2j_proxy == null) {
            j2j_proxy = new _Proxy();
        }
    }

    /**
     * Every Displayable returns the same proxy canvas, which is what gets shown natively.
     */
    public final javax.microedition.lcdui.Displayable getNativeDisplayable() {
        return j2j_proxy;
    }

    
    /**
     * Gets the title of this <code>Displayable</code>
     * @return the title of this <code>Displayable</code>
     * or <code>null</code> if there is no title
     * @see #setTitle
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the string used as the title of this <code>Displayable</code>
     * and repaints it if it is shown.
     *
     * @param title the string to be used as the title
     */
    public void setTitle(final String title) {
        this.title = title;

        // j2j_setTitle stores the title without this repaint.
        if (isShown()) {
            repaint();
        }
    }

    /**
     * Tickers are not supported.
     *
     * @return always <code>null</code>
     * @see #setTicker
     */
    public Ticker getTicker() {
        return null;
    }

    /**
     * Tickers are not supported; this method has no effect.
     * @param ticker ticker object to be used, or <code>null</code> to remove the ticker
     * @see #getTicker
     */
    public void setTicker(Ticker ticker) {
    }

    /**
     * Gets the width in pixels of the displayable area available for the application.
     *
     * @return the displayable area's width, in pixels
     */
    public int getWidth() {
        return j2j_proxy.iScreenWidth;
    }

    /**
     * Gets the height in pixels of the displayable area available for the application program,
     * depending on the full-screen mode.
     *
     * @return the displayable area's height, in pixels
     */
    public int getHeight() {
        // Uses this displayable's own full-screen flag, which can differ from the proxy's state
        // while not current.
        return fullScreen ? j2j_proxy.iFullScreenHeight : j2j_proxy.iScreenHeight;
    }

    /**
     * Determines whether this <code>Displayable</code> is current. This method is used to test whether a <code>Displayable</code> is
     * <em>current</em>.
     */
    public final boolean isShown() {
        return j2j_isCurrent();
    }

    /**
     * is used internally to check whether this Displayable is current
     *
     * @return true is the Displayable is active and Core is not paused and false in other case
     */
    public final boolean j2j_isCurrent() {
        // False while Core is paused. In that state repaints, key events and commands are all
        // dropped.
        return ((Core.getCurrent() == this) && (!Core.isPaused())) ? true : false;
    }

    /**
     * Gets a <code>Graphics</code> object which can be used to render content onto this <code>Displayable</code>. In this implementation
     * the underlying system graphics are used.
     */
    public Graphics getGraphics() {
        return j2j_proxy.proxyGetGraphics();
    }

    /**
     * Sets the full-screen mode for this <code>Displayable</code>.
     * @param fullScreen the desired mode, <code>true=on</code>, <code>false=off</code>
     */
    public void setFullScreenMode(final boolean fullScreen) {
        // The flag is always stored. It reaches the proxy now only if current; otherwise attach()
        // applies it when shown.
        this.fullScreen = fullScreen;

        if (j2j_isCurrent()) {
            j2j_proxy.nativeSetFullScreenMode(this.fullScreen);
            repaint();
        }
    }

    /**
     * Registers a <code>CommandListener</code> with this <code>Displayable</code>.
     * @param commandListener CommandListener to be registered. Passing in <code>null</code>
     * causes the current listener, if any, to be removed.
     */
    public void setCommandListener(final CommandListener commandListener) {
        this.commandListener = commandListener;

        if (j2j_isCurrent()) {
            // The proxy is the native listener and forwards to the current stub. It is registered
            // only when a listener exists.
            j2j_proxy.setCommandListener(commandListener == null
                    ? null
                    : j2j_proxy);
        }
    }

    public void addCommand(final Command command) {
        if (command == null) {
            return;
        }

        // Only two slots exist. A new SCREEN, OK or ITEM command replaces the primary; any other
        // type replaces the secondary.
        if (isSupportedCommand(command)) {
            primaryCommand = command;
        } else {
            secondaryCommand = command;
        }

        updateCommands();
    }

    public void removeCommand(final Command command) {
        // Matching is by identity. Removing an unknown command leaves the proxy commands
        // unchanged.
        if (primaryCommand == command) {
            primaryCommand = null;
        } else if (secondaryCommand == command) {
            secondaryCommand = null;
        } else {
            return;
        }

        updateCommands();
    }

    
    public void j2j_setCommands(Command primary, Command secondary) {
        // A null or unsupported primary swaps the slots. Example: j2j_setCommands(null, back)
        // stores back as primaryCommand and null as secondaryCommand.
        if (isSupportedCommand(primary)) {
            primaryCommand = primary;
            secondaryCommand = secondary;
        } else {
            secondaryCommand = primary;
            primaryCommand = secondary;
        }

        updateCommands();
    }

    public final void j2j_setCommandLabels(String primaryLabel, String secondaryLabel) {
        // With a null primary label the BACK command lands in the primary slot because of the swap
        // in j2j_setCommands.
        j2j_setCommands(primaryLabel == null ? null : new Command(primaryLabel, Command.OK, 1),
                secondaryLabel == null ? null : new Command(secondaryLabel, Command.BACK, 1));
    }

    public void j2j_removeCommands() {
        j2j_setCommands(null, null);
    }

    public Command[] j2j_getCommands() {
        // Never returns null. The order is primary, then secondary, and the array is empty when no
        // commands are set.
        if (primaryCommand != null && secondaryCommand != null) {
            return new Command[]{primaryCommand, secondaryCommand};
        } else if (primaryCommand != null) {
            return new Command[]{primaryCommand};
        } else if (secondaryCommand != null) {
            return new Command[]{secondaryCommand};
        } else {
            return new Command[]{};
        }
    }

    /**
     * @return true if the command has been launched, false - if case not
     */
    public final boolean j2j_launchCommand(Command command) {
        // The listener is copied once so a concurrent setCommandListener(null) cannot null it
        // mid-call.
        CommandListener commandListener = this.commandListener;

        if (command == null || commandListener == null) {
            return false;
        }

        try {
            commandListener.commandAction(command, this);
        } catch (Throwable e) {
        }

        // Returns true even when the listener threw, because the call was made.
        return true;
    }

    /**
     * maps a key code to a game action through the proxy canvas; returns 0 if the mapping fails
     */
    public int getGameAction(int keyCode) {
        int result = 0;

        try {
            // Any failure, such as an invalid key code, yields 0 (no game action).
            result = j2j_proxy.getGameAction(keyCode);
        } catch (Throwable e) {
        }

        return result;
    }

    /**
     * maps a game action to a key code through the proxy canvas
     */
    public int getKeyCode(int gameAction) {
        // Unlike getGameAction, exceptions from the native mapping reach the caller here.
        return j2j_proxy.getKeyCode(gameAction);
    }

    public boolean isDoubleBuffered() {
        return true;
    }

    /**
     * Pointer events are not supported.
     * @return always <code>false</code>
     */
    public boolean hasPointerEvents() {
        return false;
    }

    
    /**
     * Repeat events are not supported.
     * @return always <code>false</code>
     */
    public boolean hasRepeatEvents() {
        return false;
    }

    public final void repaint() {
        if (isShown()) {
            synchronized (repainter) {
                // A full repaint drops any rectangle collected so far, so the next run clips to
                // nothing and flushes the whole screen.
                repaintRect = null;

                // Only the first request since the last run queues the Repainter. Later ones just
                // raise the counter and share that single queued run.
                if (repaintPending++ == 0) {
                    Core.callSerially(repainter);
                }
            }
        }
    }

    /**
     * Requests that the specified region of the <code>Displayable</code>
     * be painted. The region is clipped to the screen.
     * A repaint request is ignored if this <code>Displayable</code>
     * is not shown.
     * @param  x     x coordinate of the rectangle to be painted
     * @param  y     y coordinate of the rectangle to be painted
     * @param  width width of the rectangle to be painted
     * @param  height height of the rectangle to be painted
     */
    public final void repaint(int x, int y, int width, int height) 
    {

        // clip the rectangle to the screen
        if (x < 0) {
            // Clipping example: x = -10, width = 30 gives x = 0, width = 20. The same applies to y
            // and height.
            width += x;
            x = 0;
        }

        if (y < 0) {
            height += y;
            y = 0;
        }

        // nothing to paint if the rectangle is empty or off screen
        if (!(width > 0 && height > 0 && x < j2j_proxy.iScreenWidth && y < j2j_proxy.iFullScreenHeight)) {
            return;
        }

        if (x + width > j2j_proxy.iScreenWidth) {
            width = j2j_proxy.iScreenWidth - x;
        }

        if (y + height > j2j_proxy.iFullScreenHeight) {
            height = j2j_proxy.iFullScreenHeight - y;
        }

        // Requests made while not shown are lost. Becoming shown triggers a full paint in
        // j2j_onShowNotify anyway.
        if (isShown()) {
            synchronized (repainter) {
                if (repaintPending == 0) {
                    repaintRect = new int[]{x, y, width, height};
                } else if (repaintRect != null) {
                    // Several partial requests made before the run starts are merged into one
                    // enclosing rectangle, which is stored back into repaintRect. A pending full
                    // repaint (no rectangle) already covers this one.
                    Core.unionRect(repaintRect, x, y, width, height);
                }

                if (repaintPending++ == 0) {
                    Core.callSerially(repainter);
                }
            }
        }
    }

    /**
     * Paints synchronously on the calling thread. It consumes the pending request, so the queued
     * Repainter does nothing when it later runs.
     */
    public void serviceRepaints() {
        repainter.run();
    }

    /**
     * called when this <code>Displayable</code> is hidden.
     */
    public void hideNotify() {
    }

    /**
     * Called when this <code>Displayable</code> is made visible.
     */
    public void showNotify() {
    }

    /**
     * Called when a key is pressed.
     * @param keyCode the key code of the key that has been pressed
     */
    public void keyPressed(int keyCode) {
    }

    /**
     * Called when a key is repeated.
     * @param keyCode the key code of the key that has been repeated
     */
    public void keyRepeated(int keyCode) {
    }

    /**
     * Called when a key is released.
     * @param keyCode the code of the key that has been released
     */
    public void keyReleased(int keyCode) {
    }

    /**
     * Called when the size of the drawable area has changed.
     * @param w the new width in pixels of the drawable area
     * @param h the new height in pixels of drawable area
     */
    public void sizeChanged(int w, int h) {
    }

    
    /**
     * Called to repaint the contents of this displayable (when it is in a current state). The user program
     * is entirely in charge of the rendering within this method.
     * @param g Graphics - passed into repaint
     */
    public abstract void paint(Graphics g);

    
    /**
     * sets the title without requesting a repaint
     */
    public final void j2j_setTitle(String title) {
        this.title = title;
    }

    private final void updateCommands() {
        // nothing more to do if the proxy commands are already up to date
        if (!syncCommands()) {
            return;
        }
    }

    private final void attach() {
        // The stub is set first so events route here as soon as commands and the listener are
        // installed. The listener goes on last.
        j2j_proxy.stub = this;
        j2j_proxy.nativeSetFullScreenMode(fullScreen);
        addProxyCommands();
        j2j_proxy.setCommandListener(commandListener == null ? null : j2j_proxy);
    }

    private final void detach() {
        // The reverse order of attach(). The native listener is removed first so no command
        // reaches this displayable while its commands are being taken off.
        j2j_proxy.setCommandListener(null);
        removeProxyCommands();
        j2j_proxy.stub = null;
    }

    /**
     * invoked from proxy canvas to show UICore has brought current Displayable to foreground
     *
     * @param repaintProxy if true the initial paint and proxy repaint are skipped
     */
    public final void j2j_onShowNotify(final boolean repaintProxy) {
        // The shared static lock serializes show, hide, key and command handling across all
        // displayables.
        synchronized (lock) {
            // The notified flag makes repeated show calls no-ops until a matching hide.
            // j2j_onHideNotify uses the same flag the other way round.
            if (notified) {
                return;
            }

            notified = true;

            attach();
            showNotify();

            if (!repaintProxy) {
                // The first frame is drawn straight into the proxy's buffer under the lock. The
                // native canvas repaint then puts that buffer on screen.
                j2j_onPaint(getGraphics(), null);
                j2j_proxy.repaint();
            }
        }
    }

    /**
     * invoked from proxy canvas to show UICore has sent current Displayable background
     */
    public final void j2j_onHideNotify(final boolean ignore) {
        synchronized (lock) {
            if (!notified) {
                return;
            }

            notified = false;

            // User hideNotify() runs while still attached; detach happens only after it returns.
            hideNotify();
            detach();
        }
    }

    /**
     * invoked to paint the current Displayable; errors from paint are ignored
     */
    public final void j2j_onPaint(final Graphics g, final int[] ignore) {
        try {
            paint(g);
        } catch (Throwable e) {
        }
    }

    /**
     * invoked from proxy canvas to show UICore has pressed some key
     */
    public final void j2j_onKeyPressed(final int keyCode) {
        synchronized (lock) {
            // Zero is the "no key held" value of j2j_keyHeld, so a key code of zero is ignored on
            // press and release.
            if (!isShown() || keyCode == 0) {
                return;
            }

            // only one key can be held at a time
            releaseKeyHeld();

            j2j_keyHeld = keyCode;

            try {
                keyPressed(keyCode);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * invoked from proxy canvas to show UICore has released some key
     */
    public final void j2j_onKeyReleased(final int keyCode) {
        synchronized (lock) {
            if (!isShown() || keyCode == 0) {
                return;
            }

            // A release that does not match the held key is ignored. For example, the release of a
            // key already released synthetically by a new press or a command is dropped.
            if (j2j_keyHeld != keyCode) {
                return;
            }

            boolean notify = keyCode == j2j_keyHeld;
            j2j_keyHeld = 0;

            if (notify) {
                try {
                    keyReleased(keyCode);
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * invoked internally to release a key that is still held
     */
    private final void releaseKeyHeld() {
        synchronized (lock) {
            if (j2j_keyHeld == 0) {
                return;
            }

            int keyCode = j2j_keyHeld;
            j2j_keyHeld = 0;

            try {
                keyReleased(keyCode);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * invoked from proxy canvas when command is pressed
     */
    public final void onCommandAction(final Command command) {
        if (!isShown() || command == null) {
            return;
        }
        
        // Any held key gets its keyReleased before the command runs, so user code never sees a
        // command while a key is still down.
        releaseKeyHeld();

        // map proxy commands back to the user's commands
        if (command == primaryProxyCommand) {
            // Proxy commands map back to the user's commands by identity. An old proxy command
            // replaced by syncCommands() matches neither branch and is dropped.
            j2j_launchCommand(primaryCommand);
        } else if (command == secondaryProxyCommand) {
            j2j_launchCommand(secondaryCommand);
        }
    }

    /**
     * returns the default font
     */
    public static final Font j2j_getDefaultFont() {
        return Font.getDefaultFont();
    }


    private final void removeProxyCommands() {
        if (primaryProxyCommand != null) {
            j2j_proxy.removeCommand(primaryProxyCommand);
        }

        if (secondaryProxyCommand != null) {
            j2j_proxy.removeCommand(secondaryProxyCommand);
        }
        
    }

    private final void addProxyCommands() {
        if (primaryProxyCommand != null) {
            j2j_proxy.addCommand(primaryProxyCommand);
        }

        if (secondaryProxyCommand != null) {
            j2j_proxy.addCommand(secondaryProxyCommand);
        }
    }

    /**
     * @return true if there have been changes and false if no changes have been made
     */
    private final boolean syncCommands() {
        synchronized (lock) {
            final Command _primaryCommand = primaryCommand;
            final Command _secondaryCommand = secondaryCommand;
            Command newPrimaryProxyCommand = null;
            Command newSecondaryProxyCommand = null;

            final Command _primaryProxyCommand = primaryProxyCommand;
            final Command _secondaryProxyCommand = secondaryProxyCommand;

            if (_primaryCommand != null) {
                // Proxy commands are copies with a fixed type (OK for primary, BACK for secondary)
                // and priority 1. A copy is kept while its label still matches, so an unchanged
                // label does not remove and re-add a native command.
                newPrimaryProxyCommand = labelChanged(_primaryCommand.getLabel(), _primaryProxyCommand)
                        ? new Command(_primaryCommand.getLabel(), Command.OK, 1) : _primaryProxyCommand;
            }

            if (_secondaryCommand != null) {
                newSecondaryProxyCommand = labelChanged(_secondaryCommand.getLabel(), _secondaryProxyCommand)
                        ? new Command(_secondaryCommand.getLabel(), Command.BACK, 1) : _secondaryProxyCommand;
            }

            // Identical references mean neither label nor presence changed; the native canvas is
            // left untouched.
            if (newPrimaryProxyCommand == _primaryProxyCommand
                    && newSecondaryProxyCommand == _secondaryProxyCommand) {
                return false;
            }

            // Read once so that removal and re-adding follow the same decision. When not shown,
            // attach() adds the new proxy commands later.
            boolean isShown = isShown();

            if (isShown) {
                // The old proxy commands must come off the canvas before the fields are
                // overwritten, or they could no longer be removed.
                removeProxyCommands();
            }

            primaryProxyCommand = newPrimaryProxyCommand;
            secondaryProxyCommand = newSecondaryProxyCommand;

            if (isShown) {
                addProxyCommands();
            }

            return true;
        }
    }

    /**
     * true if command is null or its label differs from name
     */
    private static final boolean labelChanged(final String name,
            final Command command) {
        // A missing proxy command counts as changed, so one is created the first time a user
        // command appears.
        if (command == null || !name.equals(command.getLabel())) {
            return true;
        }

        return false;
    }

    private static final boolean isSupportedCommand(final Command command) {
        if (command == null) {
            return false;
        }

        int commandType = command.getCommandType();

        if (commandType == Command.SCREEN
                || commandType == Command.OK
                || commandType == Command.ITEM) {
            return true;
        } else {
            return false;
        }
    }
}
