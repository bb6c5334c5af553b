/*
 * Runs the shipped stage data through Map and AI directly on a GameControl the test builds itself,
 * with no game loop. open() unloads the current area, stores the new stage and area numbers in gc,
 * and then opens the map and the player. walkTo() moves the player along the floor one charWidth
 * at a time and asserts that no rise is higher than a block. step() uses walkTo() to reach a door
 * or an edge, checks that the exit fires, and opens the area that the exit names. The fields are
 * static and shared, so each path test begins with start().
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped levels through Map's own calls, on a map and player of the test's own: every area
 * opens, and each stage's path can be walked from its start to its final scene.
 */
public class MapRulesTest
{
    /**
     * These codes are compared with gc.levelDirection after an edge exit, so they must match the
     * game's values; DOOR is only this test's marker for leaving through a door.
     */
    static final int LEFT = 0;
    static final int RIGHT = 2;
    static final int DOOR = 4;

    static GameControl gc;
    static Map map;
    static AI ai;

    @BeforeClass
    public static void startGame()
    {
        CompassMIDlet app = Emulator.startAtMainMenu("CompassMIDlet.jad");
        gc = new GameControl();
        gc.GameControl_InitClass(app);
        // Map and player are set on gc before Player_initClass and Map_initClass, each of which is
        // given gc.
        gc.map = map = new Map();
        gc.ai = ai = new AI();
        ai.Player_initClass(gc);
        map.Map_initClass(gc);
    }

    static void open(int stage, int area)
    {
        // The stage and area go into gc rather than into the open calls, which take no arguments;
        // the old area is unloaded first.
        map.Map_UnloadArea();
        gc.stageNumber = (byte) stage;
        gc.areaNumber = (byte) area;
        map.Map_OpenArea();
        ai.Player_OpenArea();
    }

    /** Walks the ground to x: no step up is higher than the block a jump climbs. */
    static void walkTo(int x)
    {
        // The loop stops at the first position at or past x, so the player can end up less than
        // one charWidth beyond it.
        int dir = (x > ai.playerMapX) ? map.charWidth : -map.charWidth;
        int floor = map.Map_GetFloor(ai.playerMapX, ai.playerMapY - map.blockWidth, 0);
        while ((x - ai.playerMapX) * dir > 0)
        {
            ai.playerMapX += dir;
            // Each search starts blockWidth plus charWidth above the current floor; smaller y is
            // higher, so with blockWidth 16 a step from 200 to 190 passes and a step from 200 to
            // 180 fails.
            int next = map.Map_GetFloor(ai.playerMapX, floor - map.blockWidth - map.charWidth, 0);
            assertTrue("stage " + gc.stageNumber + " area " + gc.areaNumber + " x " + ai.playerMapX, floor - next <= map.blockWidth);
            floor = next;
        }
        // playerMapY is only written once the walk is done.
        ai.playerMapY = floor;
    }

    static void step(int how, int x, int nextArea)
    {
        if (how == DOOR)
        {
            // Door columns are 24-unit build cells walked to their centre, so column 5 is build x
            // 132.
            walkTo(gc.renderer.convertCoordToVirtual(x * 24 + 12));
            // At a door Map_CheckExit reports no exit itself but sets playerCanExitUp;
            // Map_SetPlayerCentreExit then leaves the target in forceNewArea.
            assertFalse(map.Map_CheckExit());
            assertTrue(ai.playerCanExitUp);
            map.Map_SetPlayerCentreExit();
        }
        else
        {
            // x is ignored for edges; the left target is blockWidth / 2 - 1, which is 7 for
            // blockWidth 16.
            int edge = (how == RIGHT) ? map.layer1VirtualWidth - map.blockWidth / 2 : map.blockWidth / 2 - 1;
            walkTo(edge);
            assertTrue(map.Map_CheckExit());
            assertEquals(how, gc.levelDirection);
        }
        assertEquals(nextArea, gc.forceNewArea);
        open(gc.stageNumber, gc.forceNewArea);
    }

    static void start(int stage)
    {
        ai.newGame = true;
        open(stage, Map.startArea[stage]);
        assertEquals(2, gc.renderer.convertCoordToBuild(ai.playerMapX) / 12);
    }

    static void finalScene(int hx, int hy)
    {
        // hx and hy are 12-unit build columns and rows, so (31, 8) means build x 378 and a floor y
        // from 96 to 107.
        walkTo(gc.renderer.convertCoordToVirtual(hx * 12 + 6));
        assertEquals(hy, gc.renderer.convertCoordToBuild(ai.playerMapY) / 12);
    }

    @Test
    public void everyAreaOfEveryStageOpens()
    {
        for (int stage = 0; stage < Map.stage_exits.length; stage++)
        {
            byte[] exits = Map.stage_exits[stage];
            // Each stage_exits entry is six bytes whose first byte is an area number; repeated
            // areas are opened again.
            for (int i = 0; i < exits.length; i += 6)
            {
                open(stage, exits[i]);
                assertTrue(map.layerWidth[0] >= 12 && map.layerHeight[0] >= 12);
                assertTrue(map.layerHeight[1] >= 10 && map.Map_FloorInCentre < map.layer1VirtualHeight);
            }
        }
    }

    @Test
    public void stage0PathReachesItsFinalScene()
    {
        start(0);
        step(RIGHT, 0, 1);
        finalScene(31, 8);
    }

    @Test
    public void stage1PathNeedsTheKeyForItsDoor()
    {
        start(1);
        step(LEFT, 0, 0);
        step(RIGHT, 0, 3);
        step(RIGHT, 0, 6);
        step(RIGHT, 0, 8);
        step(RIGHT, 0, 11);
        step(RIGHT, 0, 12);
        walkTo(gc.renderer.convertCoordToVirtual(5 * 24 + 12));
        // This is door column 5 of area 12, checked before the key is collected, so no upward exit
        // is offered.
        map.Map_CheckExit();
        assertFalse(ai.playerCanExitUp);
        gc.GameControl_SetEventCompleted(GameControl.EVENT_COLLECT_KEY);
        step(DOOR, 5, 14);
        step(RIGHT, 0, 15);
        step(RIGHT, 0, 16);
        step(RIGHT, 0, 17);
        step(RIGHT, 0, 13);
        finalScene(70, 34);
    }

    @Test
    public void stage2PathGoesThroughDoorsAndTheAddedExit()
    {
        start(2);
        step(DOOR, 13, 1);
        step(DOOR, 19, 2);
        step(DOOR, 40, 3);
        step(RIGHT, 0, 5);
        finalScene(110, 18);
        step(LEFT, 0, 3);
    }

    @Test
    public void stage3PathTakesTheRightExitsOfTwo()
    {
        start(3);
        step(LEFT, 0, 1);
        step(LEFT, 0, 0);
        step(RIGHT, 0, 3);
        step(RIGHT, 0, 4);
        step(RIGHT, 0, 6);
        step(RIGHT, 0, 8);
        step(RIGHT, 0, 9);
        step(RIGHT, 0, 10);
        step(RIGHT, 0, 11);
        finalScene(28, 16);
        // the scene after the won fight is out of reach
        walkTo(gc.renderer.convertCoordToVirtual(40 * 12 + 6));
        assertTrue(gc.renderer.convertCoordToBuild(ai.playerMapY) / 12 != 10);
        step(LEFT, 0, 10);
        step(LEFT, 0, 9);
        step(LEFT, 0, 7);
        step(LEFT, 0, 5);
        finalScene(6, 18);
    }

    @Test
    public void stage4PathStartsOnTheFightScene()
    {
        start(4);
        assertEquals(2, gc.renderer.convertCoordToBuild(ai.playerMapY) / 12);
        step(RIGHT, 0, 1);
        step(RIGHT, 0, 2);
        finalScene(9, 9);
    }
}
