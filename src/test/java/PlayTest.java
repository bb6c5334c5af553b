/*
 * Plays one session through the emulator. The tests share the static app and ai and run in name
 * order, and each one continues from where the previous one left the game. The session starts a
 * new game at stage 0, then jumps, scrolls and leaves by an edge. It continues through a one-time
 * cut scene and the final puzzle, answered wrongly and then rightly, to the stage menu that
 * progress unlocks. It ends with pause and exit, and with a fresh GameClass reloading the saved
 * data.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 0 played through to its puzzle, the stage menu after progress, pause and save data. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    static CompassMIDlet app;
    static AI ai;

    @BeforeClass
    public static void startGame()
    {
        app = Emulator.startAtMainMenu("CompassMIDlet.jad");
    }

    static GameControl gc()
    {
        // This is read on every call, so it returns whatever controller the running game holds at
        // that moment.
        return app.game.gamecontrol;
    }

    @Test
    public void t1_newGameStartsStageZero()
    {
        Emulator.choose(0);
        Emulator.waitForMenu(Menu.Menu_StartGame);
        // no progress yet: every stage is grey
        assertTrue((app.menu.Menu_flags[1] & Menu.IIF_NONSELECTABLE) != 0);
        Emulator.choose(0);
        Emulator.waitForControlState(GameControl.eGameControlState_Normal);
        // ai is taken once the stage is running and is reused by the later tests.
        ai = gc().ai;
        assertEquals(0, gc().stageNumber);
        assertEquals(0, gc().areaNumber);
    }

    @Test
    public void t2_walkJumpScrollAndLeaveByTheRightEdge()
    {
        Emulator.frames(5);
        assertTrue(ai.playerOnGround);
        assertEquals(2, app.renderer.convertCoordToBuild(ai.playerMapX) / 12);
        assertTrue(gc().hudMenubar != 0);
        int groundY = ai.playerMapY;
        // Holding UP for four frames must lift the player, since a smaller y is higher; after the
        // key is released, the test waits for the landing before it walks.
        Emulator.app.renderer.j2j_onKeyPressed(Emulator.UP);
        Emulator.frames(4);
        assertTrue(ai.playerMapY < groundY);
        Emulator.app.renderer.j2j_onKeyReleased(Emulator.UP);
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return ai.playerOnGround; } }, 3000);
        int x = ai.playerMapX;
        // The player walks until the map scrolls (mapX above 0) and then on until area 1 opens,
        // after which Normal is awaited again.
        Emulator.walkThrough(Emulator.RIGHT, GameClass.KEY_RIGHT, new Emulator.Check() { public boolean ok() { return gc().map.mapX > 0; } }, 20000);
        assertTrue(ai.playerMapX > x);
        Emulator.walkThrough(Emulator.RIGHT, GameClass.KEY_RIGHT, new Emulator.Check() { public boolean ok() { return gc().areaNumber == 1; } }, 30000);
        Emulator.waitForControlState(GameControl.eGameControlState_Normal);
        Emulator.frames(5);
        assertTrue(ai.playerOnGround);
        assertEquals(2, app.renderer.convertCoordToBuild(ai.playerMapX) / 12);
    }

    @Test
    public void t3_cutSceneAtItsPointOnce()
    {
        // area 1's first point is half block (13, 8), text 36
        assertFalse(Emulator.walk(Emulator.RIGHT, GameClass.KEY_RIGHT, new Emulator.Check() { public boolean ok() { return false; } }, 20000));
        Emulator.waitForControlState(GameControl.eGameControlState_Cut);
        assertEquals(36, gc().cut.cutTextId);
        Emulator.frames(2);
        assertTrue(gc().cut.cutStrings[36].length() > 0);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForControlState(GameControl.eGameControlState_Normal);
        // (13, 8) is the second point of area 1 in the table: bit 1
        assertEquals(2, ai.AI_GetEsetData(0, 1) & 7);
    }

    @Test
    public void t4_finalScenePuzzleWrongThenRight()
    {
        // The walk goes on until the queued state is a cut scene flagged final; SELECT on that
        // scene leads into the puzzle.
        Emulator.walkThrough(Emulator.RIGHT, GameClass.KEY_RIGHT, new Emulator.Check() { public boolean ok() {
            return gc().nextGameControlState == GameControl.eGameControlState_Cut && gc().cutSceneFinalFlag; } }, 30000);
        Emulator.waitForControlState(GameControl.eGameControlState_Cut);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForControlState(GameControl.eGameControlState_Puzzle);
        Puzzle puzzle = gc().puzzle;
        int question = puzzle.puzzleNumber;
        int answer = Puzzle.correctAnswers[question];
        // a wrong symbol: a new question comes
        Emulator.press(answer == 0 ? Emulator.DOWN : Emulator.UP);
        Emulator.press(Emulator.SELECT);
        // The first SELECT answers wrongly, so nothing unlocks and availableStage stays -1; the
        // next SELECT brings a different question.
        assertFalse(puzzle.puzzleResult);
        assertEquals(-1, app.game.availableStage);
        Emulator.press(Emulator.SELECT);
        assertTrue(puzzle.puzzleResult);
        assertTrue(question != puzzle.puzzleNumber);
        answer = Puzzle.correctAnswers[puzzle.puzzleNumber];
        // DOWN cycles the first icon until it shows the right answer.
        while (puzzle.icons[0] != answer)
        {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SELECT);
        assertEquals(Puzzle.PUZZLE_STATE_RESULT, puzzle.puzzleState);
        // A right answer unlocks stage 1 and shows the result state; SELECT then returns to the
        // stage menu.
        assertEquals(1, app.game.availableStage);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForMenu(Menu.Menu_StartGame);
    }

    @Test
    public void t5_stageMenuAfterProgress()
    {
        // stages 0 and 1 open, 2 to 4 grey; Continue sits on the cursor
        assertEquals(1, app.menu.menuPositionGroup1);
        assertEquals(0, app.menu.Menu_flags[3] & Menu.IIF_NONSELECTABLE);
        assertTrue((app.menu.Menu_flags[4] & Menu.IIF_NONSELECTABLE) != 0);
        // New game asks first; No goes back
        Emulator.choose(0);
        Emulator.waitForMenu(Menu.Menu_ConfirmNewGame);
        Emulator.choose(0);
        Emulator.waitForMenu(Menu.Menu_StartGame);
        // Continue starts the newest stage
        Emulator.choose(1);
        Emulator.waitForControlState(GameControl.eGameControlState_Normal);
        // Continue opens stage 1 at the area given by Map.startArea.
        assertEquals(1, gc().stageNumber);
        assertEquals(Map.startArea[1], gc().areaNumber);
    }

    @Test
    public void t6_pauseResumeAndExitToMainMenu() throws InterruptedException
    {
        Emulator.press(Emulator.RSK);
        Emulator.waitForMenu(Menu.Menu_Game_Menu);
        assertTrue(gc().inPause);
        Emulator.choose(0);
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return !gc().inPause; } }, 5000);
        Emulator.waitForControlState(GameControl.eGameControlState_Normal);
        // a system pause opens the same menu, also when a back press (it counts two updates
        // later) lands on its first update, before any menu is set up
        Emulator.frames(1);
        app.renderer.j2j_onKeyPressed(Emulator.RSK);
        Emulator.frames(1);
        // The sleep puts real time between the key press and pauseApp; after the release, the menu
        // must still come up and the game thread must stay alive.
        Thread.sleep(25);
        app.pauseApp();
        app.renderer.j2j_onKeyReleased(Emulator.RSK);
        Emulator.waitForMenu(Menu.Menu_Game_Menu);
        assertTrue(app.t.isAlive());
        // Item 3 of the game menu leads to the exit confirmation, where item 1 confirms.
        Emulator.choose(3);
        Emulator.waitForMenu(Menu.Menu_ConfirmExitToMainMenu);
        Emulator.choose(1);
        Emulator.waitForMenu(Menu.Menu_Main);
    }

    @Test
    public void t7_saveDataSurvivesARestart()
    {
        // Both loads must succeed, returning the stage unlocked in t4, the current music setting
        // and a savedLanguage of 0.
        GameClass restarted = new GameClass();
        restarted.theApp = app;
        assertTrue(restarted.gameLoad(true));
        assertTrue(restarted.gameLoad(false));
        assertEquals(1, restarted.availableStage);
        assertEquals(app.game.music, restarted.music);
        assertEquals(0, restarted.savedLanguage);
    }
}
