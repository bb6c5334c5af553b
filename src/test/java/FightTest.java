/*
 * Plays stage 4, whose opening cut scene leads into a fighting game, with the tests running in
 * name order on one shared game. bout starts a round with select, then either strikes when the
 * arrow nears the sweet spot or lets the round run out, and waits for its result. Seven lost bouts
 * lose the fight, and select restarts it with full power for the player. Seven won bouts followed
 * by a well-timed press win it, mark the combat event complete and move on to area 1.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 4: the fight scene at the start, a lost fight retried, then a won one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest
{
    static CompassMIDlet app;

    @BeforeClass
    public static void startGame()
    {
        app = Emulator.startAtMainMenu("CompassMIDlet.jad");
        // Unlocks stage 4 so that start-menu slot 6 = 2 + 4 is selectable, the same arithmetic as
        // Emulator.startStage.
        app.game.availableStage = 4;
        Emulator.choose(0);
        Emulator.waitForMenu(Menu.Menu_StartGame);
        Emulator.choose(6);
    }

    static GameControl gc()
    {
        return app.game.gamecontrol;
    }

    static Fight fight()
    {
        return gc().fight;
    }

    /** Starts a bout and strikes when the arrow is just short of the window, or never. */
    static void bout(boolean strike)
    {
        // Each bout starts with select from the start-bout state and then switches to the fight
        // state.
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return fight().fightState == Fight.FIGHT_STATE_START_BOUT; } }, 5000);
        Emulator.press(Emulator.SELECT);
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return fight().fightState == Fight.FIGHT_STATE_FIGHT; } }, 2000);
        while (strike && fight().fightState == Fight.FIGHT_STATE_FIGHT)
        {
            // The distance still left before the arrow reaches the sweet spot; a press at 5000 or
            // less lands just short of the window.
            int gap = fight().sweetSpotPosition - fight().fightArrowX;
            if (gap <= 5000)
            {
                Emulator.press(Emulator.SELECT);
                break;
            }
            Emulator.frames(1);
        }
        // Relies on the result state and every state after it comparing greater than or equal to
        // FIGHT_STATE_RESULT.
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return fight().fightState >= Fight.FIGHT_STATE_RESULT; } }, 5000);
    }

    @Test
    public void t1_fightSceneAtTheStageStart()
    {
        Emulator.waitForControlState(GameControl.eGameControlState_Cut);
        assertEquals(4, gc().stageNumber);
        assertTrue(gc().cutSceneCombatFlag);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForControlState(GameControl.eGameControlState_Fight);
    }

    @Test
    public void t2_lostBoutsLoseTheFightAndItIsRetried()
    {
        // Seven unanswered bouts, each won by the enemy, are enough to lose the fight.
        for (int i = 0; i < 7; i++)
        {
            bout(false);
            assertEquals(Fight.FIGHT_ENEMY, fight().fightWinner);
        }
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return fight().fightState == Fight.FIGHT_STATE_FINISHED; } }, 3000);
        Emulator.frames(2);
        assertFalse(gc().wonFightingGame);
        Emulator.press(Emulator.SELECT);
        // Select after a lost fight restarts it at once: back to the start-bout state, with the
        // player's power at MAX_POWER.
        assertEquals(Fight.FIGHT_STATE_START_BOUT, fight().fightState);
        assertEquals(fight().MAX_POWER, fight().fightPower[Fight.FIGHT_PAN]);
    }

    @Test
    public void t3_wonFightGoesOnToTheNextArea() throws InterruptedException
    {
        // Seven timed strikes, each won by the player, decide the fight.
        for (int i = 0; i < 7; i++)
        {
            bout(true);
            assertEquals(Fight.FIGHT_PAN, fight().fightWinner);
        }
        // a press counts two updates later: with two result updates left it lands on the update
        // that finishes the fight, before anything is drawn
        while (fight().fightCount[Fight.FIGHT_PAN] > 2)
        {
            Emulator.frames(1);
            // The extra sleep slows polling so that the count is read close to the moment it
            // reaches 2.
            Thread.sleep(25);
        }
        Emulator.press(Emulator.SELECT);
        Emulator.waitForControlState(GameControl.eGameControlState_Cut);
        assertTrue(gc().wonFightingGame);
        // Winning also marks the combat event completed, not just the wonFightingGame flag.
        assertTrue(gc().GameControl_IsEventCompleted(GameControl.EVENT_IOREK_WON_COMBAT));
        Emulator.press(Emulator.SELECT);
        // Select on the cut scene after the win loads area 1, where normal play resumes.
        Emulator.waitUntil(new Emulator.Check() { public boolean ok() { return gc().areaNumber == 1; } }, 5000);
        Emulator.waitForControlState(GameControl.eGameControlState_Normal);
    }
}
