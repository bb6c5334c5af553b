import com.dalderel.j2j.javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless runner (record store in memory) and
 * presses keys the way the proxy canvas hands them on.
 */
public final class Emulator
{
    public static final int UP = Displayable.J2J_KEY_DPAD_UP;
    public static final int DOWN = Displayable.J2J_KEY_DPAD_DOWN;
    public static final int LEFT = Displayable.J2J_KEY_DPAD_LEFT;
    public static final int RIGHT = Displayable.J2J_KEY_DPAD_RIGHT;
    public static final int SELECT = Displayable.J2J_KEY_DPAD_MIDDLE;
    public static final int LSK = Displayable.J2J_KEY_LSK;
    public static final int RSK = Displayable.J2J_KEY_RSK;

    public interface Check
    {
        boolean ok();
    }

    public static CompassMIDlet app;

    public static CompassMIDlet start(String jad)
    {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "CompassMIDlet"});
        waitUntil(new Check() { public boolean ok() {
            app = (CompassMIDlet) MIDletBridge.getCurrentMIDlet();
            return app != null && app.game != null && app.game.gameStrings != null && app.t != null; } }, 20000);
        return app;
    }

    /** Starts the game and answers the first run's questions: English, music off, title. */
    public static CompassMIDlet startAtMainMenu(String jad)
    {
        start(jad);
        waitForMenu(17);
        press(SELECT);
        waitForMenu(11);
        press(SELECT);
        waitUntil(new Check() { public boolean ok() { return app.game.currentState == GameClass.eGameState_Title; } }, 5000);
        press(SELECT);
        waitForMenu(1);
        return app;
    }

    /** Waits for a menu and for the fades around it, which drop the keys pressed meanwhile. */
    public static void waitForMenu(final int menu)
    {
        waitUntil(new Check() { public boolean ok() { return app.menu.currentMenu == menu; } }, 15000);
        frames(2);
        waitUntil(new Check() { public boolean ok() { return app.renderer.fadeType == 0; } }, 5000);
    }

    public static void waitForControlState(final int state)
    {
        waitUntil(new Check() { public boolean ok() {
            GameControl gc = app.game.gamecontrol;
            return gc != null && gc.currentGameControlState == state && gc.nextGameControlState == state && gc.loadingType == 0; } }, 15000);
    }

    public static void waitUntil(Check check, long timeout)
    {
        long end = System.currentTimeMillis() + timeout;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
            {
                GameControl gc = app.game.gamecontrol;
                throw new AssertionError("timed out: state " + app.game.currentState + " menu " + app.menu.currentMenu +
                        (gc == null ? "" : " control " + gc.currentGameControlState + "/" + gc.nextGameControlState + " loading " + gc.loadingType));
            }
            sleep(20);
        }
    }

    public static void frames(int count)
    {
        int end = app.game.frameCounter + count;
        // the game loop ends when the game quits
        while (app.game.frameCounter < end && app.t.isAlive())
        {
            sleep(10);
        }
    }

    public static void hold(int keyCode, int count)
    {
        app.renderer.j2j_onKeyPressed(keyCode);
        frames(count);
        app.renderer.j2j_onKeyReleased(keyCode);
        frames(3);
    }

    public static void press(int keyCode)
    {
        hold(keyCode, 3);
    }

    /**
     * Holds a direction until done, a cut scene starts or the time runs out. A key map cleared by
     * an area load or a fade is pressed again; stuck at a step, the player jumps (up, then the
     * direction again in the air, as only one key is held at a time).
     */
    public static boolean walk(final int keyCode, int bit, Check done, long timeout)
    {
        long end = System.currentTimeMillis() + timeout;
        int lastX = -1;
        int still = 0;
        app.renderer.j2j_onKeyPressed(keyCode);
        try
        {
            while (!done.ok())
            {
                GameControl gc = app.game.gamecontrol;
                if (gc != null && gc.nextGameControlState == GameControl.eGameControlState_Cut)
                {
                    return false;
                }
                if (System.currentTimeMillis() > end)
                {
                    throw new AssertionError("walk timed out");
                }
                AI ai = (gc != null) ? gc.ai : null;
                if (ai != null && gc.loadingType == 0 && gc.currentGameControlState == GameControl.eGameControlState_Normal)
                {
                    still = (ai.playerOnGround && ai.playerMapX == lastX) ? still + 1 : 0;
                    lastX = ai.playerMapX;
                    if (still > 4)
                    {
                        app.renderer.j2j_onKeyPressed(UP);
                        frames(2);
                        still = 0;
                    }
                    if ((app.game.currentKeyMap & bit) == 0)
                    {
                        app.renderer.j2j_onKeyReleased(keyCode);
                        app.renderer.j2j_onKeyPressed(keyCode);
                    }
                }
                frames(1);
            }
            return true;
        }
        finally
        {
            app.renderer.j2j_onKeyReleased(keyCode);
            frames(2);
        }
    }

    /** Walks until done, answering each cut scene on the way with select. */
    public static void walkThrough(int keyCode, int bit, Check done, long timeout)
    {
        while (!walk(keyCode, bit, done, timeout))
        {
            waitForControlState(GameControl.eGameControlState_Cut);
            press(SELECT);
            waitForControlState(GameControl.eGameControlState_Normal);
        }
    }

    /** Starts a new game at a stage from the main menu; stages up to it are unlocked first. */
    public static AI startStage(int stage)
    {
        if (stage > 0)
        {
            app.game.availableStage = stage;
        }
        choose(0);
        waitForMenu(Menu.Menu_StartGame);
        choose(stage > 0 ? 2 + stage : 0);
        waitForControlState(GameControl.eGameControlState_Normal);
        frames(3);
        return app.game.gamecontrol.ai;
    }

    /** Moves a menu's cursor to a slot and selects it. */
    public static void choose(int slot)
    {
        while (app.menu.menuPositionGroup1 != slot)
        {
            press(DOWN);
        }
        press(SELECT);
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }
}
