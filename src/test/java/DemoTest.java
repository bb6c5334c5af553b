/*
 * Starts a game from a JAD in trial mode and checks the trial flow. The main menu shows the trial
 * title and a get-the-game entry, and a reminder names the 60-second limit. After play starts, the
 * start time is moved back a minute to force the trial-over menu. Select there ends the game
 * thread.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The trial of a JAD with ms-demoMode 2 and a demo link. */
public class DemoTest
{
    @BeforeClass
    public static void startGame()
    {
        Emulator.startAtMainMenu("src/test/resources/demo.jad");
    }

    @Test
    public void trialScreensSixtySecondsThenTrialOverAndLink()
    {
        CompassMIDlet app = Emulator.app;
        assertTrue(app.demoMode);
        // In trial mode the title and slot 0 hold the trial strings instead of the usual ones.
        assertEquals(app.game.gameStrings[GameClass.TEXT_FREE_TRIAL], app.menu.Menu_Strings[Menu.eMenu_Title]);
        assertEquals(app.game.gameStrings[GameClass.TEXT_GET_THE_GAME], app.menu.Menu_Strings[0]);
        Emulator.choose(1);
        Emulator.waitForMenu(Menu.Menu_TrialRemainder);
        // The reminder text must contain "60" after its first character.
        assertTrue(app.menu.Menu_Strings[0].indexOf("60") > 0);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForMenu(Menu.Menu_StartGame);
        Emulator.choose(0);
        Emulator.waitForControlState(GameControl.eGameControlState_Normal);
        GameControl gc = app.game.gamecontrol;
        Emulator.frames(5);
        assertFalse(gc.trialOver);
        // sixty seconds of play have gone by
        gc.gameStartTime -= 60000;
        // The trial-over check in the game loop should now see more than sixty seconds of play.
        Emulator.waitForMenu(Menu.Menu_TrialOver);
        assertTrue(gc.trialOver);
        assertTrue(gc.ai.newGame);
        Emulator.press(Emulator.SELECT);
        // The game thread ends, which is also what stops Emulator.frames from waiting for frames.
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return !Emulator.app.t.isAlive(); } }, 5000);
        assertTrue(app.exit);
    }
}
