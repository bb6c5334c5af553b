/*
 * Checks rules of the running game one at a time, on the app started at the main menu. The areas
 * covered are Core resource reads, result texts that must fit one line, the sine table, the
 * save-data byte layout, key translation, menu wrap-around, sounds that fail silently and the eset
 * bit store. Some tests build their own GameClass or AI on the shared app. menuCursorWrapsBothWays
 * relies on the main menu still having its cursor at 0.
 */
import static org.junit.Assert.*;

import com.dalderel.j2j.Core;
import com.dalderel.j2j.javax.microedition.media.mmapi.Manager;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the running game: resources, save layout, keys, menus, sound. */
public class RulesTest
{
    static CompassMIDlet app;

    @BeforeClass
    public static void startGame()
    {
        app = Emulator.startAtMainMenu("CompassMIDlet.jad");
    }

    @Test
    public void coreReadsResourceSlicesAndLines()
    {
        // Reading from offset 0 into a buffer of getResourceSize bytes returns the whole 512-byte
        // file.
        byte[] all = Core.getResourceAsByteArray("sin.bin", 0, new byte[Core.getResourceSize("sin.bin")]);
        assertEquals(512, all.length);
        // At offset 510 only two bytes remain, so only two slots are filled; slot 2 is then set to
        // 85, and slot 3 must still be 0.
        byte[] slice = Core.getResourceAsByteArray("sin.bin", 510, new byte[4]);
        slice[2] = 85;
        assertArrayEquals(new byte[] {all[510], all[511], 85, 0}, slice);
        // A resource that does not exist has size 0, and readUTF8Array returns null for one.
        assertEquals(0, Core.getResourceSize("missing.bin"));
        String[] lines = Core.readUTF8Array("e.utf8", false);
        assertEquals(75, lines.length);
        assertEquals("New game", lines[GameClass.TEXT_NEW_GAME]);
        assertEquals("Español", Core.readUTF8Array("s.utf8", false)[GameClass.TEXT_SPANISH]);
        assertNull(Core.readUTF8Array("x.utf8", false));
        // the PNG CRC of an IEND chunk
        assertEquals(0xAE426082, Core.crc32(new byte[] {0, 'I', 'E', 'N', 'D'}, 1, 4));
    }

    @Test
    public void puzzleAndFightResultsAreOneLineInEveryLanguage()
    {
        // drawn centred with RTA_YC, where a second line would land over the first
        int[] results = {GameClass.TEXT_GAMESAVED, GameClass.TEXT_GAMENOTSAVED, GameClass.TEXT_FIGHTWON, GameClass.TEXT_FIGHTLOST};
        for (int language = 0; language < GameClass.languageStrings.length; language++)
        {
            // Each language file is loaded fresh; every result must split into one line and be
            // narrower than Renderer.B_W.
            String[] strings = GameClass.loadStrings(GameClass.languageStrings[language]);
            for (int i = 0; i < results.length; i++)
            {
                String text = strings[results[i]];
                assertEquals(text, 1, app.renderer.createSplitStrings(text, new String[20], 0, 0));
                assertTrue(text, app.renderer.Renderer_GetStringWidth(text, 0) < Renderer.B_W);
            }
        }
    }

    @Test
    public void sineTableIsAFullTurn()
    {
        // 1 << 30 is a quarter of the 32-bit range and gives the peak of 4096. In the table, index
        // 768 holds -4096 and index 128 holds 2896, about 4096 times the sine of an eighth turn,
        // which fits 1024 entries per turn.
        assertEquals(0, app.cmSin(0));
        assertEquals(4096, app.cmSin(1 << 30));
        assertEquals(2896, CompassMIDlet.sinTable[128]);
        assertEquals(-4096, CompassMIDlet.sinTable[768]);
    }

    @Test
    public void saveLayoutKeepsSettingsAndProgressApart()
    {
        GameClass game = new GameClass();
        game.theApp = app;
        game.availableStage = 3;
        game.puzzleAnswered[2] = 1;
        game.music = 1;
        game.language = GameClass.GERMAN;
        // Settings (true) and progress (false) share one file. The header holds the saved flag and
        // the language, availableStage sits at SAVE_HEADER_SIZE, and puzzleAnswered follows it, so
        // entry 2 is at header + 1 + 2.
        assertTrue(game.gameSave(false));
        assertTrue(game.gameSave(true));
        byte[] file = new byte[GameClass.SAVE_GAME_SIZE];
        app.fileLoad(file);
        assertEquals(GameClass.GAME_SAVED, file[GameClass.GAME_SAVED_OFFSET]);
        assertEquals(3, file[GameClass.SAVE_HEADER_SIZE]);
        assertEquals(1, file[GameClass.SAVE_HEADER_SIZE + 1 + 2]);
        assertEquals(GameClass.GERMAN, file[GameClass.LANGUAGE_OFFSET]);
        // no stage reached: the progress flag goes and the stored progress is not read back
        game.availableStage = -1;
        game.gameSave(false);
        game.availableStage = 2;
        // The progress load reports false and leaves availableStage at 2, while the settings still
        // load and bring music 1 back.
        assertFalse(game.gameLoad(false));
        assertEquals(2, game.availableStage);
        assertTrue(game.gameLoad(true));
        assertEquals(1, game.music);
    }

    @Test
    public void keysTranslateToTheGameBits()
    {
        GameClass game = app.game;
        // Number keys carry both their digit bit and a direction or select bit.
        assertEquals(GameClass.KEY_UP | GameClass.KEY_2, game.translateKey('2'));
        assertEquals(GameClass.KEY_SELECT | GameClass.KEY_5, game.translateKey('5'));
        assertEquals(GameClass.KEY_SOFT1, game.translateKey(Emulator.LSK));
        assertEquals(GameClass.KEY_SOFT2, game.translateKey(Emulator.RSK));
        assertEquals(GameClass.KEY_LEFT, game.translateKey(Emulator.LEFT));
        assertEquals(GameClass.KEY_SELECT, game.translateKey(Emulator.SELECT));
    }

    @Test
    public void menuCursorWrapsBothWays()
    {
        assertEquals(Menu.Menu_Main, app.menu.currentMenu);
        assertEquals(0, app.menu.menuPositionGroup1);
        Emulator.press(Emulator.UP);
        // UP from the top wraps to maxMenuGroup1, and DOWN wraps back to 0.
        assertEquals(app.menu.maxMenuGroup1, app.menu.menuPositionGroup1);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, app.menu.menuPositionGroup1);
    }

    @Test
    public void refusedOrMissingSoundsStaySilent()
    {
        // Each refused or failed player leaves Manager in state 0, including a text file created
        // as MIDI.
        Manager.play(Manager.createPlayer("open-door.amr", "audio/amr"), false);
        assertEquals(0, Manager.getState());
        Manager.play(Manager.createPlayer("missing.mid", "audio/midi"), true);
        assertEquals(0, Manager.getState());
        Manager.play(Manager.createPlayer("e.utf8", "audio/midi"), false);
        Manager.stop();
        assertEquals(0, Manager.getState());
        app.game.music = 1;
        // With music on, all 26 effects and the tune are started; the open-door sound must not be
        // playing, and frames must keep advancing.
        for (int sfx = 0; sfx < 26; sfx++)
        {
            app.audio.playSFX(sfx);
        }
        app.audio.startTune();
        assertFalse(app.audio.isOpenDoorPlaying());
        int frame = app.game.frameCounter;
        Emulator.frames(3);
        assertTrue(app.game.frameCounter > frame);
        app.audio.stop();
    }

    @Test
    public void esetBitsAddUpAndResetClearsThem()
    {
        AI ai = new AI();
        ai.theApp = app;
        // Values set for one pair are ORed together, so 2 and then the item bit read back as both;
        // pair (3, 10) stays 0, and reset clears them.
        ai.AI_SetEsetData(3, 11, 2);
        ai.AI_SetEsetData(3, 11, 1 << AI.ESET_ITEM_SHIFT);
        assertEquals(2 | (1 << AI.ESET_ITEM_SHIFT), ai.AI_GetEsetData(3, 11));
        assertEquals(0, ai.AI_GetEsetData(3, 10));
        ai.AI_ResetEsetData();
        assertEquals(0, ai.AI_GetEsetData(3, 11));
    }
}
