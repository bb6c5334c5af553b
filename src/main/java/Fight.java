/**
 * Runs a two-combatant fighting mini-game in which each bout is decided by timing a key press
 * against a moving meter. Fight_initClass must run first: it loads the sprites and gives both
 * sides full power. Then Fight_Update and Fight_Render are called each frame and share the state
 * fields. Fight_Update drives a state machine: both sides wander, a key starts a bout, an arrow
 * sweeps toward a sweet spot, and the chosen winner charges the loser and cuts its power.
 * Fight_Render draws the scene and also eases the sweet spot's size. Fight_Close unloads the
 * images and passes the outcome to the map or AI.
 */
public final class Fight
{
    public GameControl     gamecontrol;
    public GameClass       game;
    public Renderer        renderer;

    public Map             map;

    public CompassMIDlet   theApp;
    public AI              ai;

    /**
     * A value of 1 selects the "fbs"/"fbg" sprite set, the ice-bear and Iorek attack sounds and a
     * 14000 lift of mapY. Any other value selects the other set and sounds and a 10000 lift.
     */
    public int             fightAnimal;
    /**
     * Counts updates spent in the won FINISHED state; once it passes PAUSE_AFTER_FIGHT,
     * Fight_Update returns false without a key press.
     */
    public int             waitForSwitch = 0;



    /* range of frames a combatant wanders before picking a new target */
    public static final int STALK_COUNT_HI = 30;
    /**
     * Fight_Update draws each wander countdown as randomNumberLimit(HI - LO) offset by LO.
     */
    public static final int STALK_COUNT_LO = 15;

    /* distance the losing combatant is knocked back */
    public static final int FIGHT_HIT_DX = 2000;

    /* absolute max and min combatant positions */
    public static final int FIGHT_MAX_X = 6000;
    /**
     * Positions are offsets from the screen centre that grow outward for both sides, because
     * Fight_Render mirrors Pan to the left. Wander targets come from an 8000-wide span starting at
     * -2000.
     */
    public static final int FIGHT_MIN_X = -2000;

    /* movement distances */
    public static final int FIGHT_STALK_SPEED = 4;
    public static final int FIGHT_ATTACK_SPEED = 2;

    /* sprite indexes */
    public static final int FIGHT_HITLOW = 0;
    public static final int FIGHT_HITHIGH = 1;
    public static final int FIGHT_CROUCH1 = 2;
    public static final int FIGHT_CROUCH2 = 3;
    public static final int FIGHT_HIT = 4;
    /**
     * Each sprite sheet holds this many frames side by side, so one frame's width is the sheet
     * width divided by 5.
     */
    public static final int FIGHT_FRAMES = 5;

    /* vertical movement of a cloud effect per frame */
    public static final int CLOUD_DY = -200;

    /* states */
    public static final int FIGHT_STATE_START_BOUT = 0;
    /**
     * Fight_Update runs its wander code for every state up to FIGHT_STATE_FIGHT, so this numeric
     * order matters.
     */
    public static final int FIGHT_STATE_FIGHT = 1;
    public static final int FIGHT_STATE_ATTACK = 2;
    public static final int FIGHT_STATE_RESULT = 3;
    public static final int FIGHT_STATE_FINISHED = 4;

    /* combatant indexes */
    public static final int FIGHT_PAN = 0;
    /**
     * The two indexes are 0 and 1, so x ^ 1 always gives the other combatant.
     */
    public static final int FIGHT_ENEMY = 1;

    /* visual effects */
    public static final int NUM_EFFECTS = 8;
    public static final int EFFECT_FRAMES = 3;
    /**
     * An effect frame is effectCount >> 3, so each frame shows for 8 updates. An effect expires at
     * count 24, when 24 >> 3 reaches EFFECT_FRAMES.
     */
    public static final int EFFECT_FRAME_SPEED = 3;
    public static final int FIGHT_EFFECT_NONE = 0;
    public static final int FIGHT_EFFECT_CLOUD = 1;
    /**
     * Type values index effectImage directly, which has EFFECT_FRAMES (3) slots, so types 1 and 2
     * fit and slot 0 stays unused.
     */
    public static final int FIGHT_EFFECT_BLOOD = 2 ;

    public static final int PAUSE_AFTER_FIGHT = 80;

    /* enemy types */
    public static final int FIGHT_ENEMY_FOX = 0;
    public static final int FIGHT_ENEMY_WOLVERINE = 1;
    public static final int FIGHT_ENEMY_SNOWCAT = 2;
    public static final int FIGHT_ENEMY_TERRIER = 3;
    public static final int FIGHT_ENEMY_MONKEY = 4;
    public static final int FIGHT_ENEMY_BEAR = 5;

    public static final int FIGHT_FRAME_SPEED = 0xffff / FIGHT_FRAMES;

    /* power bar layout */
    public static final int POWER_BAR_WIDTH = 25000;
    public static final int POWER_BAR_HEIGHT = 5000;
    public static final int POWER_BAR_X = 3000;
    public static final int POWER_BAR_Y = 3000;
    public static final int POWER_DY = 10000;

    public static final int FIGHT_RESULT_COUNT = 4;
    /**
     * From MAX_POWER (65535), six lost bouts leave 5535, which is still >= 0. The seventh leaves
     * -4465 and ends the fight.
     */
    public static final int FIGHT_POWER_REDUCE = 10000;

    /**
     * fighty is the ground line: sprites are drawn with their bottom edge at this y.
     */
    public int         fightState, fighty;
    public int[]       fightWidth = new int[2];
    public int[]       fightFrame = new int[2];
    public int         panX, enemyX;
    /**
     * Parallel arrays form a pool of NUM_EFFECTS slots; a slot whose effectType is
     * FIGHT_EFFECT_NONE is free.
     */
    public int[]       effectX = new int [NUM_EFFECTS], effectY = new int [NUM_EFFECTS], effectType = new int [NUM_EFFECTS];
    public int[]       effectCount = new int [NUM_EFFECTS], effectImage = new int [EFFECT_FRAMES];
    public int         effectWidth;

    public int         panImage, panHeight, panCount, panIcon, iconWidth;
    public int         enemyImage, enemyHeight, enemyIcon, enemyCount;
    /**
     * Gates the attack sound and vibration so they fire once per attack. ATTACK clears it on its
     * first update and RESULT sets it again.
     */
    public boolean     doEffects = true;

    /* turn based power system data */
    public int[]       fightX = new int[2];
    public int[]       fightTargX = new int[2];
    /**
     * Serves two purposes: a wander countdown while fighting, and for the winner a delay counter
     * during FIGHT_STATE_RESULT.
     */
    public int[]       fightCount = new int[2];
    public int[]       fightPower = new int[2];


    public int         MAX_POWER = 0xffff;
    public int         fightWinner;

    public int         mapX, mapY;

/*** MOVING METER GAME DATA ****/
    public int         sweetSpotTargSize, sweetSpotSize, sweetSpotPosition, sweetSpotColour;
    /**
     * This is the half-width the sweet spot grows to (5000). An arrow counts as a hit when its
     * distance from the centre is below the current half-width.
     */
    public static final int SWEET_SPOT_SIZE = 20000 / 4;
    public static final int sweetSpotColours[] = {0x90, 0xac, 0xe0, 0xfe};

    public static final int SWEET_SPOT_RED = 0;
    public static final int SWEET_SPOT_GREEN = 1;
    public static final int SWEET_SPOT_YELLOW = 2;
    /**
     * Entries are read in pairs at index colour*2 as red and green multipliers. Red gives c<<16,
     * green gives c<<8, and yellow gives both, so an intensity of 0xe0 as yellow yields 0xe0e000.
     */
    public static final int sweetSpotColourShifts[] = {1<<16, 0, 1<<8, 0, 1<<16, 1<<8};

    public static final int SWEET_SPOT_GROW_SPEED = 1;

    public static final int SWEETSPOT_SECTIONS = 4;

    public static final int SWEETSPOT_STATE_GROW = 0;
    public static final int SWEETSPOT_STATE_SHRINK = 1;
    /***** TIME BASED GAME DATA****/
    public int         fightMeterButton = 1;
    public int         fightArrowX;

    /**
     * Evaluates to 2000 virtual units per update.
     */
    public static final int FIGHT_ARROW_MOVE_SPEED = 2048 * 1000 / 1024;
    /**
     * Serves as both the arrow triangle's half-width and its height, and as the start offset that
     * places the arrow fully off the left edge.
     */
    public static final int MOVE_METER_DY = 3000;

    public static final int FIGHT_ARROW_COLOUR = 0xff0000;

    /*** END OF TIME BASED GAME DATA ****/



    public final void Fight_initClass(GameControl newgamecontrol, int newfightAnimal)
    {
        // Copies the shared collaborators from gamecontrol, so it must run before Fight_Update,
        // Fight_Render or Fight_Close. fightX and fightCount start at 0, so the first update's
        // countdown drops below zero and picks fresh wander targets.
        gamecontrol = newgamecontrol;
        game = gamecontrol.game;
        renderer = gamecontrol.renderer;
        theApp = gamecontrol.theApp;
        ai = gamecontrol.ai;
        map = gamecontrol.map;

        fightAnimal = newfightAnimal;

        mapX = (map.mapX);

        if (fightAnimal == 1)
        {
            enemyImage = renderer.RFM_ILoad("fbs");
            panImage = renderer.RFM_ILoad("fbg");
            enemyIcon = renderer.RFM_ILoad("fbsicon");
            panIcon = renderer.RFM_ILoad("fbgicon");
            mapY = (map.mapY ) - 14000;
        }
        else
        {
            enemyImage = renderer.RFM_ILoad("w");
            panImage = renderer.RFM_ILoad("p");
            enemyIcon = renderer.RFM_ILoad("wicon");
            panIcon = renderer.RFM_ILoad("picon");
            mapY = (map.mapY ) - 10000;
        }

        // Frame width is the sheet width over FIGHT_FRAMES. Fight_Render multiplies it by the
        // frame index to choose the sheet column.
        fightWidth[FIGHT_ENEMY] = renderer.Renderer_GetSpriteWidthVirtual(enemyImage) / FIGHT_FRAMES;
        enemyHeight = renderer.Renderer_GetSpriteHeightVirtual(enemyImage);

        fightWidth[FIGHT_PAN] = renderer.Renderer_GetSpriteWidthVirtual(panImage) / FIGHT_FRAMES;
        panHeight = renderer.Renderer_GetSpriteHeightVirtual(panImage);
        iconWidth = renderer.Renderer_GetSpriteWidthVirtual(panIcon);

        fightState = FIGHT_STATE_START_BOUT;


        fightPower[0] = MAX_POWER;
        fightPower[1] = MAX_POWER;

        // The renderer performs the fade; this only starts it.
        renderer.Renderer_StartFade(Renderer.FADE_IN);

        // V_H is the same bottom value that places the menu bar in Fight_Render.
        fighty = Renderer.V_H - map.blockWidth ;

        effectImage[FIGHT_EFFECT_CLOUD] = renderer.RFM_ILoad("breath");
        effectImage[FIGHT_EFFECT_BLOOD] = renderer.RFM_ILoad("bloodsplat");

        // The cloud sheet's width over EFFECT_FRAMES gives the square frame size that blood
        // effects are also drawn with.
        effectWidth = renderer.Renderer_GetSpriteWidthVirtual(effectImage[FIGHT_EFFECT_CLOUD]) / EFFECT_FRAMES;


    }



    public final boolean Fight_Update()
    {
        // debounceKeyMap is read once, so every key test in this update sees the same snapshot.
        int     keyMap = game.debounceKeyMap;

        int     i;
        int     sfx;
/* allow user to background game here */
        if ((keyMap & (GameClass.KEY_SOFT2 | GameClass.KEY_CLR)) != 0)
        {
            // Returns true straight away, so nothing else advances on this update, including
            // effects.
            theApp.pauseApp();
            return true;
        }

        if (fightState <= FIGHT_STATE_FIGHT)
        {
            // Resetting both poses each update means any pose set later, such as during an attack,
            // holds only for that update.
            fightFrame[FIGHT_PAN] = FIGHT_CROUCH1;
            fightFrame[FIGHT_ENEMY] = FIGHT_CROUCH1;

/* wander placement and movement code */
            for (i = 0; i < 2; i++)
            {
                fightCount[i]--;
                if (fightCount[i] < 0)
                {
                    // A new random target and hold time are picked only when the countdown runs
                    // out. Between picks each side keeps stepping toward its current target.
                    fightTargX[i] = theApp.randomNumberLimit(FIGHT_MAX_X - FIGHT_MIN_X) + FIGHT_MIN_X;
                    fightCount[i] = theApp.randomNumberLimit(STALK_COUNT_HI - STALK_COUNT_LO) + STALK_COUNT_LO;
                }
                fightX[i] = theApp.moveTowards(fightTargX[i], fightX[i], FIGHT_STALK_SPEED);
            }

/* start the bout on a key press */
            if (fightState == FIGHT_STATE_START_BOUT)
            {
                if ((keyMap & (GameClass.KEY_SELECT | GameClass.KEY_SOFT1)) != 0)
                {
                    // Moves from START_BOUT to FIGHT; Fight_StartBout then resets the meter for
                    // the new bout.
                    fightState++;
                    fightWinner = FIGHT_PAN;
                    Fight_StartBout();
                }
    }
    else
    {

                fightArrowX += FIGHT_ARROW_MOVE_SPEED;
                // << binds tighter than |. With fightMeterButton at 5 the mask is KEY_5 | KEY_SELECT.
                // The arrow passing the right edge forces a result, so a bout cannot stall.
                if ((keyMap & (GameClass.KEY_0 << fightMeterButton | GameClass.KEY_SELECT)) != 0 ||(fightArrowX > Renderer.V_W))
                {
                    // With the spot centred at 40000 and half-width 5000, an arrow at 37000 gives
                    // a distance of 3000 and wins. An arrow at 45000 gives exactly 5000 and loses,
                    // since the test is strict. sweetSpotSize grows only in Fight_Render, so an
                    // early press faces a smaller spot.
                    if (theApp.abs(fightArrowX - sweetSpotPosition) < sweetSpotSize)
                    {
                        fightWinner = FIGHT_PAN;
                        sweetSpotColour = SWEET_SPOT_GREEN;
                    }
                    else
                    {
                        fightWinner = FIGHT_ENEMY;
                        sweetSpotColour = SWEET_SPOT_RED;
                    }

                    // Since offsets grow outward, adding FIGHT_HIT_DX sets the loser's knock-back
                    // target 2000 further from the centre.
                    fightTargX[fightWinner ^ 1] = fightX[fightWinner ^ 1] + FIGHT_HIT_DX;
                    fightState++;
                    // The spot jumps to four times its size and then shrinks toward 0 through
                    // Fight_Render's moveTowards, which shows the result colour.
                    sweetSpotSize <<= 2;
                    sweetSpotTargSize = 0;

                }
    }
}

        // These are separate ifs rather than an else-if chain. A state set above is handled again
        // in the same update, so a bout's first attack step runs on the same update as the
        // decision.
        if (fightState == FIGHT_STATE_ATTACK)
    {
        // dir mirrors effect x positions about the screen centre: -1 for Pan's side on the left,
        // +1 for the enemy's.
        int dir = -1;

        if (fightWinner == FIGHT_ENEMY)
        {
            dir = 1;
            if (doEffects == true)
            {
                sfx = (fightAnimal == 1 ? AudioClass.SFX_ICEBEAR_ATTACK : AudioClass.SFX_MONKEY_ATTACK);

                gamecontrol.audio.playSFX(sfx);
                game.GameControl_Vibrate(100);
            }
        }
        else
        if (doEffects == true)
        {
            sfx = (fightAnimal == 1 ? AudioClass.SFX_IOREK_ATTACK : AudioClass.SFX_PAN_ATTACK);
            gamecontrol.audio.playSFX(sfx);
        }
        doEffects = false;

        // A cloud is requested on every ATTACK update. With 8 slots that each live 24 updates,
        // later requests are dropped once the pool is full.
        Fight_InitEffect(((Renderer.V_W >> 1) + ((fightX[fightWinner] + fightWidth[fightWinner]) >> 1) * dir), fighty - effectWidth, FIGHT_EFFECT_CLOUD);
        // The winner's offset is driven toward the negated loser offset minus half the loser's
        // width. Because both offsets are mirrored about the centre, that point lies across the
        // loser's sprite.
        fightX[fightWinner] = theApp.moveTowards(-fightX[fightWinner ^ 1] - (fightWidth[fightWinner ^ 1]>>1), fightX[fightWinner], FIGHT_ATTACK_SPEED);
        fightX[fightWinner ^ 1] = theApp.moveTowards(fightTargX[fightWinner ^ 1], fightX[fightWinner ^ 1], FIGHT_ATTACK_SPEED);
        fightFrame[fightWinner] = FIGHT_HITHIGH;



        // The target from above lies past this quarter-width threshold, so the charge ends once
        // the winner has moved far enough into the loser.
        if (fightX[fightWinner] < -(fightX[fightWinner ^ 1] + (fightWidth[fightWinner ^ 1]>>2)))
        {
            fightState = FIGHT_STATE_RESULT;
            // The loser shows FIGHT_HIT (index 4), and the winner's counter becomes a 4-step
            // result delay. The RESULT block also runs in this same update, so the delay lasts 4
            // updates in total.
            fightFrame[fightWinner ^ 1] = FIGHT_FRAMES - 1;
            fightCount[fightWinner] = FIGHT_FRAMES - 1;
            fightPower[fightWinner ^ 1] -= FIGHT_POWER_REDUCE;
            Fight_InitEffect(( (Renderer.V_W >> 1) + fightX[fightWinner] * dir), fighty - (effectWidth<<1), FIGHT_EFFECT_BLOOD);
        }


    }

        if (fightState == FIGHT_STATE_RESULT)
    {
        doEffects = true;
        fightCount[fightWinner]--;

        if (fightCount[fightWinner] <= 0)
        {
            // A power of exactly 0 still allows another bout; only a negative value on either side
            // finishes the fight.
            fightState = fightPower[FIGHT_PAN] >= 0 && fightPower[FIGHT_ENEMY] >= 0 ? FIGHT_STATE_START_BOUT : FIGHT_STATE_FINISHED;
        }

    }

        if (fightState == FIGHT_STATE_FINISHED)
    {

        // The outcome is stored here before it is read, so a key pressed on the update that
        // finishes the fight sees it; Fight_Render stores the same value.
        gamecontrol.wonFightingGame = (fightWinner == FIGHT_PAN);
        // After a loss, a key press restores both powers and returns to START_BOUT. A win instead
        // waits for a key press or a timeout.
        if (gamecontrol.wonFightingGame == false)
        {
/* user presses a key to try again */
            if ((keyMap & (GameClass.KEY_SELECT | GameClass.KEY_SOFT1)) != 0)
            {
                fightState = FIGHT_STATE_START_BOUT;
                fightPower[FIGHT_PAN] = MAX_POWER;
                fightPower[FIGHT_ENEMY] = MAX_POWER;
            }
        }
        else
        {
/* user presses a key to finish or it times out */
            if ((keyMap & (GameClass.KEY_SELECT | GameClass.KEY_SOFT1)) != 0 || waitForSwitch++ > PAUSE_AFTER_FIGHT )
            {
                // The || short-circuits, so a key press skips the increment. Otherwise the
                // post-increment compares the old value, so from 0 the 82nd update here returns
                // false.
                return false;
            }
        }
    }

    // Effects age on every update that gets this far, whatever the fight state is.
    for (i = 0; i < NUM_EFFECTS; i++)
    {
        if (effectType[i] == FIGHT_EFFECT_NONE)
        {
            continue;
        }
        if (effectType[i] == FIGHT_EFFECT_CLOUD)
        {
            effectY[i] += CLOUD_DY;
        }
        effectCount[i]++;
        // Clearing the type frees the slot for Fight_InitEffect.
        if ((effectCount[i] >> EFFECT_FRAME_SPEED) >= EFFECT_FRAMES)
        {
            effectType[i] = FIGHT_EFFECT_NONE;
        }

    }

    return true;
}



/**
 * Each handle is unloaded only when non-zero and then zeroed, so a repeated call does not unload
 * it twice. The outcome relies on wonFightingGame, which Fight_Update and Fight_Render set. A won
 * fight on stage 3 changes AI data, a won fight on stage 4 moves to the next area's right exit,
 * and a loss reopens the area.
 */
public final void Fight_Close()
{
    if (enemyImage != 0)
    {
        renderer.RFM_IUnload(enemyImage);
        enemyImage = 0;
    }
    if (panImage != 0)
    {
        renderer.RFM_IUnload(panImage);
        panImage = 0;
    }

    if (enemyIcon != 0)
    {
        renderer.RFM_IUnload(enemyIcon);
        enemyIcon = 0;
    }
    if (panIcon != 0)
    {
        renderer.RFM_IUnload(panIcon);
        panIcon = 0;
    }

    if (effectImage[FIGHT_EFFECT_CLOUD] != 0)
    {
        renderer.RFM_IUnload(effectImage[FIGHT_EFFECT_CLOUD]);
        effectImage[FIGHT_EFFECT_CLOUD] = 0;
    }

    if (effectImage[FIGHT_EFFECT_BLOOD] != 0)
    {
        renderer.RFM_IUnload(effectImage[FIGHT_EFFECT_BLOOD]);
        effectImage[FIGHT_EFFECT_BLOOD] = 0;
    }

    if (gamecontrol.wonFightingGame == true)
    {
        if (gamecontrol.stageNumber == 3)
        {
            ai.AI_SetEsetData(3, 11, 2);
        }
        else
        if (gamecontrol.stageNumber == 4)
        {
            map.Map_GetNextAreaAndExit(Map.EXIT_AT_RIGHT);
        }
    }
    else
    {
        map.Map_OpenArea();

    }
}



/**
 * Draws back to front, so later calls overlay earlier ones. It also steps sweetSpotSize, so how
 * fast the meter grows and shrinks depends on render calls. It always returns true.
 */
public final boolean Fight_Render()
{
    int i, sectionSize;
    int colourShiftR, colourShiftG;
    int softKeys;
    int effectFrame, effectOffset;

    int     enemyFrameOffset = fightFrame[FIGHT_ENEMY] * fightWidth[FIGHT_ENEMY];

    renderer.Renderer_DrawClippedIndexedBmpVirtual(enemyImage, (Renderer.V_W >> 1) + fightX[FIGHT_ENEMY], fighty - enemyHeight, fightWidth[FIGHT_ENEMY], enemyHeight, enemyFrameOffset, 0, false);

// flip pan sprite!
    int     panFrameOffset = (FIGHT_FRAMES - fightFrame[FIGHT_PAN] - 1) * fightWidth[FIGHT_PAN];
    // Pan's sheet is read in reverse, so FIGHT_HITHIGH (1) uses column 3. The x position mirrors
    // the enemy's about the centre by subtracting both the offset and the frame width.
    renderer.Renderer_DrawClippedIndexedBmpVirtual(panImage, (Renderer.V_W >> 1) - fightX[FIGHT_PAN] - fightWidth[FIGHT_PAN], fighty - panHeight, fightWidth[FIGHT_PAN], panHeight, panFrameOffset, 0, false);

    /* draw background*/
    renderer.Renderer_FillRectVirtual(0, 0, Renderer.V_W, 10000, 0x000000);

/* draw health bars */
    Fight_DrawPowerBar(POWER_BAR_X, POWER_BAR_Y, 0, (fightPower[FIGHT_PAN] * POWER_BAR_WIDTH) >> 16);
    // The enemy bar drains from its left edge by shifting the green part right. At power 32768 the
    // width is 12500 and the offset is 12500. Pan's bar keeps offset 0 and drains from the right.
    Fight_DrawPowerBar(Renderer.V_W - POWER_BAR_X - POWER_BAR_WIDTH, POWER_BAR_Y, POWER_BAR_WIDTH - ((fightPower[FIGHT_ENEMY] * POWER_BAR_WIDTH) >> 16), (fightPower[FIGHT_ENEMY] * POWER_BAR_WIDTH) >> 16);

/* draw icons */
    renderer.Renderer_DrawBmpVirtual(panIcon, Renderer.V_W / 4 - (iconWidth >> 1), 13000);
    // The icons are centred at one quarter and three quarters of the screen width.
    renderer.Renderer_DrawBmpVirtual(enemyIcon, 3*Renderer.V_W / 4 - (iconWidth >> 1), 13000);


    // Blanks the 3000-high meter strip before the sweet spot sections are drawn over it.
    renderer.Renderer_FillRectVirtual(0, 0, Renderer.V_W, 3000, 0);

/* draw the time bar */
    sectionSize = sweetSpotSize/SWEETSPOT_SECTIONS;


    colourShiftR = sweetSpotColourShifts[(sweetSpotColour << 1)];
    colourShiftG = sweetSpotColourShifts[(sweetSpotColour << 1) + 1];

    sweetSpotSize = theApp.moveTowards(sweetSpotTargSize, sweetSpotSize, SWEET_SPOT_GROW_SPEED);
    for (i = 0; i < SWEETSPOT_SECTIONS; i++)
    {
        // sectionSize is taken before this frame's resize. At size 5000 the half-widths are 5000,
        // 3750, 2500 and 1250, drawn widest first, so the brightest colour (0xfe) ends up in the
        // centre.
        int sectionWidth = ((sweetSpotSize) -(i * (sectionSize)));
        renderer.Renderer_FillRectVirtual(sweetSpotPosition - sectionWidth, 0, (sectionWidth << 1), 3000, (sweetSpotColours[i] * colourShiftR) + (sweetSpotColours[i] * colourShiftG));
    }


    if (fightState == FIGHT_STATE_FIGHT)
    {
        // The triangle's apex sits at fightArrowX on the top edge, with its base 3000 lower and
        // spanning ±3000. It is drawn only while a bout is being timed.
        renderer.Renderer_FillTriVirtual(fightArrowX, 0, fightArrowX-MOVE_METER_DY, MOVE_METER_DY, fightArrowX+MOVE_METER_DY, MOVE_METER_DY, FIGHT_ARROW_COLOUR);
    }

// Border
	renderer.Renderer_DrawRect(0, renderer.convertYToBuild(0), renderer.convertCoordToBuild(Renderer.V_W) - 1, renderer.convertCoordToBuild(3000), 0xffffff);

    for (i = 0; i < NUM_EFFECTS; i++)
    {
        if (effectType[i] == FIGHT_EFFECT_NONE)
        {
            continue;
        }

        // Uses the same count >> 3 frame rule as Fight_Update's expiry test, so the frame index
        // stays below 3 while the slot is live.
        effectFrame = effectCount[i] >> EFFECT_FRAME_SPEED;
        effectOffset = effectFrame * effectWidth;

        renderer.Renderer_DrawClippedIndexedBmpVirtual(effectImage[effectType[i]], effectX[i], effectY[i], effectWidth, effectWidth, effectOffset, 0, false);

    }

    if (fightState == FIGHT_STATE_FINISHED)
    {


        String str;
        if (fightWinner == FIGHT_ENEMY)
        {
            str = game.gameStrings[GameClass.TEXT_FIGHTLOST];
            // Fight_Update has already stored this outcome for itself and Fight_Close.
            gamecontrol.wonFightingGame = false;
        }
        else
        {
            str = game.gameStrings[GameClass.TEXT_FIGHTWON];
            gamecontrol.wonFightingGame = true;
        }

        renderer.Renderer_DrawTextMultipleVirtual(str, Renderer.MEDIUM_FONT, Renderer.RTA_XC | Renderer.RTA_YC, 0xffffff, 0, 0, 0);
    }

    /* soft key flags */
    softKeys = 10;


    if (fightState == FIGHT_STATE_START_BOUT)
    {
        // Each soft-key value packs two fields, one in the high 16 bits and one in the low 16, for
        // Renderer_DrawSoftKeys. A lost fight has 6 in the low half rather than 10.
        softKeys = (5 << 16) | 10;
    }
    else if (fightState == FIGHT_STATE_FINISHED)
    {
        if (fightWinner == FIGHT_ENEMY)
        {
            softKeys = (1 << 16) | 6;
        }
        else
        {
            softKeys = (1 << 16) | 10;
        }
    }


    int panelHeight = renderer.Renderer_GetSpriteHeightVirtual(gamecontrol.hudMenubar);

    // The menu bar is aligned to the bottom of the virtual screen using its own height.
    renderer.Renderer_DrawBmpVirtual(gamecontrol.hudMenubar, 0, Renderer.V_H - panelHeight);
    renderer.Renderer_DrawSoftKeys(softKeys);

return true;
}




    /**
     * The full width is filled red, the green span runs from x + offset for width units, and a
     * white outline goes on top.
     */
    public final void Fight_DrawPowerBar(int x, int y, int offset, int width)
{
    renderer.Renderer_FillRectVirtual(x, y, POWER_BAR_WIDTH, POWER_BAR_HEIGHT, 0xff0000);


    renderer.Renderer_FillRectVirtual(x + offset, y, width, POWER_BAR_HEIGHT, 0x00ff00);

    renderer.Renderer_DrawRectVirtual(x, y, POWER_BAR_WIDTH, POWER_BAR_HEIGHT, 0xffffff);

}




    public final void Fight_StartBout()
{
    // The spot centre falls at 32000 plus a random offset below the limit of 25000. The arrow
    // starts off-screen and needs 18 steps of 2000 to reach 32000.
    sweetSpotPosition = theApp.randomNumberLimit(25000) + 32000;
    fightArrowX = -MOVE_METER_DY;
    // This gives the key mask KEY_0 << 5 (KEY_5) used by Fight_Update.
    fightMeterButton = 5;
    // The spot starts at size 0 and grows in Fight_Render toward SWEET_SPOT_SIZE. It shows yellow
    // until Fight_Update picks green or red.
    sweetSpotSize = 0;
    sweetSpotTargSize = SWEET_SPOT_SIZE;
    sweetSpotColour = SWEET_SPOT_YELLOW;
}



    /**
     * Fills the first free slot and returns. If all NUM_EFFECTS slots are busy, the request is
     * silently dropped.
     */
    public final void Fight_InitEffect(int x, int y, int type)
{
    int     i;

    for (i = 0; i < NUM_EFFECTS; i++)
    {
        if (effectType[i] == FIGHT_EFFECT_NONE)
        {
            effectType[i] = type;
            effectX[i] = x;
            effectY[i] = y;
            effectCount[i] = 0;
            return;
        }
    }
}

}
