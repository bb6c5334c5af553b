/*
 * Walks through a first run in test-name order on one shared game. The logos play and pause while
 * another screen hides the canvas. Then come the language menu and the sound question, both saved
 * to the record store. Next the title and the French main menu appear, and the Options, Help,
 * About and Quit entries are tried. The game is started with Emulator.start instead of
 * startAtMainMenu, so the first-run questions are answered here and their results are checked.
 */
import static org.junit.Assert.*;

import com.dalderel.j2j.Core;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A first run: logos, language, sound question and main menu, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRunTest
{
    static CompassMIDlet app;

    @BeforeClass
    public static void startGame()
    {
        // Only waits until the game has loaded its strings and its thread exists; no key is
        // pressed yet.
        app = Emulator.start("CompassMIDlet.jad");
    }

    @Test
    public void t1_logosThenLanguageMenu()
    {
        // A non-zero intro sprite means a logo is on screen.
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return app.game.introSprite != 0; } }, 5000);
        assertEquals(GameClass.eGameState_Intro, app.game.currentState);
        // another screen hides the canvas: the logo timer holds until it is shown again
        javax.microedition.lcdui.Display display = Core.getDisplay(app);
        javax.microedition.lcdui.Displayable proxy = display.getCurrent();
        // Showing any other Displayable hides the proxy canvas, and Core then reports the game as
        // paused.
        display.setCurrent(new javax.microedition.lcdui.Form("pause"));
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return Core.isPaused(); } }, 3000);
        assertTrue(Core.isPaused());
        int time = app.game.time;
        // Frames still count while paused, but game time may grow by at most one DELTA_TIME and
        // the intro must not advance.
        Emulator.frames(60);
        assertEquals(GameClass.eGameState_Intro, app.game.currentState);
        assertTrue(app.game.time <= time + GameClass.DELTA_TIME);
        // Putting the proxy back resumes the game, and the logos run on into the language menu.
        display.setCurrent(proxy);
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return !Core.isPaused(); } }, 3000);
        Emulator.waitForMenu(Menu.Menu_Language);
        // The language menu is shown in the init state, before the title.
        assertEquals(GameClass.eGameState_Init, app.game.currentState);
        assertEquals("English", app.menu.Menu_Strings[0]);
    }

    @Test
    public void t2_languageLoadsAndIsSaved()
    {
        // Slot 1 of the language menu is French: the next strings loaded are French.
        Emulator.choose(1);
        Emulator.waitForMenu(Menu.Menu_Sound);
        assertEquals(GameClass.FRENCH, app.game.language);
        assertEquals("Activer le son ?", app.menu.Menu_Strings[Menu.eMenu_Title]);
        byte[] file = new byte[GameClass.SAVE_GAME_SIZE];
        // fileLoad fills a SAVE_GAME_SIZE buffer from the saved game, so the language byte can be
        // read at its offset.
        assertTrue(app.fileLoad(file));
        assertEquals(GameClass.FRENCH, file[GameClass.LANGUAGE_OFFSET]);
    }

    @Test
    public void t3_soundQuestionThenTitleThenMainMenu()
    {
        // Slot 1 of the sound question turns music on (music is 1), unlike startAtMainMenu, which
        // selects slot 0 for music off.
        Emulator.choose(1);
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return app.game.currentState == GameClass.eGameState_Title; } }, 5000);
        assertEquals(1, app.game.music);
        byte[] file = new byte[GameClass.SAVE_GAME_SIZE];
        app.fileLoad(file);
        assertEquals(1, file[GameClass.MUSIC_VOLUME_OFFSET]);
        // Any key, here RIGHT, leaves the title for the main menu.
        Emulator.press(Emulator.RIGHT);
        Emulator.waitForMenu(Menu.Menu_Main);
        assertEquals(GameClass.eGameState_Frontend, app.game.currentState);
        assertEquals("Jouer", app.menu.Menu_Strings[0]);
    }

    @Test
    public void t4_mainMenuOptionsHelpAboutQuit()
    {
        // Options: music toggles and is saved; no vibration entry on this host; back to the menu
        Emulator.choose(1);
        Emulator.waitForMenu(Menu.Menu_Config);
        assertEquals("Langue", app.menu.Menu_Strings[1]);
        // Slot 0 of Options toggles music, here from 1 to 0.
        Emulator.choose(0);
        assertEquals(0, app.game.music);
        Emulator.press(Emulator.RSK);
        Emulator.waitForMenu(Menu.Menu_Main);
        // Help has three pages, About two; back returns to the main menu
        Emulator.choose(2);
        Emulator.waitForMenu(Menu.Menu_Help0);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForMenu(Menu.Menu_Help1);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForMenu(Menu.Menu_Help2);
        // The last help page shows no '#' left in its text.
        assertTrue(app.menu.Menu_Strings[0].indexOf('#') < 0);
        Emulator.press(Emulator.RSK);
        Emulator.waitForMenu(Menu.Menu_Main);
        Emulator.choose(3);
        Emulator.waitForMenu(Menu.Menu_About0);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForMenu(Menu.Menu_About1);
        Emulator.press(Emulator.RSK);
        Emulator.waitForMenu(Menu.Menu_Main);
        // Quit: No goes back, Yes ends the game
        Emulator.choose(4);
        Emulator.waitForMenu(Menu.Menu_Quit);
        // Slot 1 of the quit menu is No and returns to the main menu; slot 0 below is Yes.
        Emulator.choose(1);
        Emulator.waitForMenu(Menu.Menu_Main);
        Emulator.choose(4);
        Emulator.waitForMenu(Menu.Menu_Quit);
        Emulator.choose(0);
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return !app.t.isAlive(); } }, 5000);
        // Quitting ends the game thread and sets the exit flag.
        assertTrue(app.exit);
    }
}
