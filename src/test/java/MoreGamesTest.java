/*
 * Starts the app from a JAD with the up-sell entry switched on. Checks that main-menu item 1
 * carries the more-games text, that choosing it opens a screen whose first string is the no-push
 * up-sell text, and that RSK returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The "more games" entry of a JAD with ms-upSell 1 and a link. */
public class MoreGamesTest
{
    @BeforeClass
    public static void startGame()
    {
        Emulator.startAtMainMenu("src/test/resources/moregames.jad");
    }

    @Test
    public void moreGamesEntryOpensItsScreen()
    {
        CompassMIDlet app = Emulator.app;
        assertEquals(app.game.gameStrings[GameClass.TEXT_GET_MORE_GAMES], app.menu.Menu_Strings[1]);
        Emulator.choose(1);
        Emulator.waitForMenu(Menu.Menu_GetMoreGames);
        assertEquals(app.game.gameStrings[GameClass.TEXT_UPSELL_TEXT_NO_PUSH], app.menu.Menu_Strings[0]);
        Emulator.press(Emulator.RSK);
        Emulator.waitForMenu(Menu.Menu_Main);
    }
}
