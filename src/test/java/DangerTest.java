/*
 * Runs stage 1 on one shared game, so the test methods run in name order and each one starts where
 * the previous one left off. The key is collected and stays collected. A charged stone removes a
 * walker. A walker then costs a quarter of the player's health and knocks her back. Setting health
 * to zero twice leads through Continue and then Game over back to the intro.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 1: the key, a walker, a stone, lost courage, Continue and Game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DangerTest
{
    /**
     * Static because a single game, started once in startGame, serves all five tests.
     */
    static CompassMIDlet app;
    static AI ai;

    @BeforeClass
    public static void startGame()
    {
        app = Emulator.startAtMainMenu("CompassMIDlet.jad");
        // startStage(1) unlocks stage 1 and picks start-menu slot 2 + 1 = 3.
        ai = Emulator.startStage(1);
    }

    /**
     * Reads gamecontrol on each call instead of caching it.
     */
    static GameControl gc()
    {
        return app.game.gamecontrol;
    }

    @Test
    public void t1_keyIsTakenAndStaysTaken()
    {
        assertFalse(gc().GameControl_IsEventCompleted(GameControl.EVENT_COLLECT_KEY));
        Emulator.walkThrough(Emulator.RIGHT, GameClass.KEY_RIGHT, new Emulator.Check() { public boolean ok() {
            return gc().GameControl_IsEventCompleted(GameControl.EVENT_COLLECT_KEY); } }, 10000);
        // The item bit of event-set entry (1, 1) must be set once the key is taken.
        assertEquals(1 << AI.ESET_ITEM_SHIFT, ai.AI_GetEsetData(1, 1) & (1 << AI.ESET_ITEM_SHIFT));
        // Reloading the area's AIs must not bring the key back.
        ai.AI_SetupAndLoadAis();
        for (int i = 0; i < ai.numAis; i++)
        {
            assertTrue(ai.aiType[i] != AI.AI_TYPE_KEY);
        }
    }

    @Test
    public void t2_chargedStoneRemovesAWalker()
    {
        Emulator.walkThrough(Emulator.RIGHT, GameClass.KEY_RIGHT, new Emulator.Check() { public boolean ok() {
            // Stops with exactly one AI left and that AI less than 55 * AI.PX ahead, close enough
            // for the stone throw.
            return ai.numAis == 1 && ai.aiX[0] - ai.playerMapX < 55 * AI.PX; } }, 20000);
        // Holding select for 15 frames charges and throws the stone.
        Emulator.hold(Emulator.SELECT, 15);
        assertTrue(ai.stoneActive);
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return ai.numAis == 0; } }, 3000);
        assertEquals(ai.playermaxhp, ai.playerhp);
    }

    @Test
    public void t3_walkerHurtsAndKnocksBack()
    {
        // Walks back left until a walker hits the player, which should happen in area 0.
        Emulator.walkThrough(Emulator.LEFT, GameClass.KEY_LEFT, new Emulator.Check() { public boolean ok() { return ai.hitTimer > 0; } }, 30000);
        assertEquals(0, gc().areaNumber);
        // One hit costs a quarter of maximum health, in integer division: with a maximum of 100,
        // 100 * 3 / 4 = 75 remain.
        assertEquals(ai.playermaxhp * 3 / 4, ai.playerhp);
        // The knockback throws the player into the air.
        assertFalse(ai.playerOnGround);
    }

    @Test
    public void t4_noCourageContinueYesRestartsTheStage()
    {
        // Zero health is enough for the game to open the Continue menu, without any fight.
        ai.playerhp = 0;
        Emulator.waitForMenu(Menu.Menu_Continue);
        assertEquals(2, ai.playerLives);
        Emulator.choose(0);
        Emulator.waitForControlState(GameControl.eGameControlState_Normal);
        assertEquals(Map.startArea[1], gc().areaNumber);
        assertEquals(ai.playermaxhp, ai.playerhp);
        assertEquals(0, ai.AI_GetEsetData(1, 1));
        // After Continue the player stands at build column 2, since the converted X coordinate
        // divided by 12 is 2.
        assertEquals(2, app.renderer.convertCoordToBuild(ai.playerMapX) / 12);
    }

    @Test
    public void t5_thirdLossIsGameOver()
    {
        ai.playerhp = 0;
        Emulator.waitForMenu(Menu.Menu_Continue);
        Emulator.choose(0);
        Emulator.waitForControlState(GameControl.eGameControlState_Normal);
        // Second loss in this test, third in the class, so Game over comes instead of Continue.
        ai.playerhp = 0;
        Emulator.waitForMenu(Menu.Menu_GameOver);
        assertEquals(0, ai.playerLives);
        assertTrue(app.menu.menuBackgroundImage != 0);
        Emulator.frames(3);
        Emulator.press(Emulator.SELECT);
        // Select on the Game over screen leads back to the intro state.
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return app.game.currentState == GameClass.eGameState_Intro; } }, 5000);
    }
}
