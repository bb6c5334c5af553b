/*
 * Starts a game from a JAD that enables cheats and checks the cheats menu end to end. It switches
 * on the first four cheat entries and checks that god mode, location display and the debug camera
 * come on and that all stages unlock. It then flies upward in stage play, lands, and walks into a
 * walker to show that health stays full.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The cheats menu of a JAD with CHEATS: true. */
public class CheatsTest
{
    @BeforeClass
    public static void startGame()
    {
        Emulator.startAtMainMenu("src/test/resources/cheats.jad");
    }

    @Test
    public void godModeShowLocationFlyAndAllStages()
    {
        final CompassMIDlet app = Emulator.app;
        // Slot 5 of the main menu is the cheats entry only when the JAD enables cheats.
        assertEquals("-= CHEATS =-", app.menu.Menu_Strings[5]);
        Emulator.choose(5);
        Emulator.waitForMenu(Menu.Menu_Cheats);
        // Selects the first four cheat entries in turn; the next assertion checks the three flags
        // together, not which entry sets which.
        for (int i = 0; i < 4; i++)
        {
            Emulator.choose(i);
        }
        assertTrue(app.menu.godMode && app.menu.showLocation && AI.DEBUG_CAMERA);
        Emulator.press(Emulator.RSK);
        Emulator.waitForMenu(Menu.Menu_Main);
        Emulator.choose(0);
        Emulator.waitForMenu(Menu.Menu_StartGame);
        // Leaving the cheats menu leaves five stages open, and slot 5 of the start menu no longer
        // carries the non-selectable flag.
        assertEquals(5, app.game.availableStage);
        assertEquals(0, app.menu.Menu_flags[5] & Menu.IIF_NONSELECTABLE);
        // fly: up lifts the player off the ground and she stays up
        Emulator.choose(2);
        Emulator.waitForControlState(GameControl.eGameControlState_Normal);
        final AI ai = app.game.gamecontrol.ai;
        Emulator.frames(3);
        int y = ai.playerMapY;
        Emulator.hold(Emulator.UP, 10);
        Emulator.frames(10);
        // Ten frames of UP and ten more of waiting must lift the player more than 20 * AI.PX above
        // where she stood.
        assertTrue(ai.playerMapY < y - 20 * AI.PX);
        // select ends flying; then a walker does no harm in god mode
        Emulator.press(Emulator.SELECT);
        assertFalse(AI.DEBUG_CAMERA);
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return ai.playerOnGround; } }, 3000);
        Emulator.walkThrough(Emulator.RIGHT, GameClass.KEY_RIGHT, new Emulator.Check() { public boolean ok() {
            // Walks right until the first AI is within 4 * AI.PX of the player horizontally, which
            // is close enough to make contact.
            return ai.numAis > 0 && Math.abs(ai.aiX[0] - ai.playerMapX) < 4 * AI.PX; } }, 20000);
        Emulator.frames(5);
        // Full health and a zero hit timer after contact show that the walker did no harm.
        assertEquals(ai.playermaxhp, ai.playerhp);
        assertEquals(0, ai.hitTimer);
    }
}
