/**
 * Runs in-game play as a state machine with two fields: other code requests a mode by writing
 * nextGameControlState, and GameControl_Update applies it at the start of its next call, closing
 * the puzzle, fight or cut-scene object when leaving that mode and creating one on entry, then
 * runs the per-frame logic of the current mode, which GameControl_Render then draws.
 * GameControl_OpenGame and GameControl_OpenArea load the map, AI and HUD resources for an area,
 * unloadArea releases them, and a pending area change travels through forceNewArea and
 * forceNewStage. While loading runs, a second thread executing run animates a loading screen;
 * startLoadingScreen starts it and joins it. Completed events are bits in eventsCompleted, and
 * custom cut scenes are found by place in the packed customCutScenes table.
 */
public final class GameControl implements Runnable {
    public CompassMIDlet theApp;
    public Renderer renderer;
    public AudioClass audio;
    public Puzzle puzzle;
    public Cut cut;
    public Fight fight;
    public Map map;
    public AI ai;
    public GameClass game;
    public Menu menu;
    public static final int eGameControlState_Normal = 0;
    public static final int eGameControlState_Menu = 1;
    public static final int eGameControlState_Event = 3;
    public static final int eGameControlState_Continue = 4;
    public static final int eGameControlState_CutScene = 5;
    public static final int eGameControlState_GameOver = 6;
    public static final int eGameControlState_Puzzle = 7;
    public static final int eGameControlState_Cut = 8;
    public static final int eGameControlState_Fight = 9;
    /**
     * Read only when leaving the fight state, at stage 3 area 11 or stage 4 area 0, to choose
     * between the win cut scene and restarting the stage.
     */
    public boolean wonFightingGame;
    public static final int EVENT_COLLECT_KEY = 0;
    public static final int EVENT_LYRA_AND_PAN = 1;
    public static final int EVENT_COLLECT_COURAGE = 2;
    public static final int EVENT_COLLECT_ARMOUR = 3;
    public static final int EVENT_MEET_IOREK = 4;
    public static final int EVENT_TOUCH_IOREK = 5;
    public static final int EVENT_CUTSCENE = 6;
    public static final int EVENT_ALCOVE = 7;
    public static final int EVENT_DOCK_LOCK_UNLOCKED = 8;
    public static final int EVENT_LOCK_CUT_SCENE_PLAYED = 9;
    public static final int EVENT_LOCK_NOKEY_PLAYED = 10;
    public static final int EVENT_BEWARE_WITCHES = 11;
    public static final int EVENT_IOREK_WON_COMBAT = 12;
    public static final int EVENT_PAN_WON_COMBAT = 14;
    public static final int EVENT_ICFINAL_A = 16;
    public static final int EVENT_ICFINAL_B = 17;
    public static final int EVENT_ICFINAL_C = 18;
    public static final int NUM_EVENTS = 19;
    /**
     * Bit set of completed events: event / 32 picks the word and event & 31 the bit, so one word
     * holds events 0 to 31 and a number of 32 or more would index past the array.
     */
    public int[] eventsCompleted = new int[1];
    public static final int CUTSCENE_NUM_STAGE_CUTSCENES = 4;
    public static final byte ccsOffsetA = 13;
    public static final byte ccsOffsetB = 6;
    public static final byte ccsOffsetC = 0;
    public static final byte ccsOffsetD = 8;
    public static final byte ccsOffsetE = 0;
    public static final byte ccsOffsetF = 8;
    public static final byte ccsOffsetG = 0;
    /**
     * Triples of place, point and ids words, decoded in GameControl_StartCustomCutScene; the
     * length must stay a multiple of three because that loop reads three entries per step.
     */
    public static final short[] customCutScenes = {0, 7442, 2049, 0, 1030, 2306, 0, 2820, 2307, 1, 5910, 2308, 1, 3336, 2340, 2, 1310, 517, 3, 2578, 2330, 8193, 7944, 2310, 65, 3856, 2328, 66, 5138, 2312, 76, 514, 2341, 8269, 17954, 2313, 128, 26640, 2314, 128, 23570, 1055, 128, 257, 1056, 128, 19986, 523, 129, 22290, 524, 131, 786, 525, 130, 15378, 526, 131, 28690, 550, 8325, 28178, 1295, 133, 28434, 1040, 8647, 1799, 2575, 194, 7952, 2321, 16587, 7184, 2322, 203, 10250, 2333, 199, 786, 1566, 8389, 1554, 2323, 256, 272, 1300, 257, 14, 1813, 2, 5406, 2327, 74, 2578, 2329, 76, 2832, 2331, 16640, 514, 2593, 257, 0, 2595, 256, 0, 2594, 258, 1799, 3367, 258, 2056, 1320, 8450, 2313, 2089};
    public byte areaNumber = 0;
    public byte stageNumber = 1;
    public short levelNumber = 0;
    public byte remapAreaNumber = 0;
    public byte remapStageNumber = 0;
    /**
     * -1 means no area change is pending; any other value makes the next normal-state update
     * unload the area and open this one.
     */
    public byte forceNewArea = -1;
    public byte forceNewStage = -1;
    public byte forcedDirection;
    public int gameState;
    /**
     * Set by GameControl_StartCustomCutScene from the matching table entry and passed to
     * Cut_initClass when the cut state is entered; the two flags also steer what follows the
     * scene.
     */
    public boolean cutSceneFinalFlag = false;
    public boolean cutSceneCombatFlag = false;
    public short cutSceneImageId = 0;
    public short cutSceneTextId = 0;
    public static final byte FORCED_OFF_TOP = 0;
    public static final byte FORCED_OFF_LEFT = 1;
    public static final byte FORCED_OFF_RIGHT = 2;
    public static final byte FORCED_OFF_BOTTOM = 3;
    /**
     * Recorded by GameControl_StartEvent, which also resets eventScreen to 0.
     */
    public byte currentEvent = 0;
    public byte eventPages = 0;
    public byte eventScreen = 0;
    public boolean isSave;
    public int oldLevelXOffset;
    public int newLevelPlayerScreenY;
    public int newLevelPlayerScreenX;
    public int levelDirection;
    public int newLevelScreenY;
    public int newLevelScreenX;
    public int oldLevelXAdjust;
    public int oldLevelYAdjust;
    public static final int STATS_PLAYER_STATS = 0;
    /**
     * Only GameControl_Update changes this, copying nextGameControlState once it has handled
     * leaving the old state.
     */
    public int currentGameControlState;
    /**
     * A request written here takes effect at the start of the next GameControl_Update, not
     * immediately.
     */
    public int nextGameControlState;
    /**
     * Used only in demo mode: gameTime is the played time, and gameStartTime is moved forward
     * while a menu is open so menu time is not counted.
     */
    public long gameStartTime;
    public long gameTime;
    public int percentCompleted;
    /**
     * Image handles where 0 means not loaded; they are loaded only when 0 and reset to 0 on
     * unload, so repeated opens do not load them twice.
     */
    public int loadBridgeImage = 0;
    public int backgroundImage = 0;
    /**
     * True only inside GameControl_OpenGame; while set, a pause caught during loading is dropped
     * instead of pausing the app.
     */
    public boolean bStartGame = true;
    public boolean trialOver = false;
    public boolean inPause = false;
    public int hudstoneSprite;
    public int hudX;
    public int hudY;
    public int hudMenubar;
    /**
     * HUD icons are loaded on first draw in Hud_Render and kept until Hud_Close, which sets these
     * back to 0.
     */
    public int hudKey = 0;
    public int hudIorekBelly = 0;
    public int hudIorekFoot = 0;
    public int hudIorekHand = 0;
    public int hudIorekHead = 0;
    public int hudIorekBrain = 0;
    public int courBack;
    public int courStart;
    public int courFinish;
    public int courPoint;
    public int courTail;
    /**
     * Hud_InitTextBox sets the string and a frame count of TEXT_BOX_ON_TIME; Hud_DrawTextBox draws
     * while the count is above 0 and lowers it by one per call.
     */
    public String Hud_TextBoxString = null;
    public int Hud_TextBoxTimer;
    public int textBoxLeftSprite;
    public int textBoxRightSprite;
    public int textBoxMidSprite;
    public static final int TEXT_BOX_X = 1000;
    public static final int TEXT_BOX_Y = 1000;
    public static final int TEXT_BOX_BORDER = 500;
    public static final int TEXT_BOX_BACK_COLOUR = 32896;
    public static final int TEXT_BOX_COLOUR = 16777215;
    public static final int TEXT_BOX_ON_TIME = 120;
    /**
     * Volatile because the loading thread polls it to know when to stop, while the main thread
     * writes it.
     */
    public volatile int loadingType;
    /**
     * Shared with the loading thread; cleared before each thread start and checked after the join
     * to decide whether to pause.
     */
    public volatile boolean catchedInPause = false;
    private Thread loadingThread;
    public static final int NO_LOADING = 0;
    public static final int LONG_LOADING = 1;
    public static final int SHORT_LOADING = 2;

    public GameControl() {
        this.map = new Map();
        this.ai = new AI();
    }

    /**
     * Takes the renderer, audio, game and menu from the app and drops the constructor's map and
     * AI, so GameControl_OpenGame, which recreates them when null, must run before Update or
     * Render touch them.
     */
    public final void GameControl_InitClass(CompassMIDlet theApp) {
        this.ai = null;
        this.map = null;
        this.theApp = theApp;
        this.renderer = this.theApp.renderer;
        this.audio = this.theApp.audio;
        this.game = this.theApp.game;
        this.menu = this.theApp.menu;
    }

    public final boolean GameControl_OpenGame() {
        this.bStartGame = true;
        // All event bits are cleared, so a new game starts with no events completed.
        this.theApp.zeroIntArray(this.eventsCompleted);
        this.renderer.RFM_Open();
        if (this.loadBridgeImage == 0) {
            this.loadBridgeImage = this.renderer.RFM_ILoad("loadbridge");
        }
        if (this.backgroundImage == 0) {
            this.backgroundImage = this.renderer.RFM_ILoad("bg");
        }
        this.gameState = 0;
        if (this.map == null) {
            this.map = new Map();
        }
        if (this.ai == null) {
            this.ai = new AI();
        }
        this.ai.newGame = true;
        this.ai.Player_initClass(this);
        this.map.Map_initClass(this);
        this.map.Map_SetupStage(this.game.startFromStage);
        this.game.gameSave(false);
        this.ai.Player_OpenGame();
        // Done before the loading thread starts, because run calls Player_Render on this AI from
        // its first frame.
        this.ai.Player_OpenSpriteForLoading();
        startLoadingScreen(LONG_LOADING);
        this.ai.AI_initClass(this);
        this.ai.AI_OpenGame();
        // The long loading screen is already running here, so GameControl_OpenArea neither starts
        // nor stops its own short one.
        GameControl_OpenArea();
        this.currentGameControlState = eGameControlState_Normal;
        this.gameStartTime = System.currentTimeMillis();
        this.forceNewArea = -1;
        this.forceNewStage = -1;
        // StartEvent stores event 0 with 3 pages and resets the event screen; the event state it
        // requests is overwritten on the next line, so play begins in the normal state.
        GameControl_StartEvent(0, 3);
        this.nextGameControlState = eGameControlState_Normal;
        this.currentGameControlState = this.nextGameControlState;
        // Joins the loading thread; bStartGame is still true, so a pause caught during loading
        // does not pause the app.
        startLoadingScreen(NO_LOADING);
        this.bStartGame = false;
        return true;
    }

    /**
     * Frees images, area data, map, AI, HUD icons and any open puzzle, cut scene or fight;
     * afterwards map and ai are null until GameControl_OpenGame runs again.
     */
    public final boolean GameControl_Close() {
        if (this.backgroundImage != 0) {
            this.renderer.RFM_IUnload(this.backgroundImage);
            this.backgroundImage = 0;
        }
        if (this.loadBridgeImage != 0) {
            this.renderer.RFM_IUnload(this.loadBridgeImage);
            this.loadBridgeImage = 0;
        }
        // Must come before map and ai are released, because it calls into both.
        unloadArea();
        this.map.Map_Close();
        this.map = null;
        this.ai.AI_CloseGame();
        this.ai.Player_Close();
        this.ai = null;
        Hud_Close();
        if (this.cut != null) {
            this.cut.Cut_Close();
            this.cut = null;
        }
        if (this.puzzle != null) {
            this.puzzle.Puzzle_Close();
            this.puzzle = null;
        }
        if (this.fight != null) {
            this.fight.Fight_Close();
            this.fight = null;
        }
        return true;
    }

    /**
     * Returns false only when leaving for the front end after a final puzzle, or from the normal
     * state when the renderer is not shown; every other path returns true.
     */
    public final boolean GameControl_Update() {
        // In demo mode, time spent in the menu or continue states is not counted: the
        // start time slides forward while gameTime stays fixed. After 60000 ms the trial flag is
        // set once and play returns to state 0, which then opens the in-game menu.
        if (this.theApp.demoMode) {
            if (this.currentGameControlState == eGameControlState_Menu || this.currentGameControlState == eGameControlState_Continue) {
                this.gameStartTime = System.currentTimeMillis() - this.gameTime;
            } else {
                this.gameTime = System.currentTimeMillis() - this.gameStartTime;
            }
            if (!this.trialOver && this.gameTime > 60000) {
                this.trialOver = true;
                this.nextGameControlState = eGameControlState_Normal;
            }
        }
        // Leaving a state is handled before the new one is entered, so its object is closed and
        // set to null before any replacement is created.
        if (this.nextGameControlState != this.currentGameControlState) {
            // The menu, game-over and continue states all show the menu, so it stays open when
            // moving into one of them.
            if (this.nextGameControlState != eGameControlState_Menu && this.nextGameControlState != eGameControlState_GameOver && this.nextGameControlState != eGameControlState_Continue) {
                this.menu.Menu_Close();
            }
            if (this.currentGameControlState == eGameControlState_Puzzle) {
                this.puzzle.Puzzle_Close();
                this.puzzle = null;
                // Returns before currentGameControlState is switched, handing control to the front
                // end.
                if (this.cutSceneFinalFlag) {
                    this.game.gameSave(false);
                    this.game.openStartGame = true;
                    this.game.nextState = GameClass.eGameState_Frontend;
                    return false;
                }
            }
            if (this.currentGameControlState == eGameControlState_Fight) {
                this.fight.Fight_Close();
                this.fight = null;
                boolean lostFight = false;
                // Only these two places end a fight with a win or loss; a fight elsewhere just
                // closes and play resumes in the requested state.
                if (this.stageNumber == 3 && this.areaNumber == 11) {
                    if (this.wonFightingGame) {
                        GameControl_SetEventCompleted(EVENT_PAN_WON_COMBAT);
                        // The cut-scene lookup writes nextGameControlState before the copy below,
                        // so a win goes straight into the cut state in this same update.
                        GameControl_StartCustomCutScene(3, 11, 40, 10, true);
                    } else {
                        lostFight = true;
                    }
                } else if (this.stageNumber == 4 && this.areaNumber == 0) {
                    if (this.wonFightingGame) {
                        GameControl_SetEventCompleted(EVENT_IOREK_WON_COMBAT);
                        GameControl_StartCustomCutScene(4, 0, 0, 0, true);
                    } else {
                        lostFight = true;
                    }
                }
                // a lost fight restarts the stage from its first area
                if (lostFight) {
                    this.ai.newGame = true;
                    // Map.startArea gives the first area of each stage; the forced change reloads
                    // it at the next normal-state update.
                    this.forceNewArea = Map.startArea[this.stageNumber];
                    this.forceNewStage = this.stageNumber;
                    this.nextGameControlState = eGameControlState_Normal;
                }
            }
            // A final cut scene on stage 4 unlocks stage 5 and leaves for the front end; on other
            // stages it leads to the puzzle. A non-final scene with the combat flag starts the
            // fight only while its event is not recorded. The stage 4, area 1 scene plays once,
            // guarded by EVENT_BEWARE_WITCHES.
            if (this.currentGameControlState == eGameControlState_Cut) {
                this.cut.Cut_Close();
                this.cut = null;
                if (this.cutSceneFinalFlag) {
                    if (this.stageNumber == 4) {
                        this.game.availableStage = 5;
                        this.game.gameSave(false);
                        this.game.openStartGame = false;
                        this.game.nextState = GameClass.eGameState_Frontend;
                    } else {
                        this.nextGameControlState = eGameControlState_Puzzle;
                    }
                } else {
                    if (this.stageNumber == 3 && this.areaNumber == 11 && !GameControl_IsEventCompleted(EVENT_PAN_WON_COMBAT) && this.cutSceneCombatFlag) {
                        this.cutSceneCombatFlag = false;
                        this.nextGameControlState = eGameControlState_Fight;
                    }
                    if (this.stageNumber == 4 && this.areaNumber == 0 && !GameControl_IsEventCompleted(EVENT_IOREK_WON_COMBAT) && this.cutSceneCombatFlag) {
                        this.cutSceneCombatFlag = false;
                        this.nextGameControlState = eGameControlState_Fight;
                    } else if (this.stageNumber == 4 && this.areaNumber == 1 && !GameControl_IsEventCompleted(EVENT_BEWARE_WITCHES)) {
                        GameControl_SetEventCompleted(EVENT_BEWARE_WITCHES);
                        GameControl_StartCustomCutScene(4, 1, 0, 0, true);
                    }
                }
            }
            // From here the new state is current, and a missing puzzle, fight or cut object for it
            // is created once.
            this.currentGameControlState = this.nextGameControlState;
            if (this.currentGameControlState == eGameControlState_Puzzle && this.puzzle == null) {
                // The area is unloaded before the puzzle is built, so normal play needs a forced
                // area change to have an area loaded again.
                unloadArea();
                this.puzzle = new Puzzle();
                this.puzzle.Puzzle_initClass(this, 0);
            }
            if (this.currentGameControlState == eGameControlState_Fight && this.fight == null) {
                this.fight = new Fight();
                // The fight is set up with 1 on stage 4 and 0 on every other stage.
                this.fight.Fight_initClass(this, this.stageNumber == 4 ? 1 : 0);
            }
            if (this.currentGameControlState == eGameControlState_Cut && this.cut == null) {
                this.cut = new Cut();
                this.cut.Cut_initClass(this, this.cutSceneFinalFlag, this.cutSceneImageId, this.cutSceneTextId);
            }
        }
        switch (this.currentGameControlState) {
            case eGameControlState_Normal:
                // The pending values are copied and cleared first; updates later in this frame can
                // then set a new request, which starts the fade-out below and is applied on the
                // next update.
                if (this.forceNewArea != -1) {
                    byte forceArea = this.forceNewArea;
                    byte forceStage = this.forceNewStage;
                    this.forceNewArea = -1;
                    this.forceNewStage = -1;
                    unloadArea();
                    this.areaNumber = forceArea;
                    this.stageNumber = forceStage;
                    GameControl_OpenArea();
                }
                if ((this.game.debounceKeyMap & (GameClass.KEY_SOFT2 | GameClass.KEY_CLR)) != 0) {
                    this.theApp.pauseApp();
                }
                if (this.theApp.cheats && (this.game.debounceKeyMap & (GameClass.KEY_SELECT | GameClass.KEY_5)) != 0 && AI.DEBUG_CAMERA) {
                    AI.DEBUG_CAMERA = false;
                    AI.debugCamera = 0;
                    this.game.debounceKeyMap &= ~(GameClass.KEY_SELECT | GameClass.KEY_5);
                }
                if (this.trialOver) {
                    this.ai.Player_Reset();
                    GameControl_InitInGameMenu(Menu.Menu_TrialOver);
                }
                this.map.Map_Update();
                Hud_Update();
                this.ai.AI_Update();
                this.ai.Player_Update();
                // A request made during this frame's map, AI or player update starts a fade-out
                // now; the area switch itself happens on the next call.
                if (this.forceNewArea != -1) {
                    this.renderer.Renderer_StartFade(Renderer.FADE_OUT);
                }
                // Normal play reports whether the renderer is shown; the other states always
                // report true.
                if (this.renderer.isShown()) {
                    return true;
                }
                return false;
            case eGameControlState_Menu:
            case eGameControlState_GameOver:
                // Menu_Update returning false means the menu is done, and play returns to the
                // normal state on the next update.
                if (!this.menu.Menu_Update()) {
                    this.nextGameControlState = eGameControlState_Normal;
                    return true;
                }
                return true;
            case eGameControlState_Continue:
                // Continuing restarts the current stage from its first area with the player reset;
                // the forced change loads it on the next normal update.
                if (!this.menu.Menu_Update()) {
                    this.nextGameControlState = eGameControlState_Normal;
                    this.ai.Player_Reset();
                    this.areaNumber = Map.startArea[this.stageNumber];
                    this.forceNewArea = this.areaNumber;
                    this.forceNewStage = this.stageNumber;
                    return true;
                }
                return true;
            case eGameControlState_CutScene:
                if (!this.menu.Menu_Update()) {
                    this.nextGameControlState = eGameControlState_Normal;
                    return true;
                }
                return true;
            case eGameControlState_Puzzle:
                if (!this.puzzle.Puzzle_Update()) {
                    this.nextGameControlState = eGameControlState_Normal;
                    return true;
                }
                return true;
            case eGameControlState_Cut:
                // A finished cut scene returns to play. The exit handling at the top of the next
                // update sends a final scene on to the puzzle (on stage 4, out of play) and may
                // start a fight or another scene instead.
                if (!this.cut.Cut_Update()) {
                    this.nextGameControlState = eGameControlState_Normal;
                    return true;
                }
                return true;
            case eGameControlState_Fight:
                if (!this.fight.Fight_Update()) {
                    this.nextGameControlState = eGameControlState_Normal;
                    return true;
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Always returns true; what is drawn depends only on the current state.
     */
    public final boolean GameControl_Render() {
        if (this.currentGameControlState == eGameControlState_Normal) {
            // While a switch to a cut scene, fight, in-game menu or the front end is pending,
            // nothing is drawn this frame.
            if (this.nextGameControlState == eGameControlState_Cut || this.nextGameControlState == eGameControlState_Fight || this.nextGameControlState == eGameControlState_Menu || this.game.nextState == GameClass.eGameState_Frontend) {
                return true;
            }
            this.map.Map_RenderLayer(0);
            this.map.Map_RenderLayer(1);
            // When set, layer 2 is drawn after the actors so it covers them; otherwise the actors
            // are drawn over it.
            if (this.map.layer2drawInFront) {
                this.ai.AI_Render(0);
                this.ai.Player_Render();
                this.map.Map_RenderLayer(2);
            } else {
                this.map.Map_RenderLayer(2);
                this.ai.AI_Render(0);
                this.ai.Player_Render();
            }
            Hud_Render();
            return true;
        } else if (this.currentGameControlState == eGameControlState_Event) {
            return true;
        } else {
            if (this.currentGameControlState == eGameControlState_Puzzle) {
                this.puzzle.Puzzle_Render();
                return true;
            } else if (this.currentGameControlState == eGameControlState_Cut) {
                this.cut.Cut_Render();
                return true;
            } else if (this.currentGameControlState == eGameControlState_Fight) {
                // The map scroll is copied from the fight so layers 0 and 1 line up behind the
                // fighters.
                this.map.mapX = this.fight.mapX;
                this.map.mapY = this.fight.mapY;
                this.map.Map_RenderLayer(0);
                this.map.Map_RenderLayer(1);
                this.fight.Fight_Render();
                return true;
            } else {
                this.menu.Menu_Render();
                return true;
            }
        }
    }

    public final void unloadArea() {
        Hud_CloseGame();
        this.ai.AI_UnloadArea();
        this.map.Map_UnloadArea();
    }

    /**
     * Colour and length scale with playerhp / playermaxhp, which must not be zero; at full health
     * the colour is red 47, green 239, blue 232, at zero pure red, and at half health (50 of 100)
     * red 151, green 119, blue 116, with the bar half of borderWidth long.
     */
    public final void drawHealthBars(int x, int y, int width, int borderWidth, int height) {
        int red = 255 - ((208 * this.ai.playerhp) / this.ai.playermaxhp);
        int green = (239 * this.ai.playerhp) / this.ai.playermaxhp;
        int colour = (red << 16) | (green << 8) | ((232 * this.ai.playerhp) / this.ai.playermaxhp);
        this.renderer.Renderer_SetClipFullScreen();
        this.renderer.Renderer_FillRectVirtual(x, y, (borderWidth * this.ai.playerhp) / this.ai.playermaxhp, height, colour);
    }

    public final void drawItemBars(int i, int i2, int i3, int i4) {
    }

    /**
     * The menu is opened now; the state change takes effect at the next GameControl_Update.
     */
    public final void SetGameOver() {
        this.menu.Menu_Open();
        this.menu.Menu_SetMenu(Menu.Menu_GameOver);
        this.nextGameControlState = eGameControlState_GameOver;
    }

    public final void SetContinue() {
        this.menu.Menu_Open();
        this.menu.Menu_SetMenu(Menu.Menu_Continue);
        this.nextGameControlState = eGameControlState_Continue;
    }

    /**
     * Unlike the game-over and continue requests, this one does not call Menu_Open.
     */
    public final void SetCutScene() {
        this.menu.Menu_SetMenu(Menu.Menu_CutScene);
        this.nextGameControlState = eGameControlState_CutScene;
    }

    /**
     * Both values are narrowed to bytes; the state change is applied at the next update.
     */
    public final void GameControl_StartEvent(int eventNumber, int pages) {
        this.currentEvent = (byte) eventNumber;
        this.eventPages = (byte) pages;
        this.nextGameControlState = eGameControlState_Event;
        this.eventScreen = 0;
    }

    /**
     * Loads the shared images if missing, then map, player sprite, AI, player and HUD resources
     * for the current areaNumber and stageNumber.
     */
    public final void GameControl_OpenArea() {
        if (this.loadBridgeImage == 0) {
            this.loadBridgeImage = this.renderer.RFM_ILoad("loadbridge");
        }
        if (this.backgroundImage == 0) {
            this.backgroundImage = this.renderer.RFM_ILoad("bg");
        }
        // A short loading screen is shown only when none is running, and it is stopped at the end
        // only if it is still short, so a long screen started by GameControl_OpenGame stays up.
        if (this.loadingType == NO_LOADING) {
            startLoadingScreen(SHORT_LOADING);
        }
        this.map.Map_OpenArea();
        this.ai.Player_OpenSpriteForLoading();
        this.ai.AI_OpenArea();
        this.ai.Player_OpenArea();
        Hud_OpenGame();
        if (this.loadingType == SHORT_LOADING) {
            startLoadingScreen(NO_LOADING);
        }
    }

    public final void GameControl_InitInGameMenu(int menuid) {
        this.menu.Menu_Open();
        this.menu.Menu_SetMenu(menuid);
        this.nextGameControlState = eGameControlState_Menu;
    }

    public final void Hud_OpenGame() {
        this.hudstoneSprite = this.renderer.RFM_ILoad("sticon");
        this.hudMenubar = this.renderer.RFM_ILoad("menubar");
        this.courBack = this.renderer.RFM_ILoad("courback");
        this.courStart = this.renderer.RFM_ILoad("courstart");
        this.courFinish = this.renderer.RFM_ILoad("courfinish");
        this.courPoint = this.renderer.RFM_ILoad("courpoint");
        this.courTail = this.renderer.RFM_ILoad("courtail");
    }

    public final void Hud_CloseGame() {
        this.renderer.RFM_IUnload(this.hudstoneSprite);
        this.renderer.RFM_IUnload(this.hudMenubar);
        this.renderer.RFM_IUnload(this.courBack);
        this.renderer.RFM_IUnload(this.courStart);
        this.renderer.RFM_IUnload(this.courFinish);
        this.renderer.RFM_IUnload(this.courPoint);
        this.renderer.RFM_IUnload(this.courTail);
    }

    public final void Hud_OpenArea() {
        this.Hud_TextBoxTimer = 0;
        this.Hud_TextBoxString = null;
    }

    /**
     * Draws in virtual coordinates for the menu bar, label, stones and courage bar, then in device
     * pixels for the item icons.
     */
    public final void Hud_Render() {
        int barH = this.renderer.Renderer_GetSpriteHeightVirtual(this.hudMenubar);
        // The bars are stacked upward from the bottom of the screen.
        this.renderer.Renderer_DrawBmpVirtual(this.hudMenubar, 0, Renderer.V_H - barH);
        int fHeight = this.renderer.Renderer_GetFontHeightVirtual(Renderer.SMALL_FONT);
        int width = this.renderer.convertCoordToVirtual(this.renderer.Renderer_GetStringWidth(this.game.gameStrings[GameClass.TEXT_PAUSE], Renderer.SMALL_FONT));
        this.renderer.Renderer_DrawTextVirtual(this.game.gameStrings[GameClass.TEXT_PAUSE], Renderer.SMALL_FONT, Renderer.RTA_X, 16777215, (Renderer.V_W - width) - 2000, Renderer.V_H - fHeight);
        int labelX = (Renderer.V_W - width) - 2000;
        // The stone row starts a fixed 15378 virtual units left of the pause label's x position.
        int stoneX = labelX - 2978 - 400 - 12000;
        int height = this.renderer.Renderer_GetSpriteHeightVirtual(this.hudstoneSprite);
        // Subtracting half of bar height plus icon height from the screen bottom centres the icon
        // vertically within the bar.
        int oy = (barH + height) >> 1;
        if (this.ai.playerStoneFrameCount > 0) {
            // One stone icon per 5 frames of the count, spaced 4000 apart; a count of 12 draws 2.
            int stones = this.ai.playerStoneFrameCount / 5;
            for (int i = 0; i < stones; i++) {
                this.renderer.Renderer_DrawBmpVirtual(this.hudstoneSprite, stoneX, Renderer.V_H - oy);
                stoneX += 4000;
            }
        }
        int courBackH = this.renderer.Renderer_GetSpriteHeightVirtual(this.courBack);
        int courBackW = this.renderer.Renderer_GetSpriteWidthVirtual(this.courBack);
        // The extra tile covers the remainder when V_W is not a multiple of the tile width.
        for (int i = 0; i < (Renderer.V_W / courBackW) + 1; i++) {
            this.renderer.Renderer_DrawBmpVirtual(this.courBack, i * courBackW, (Renderer.V_H - barH) - courBackH);
        }
        // The start cap's width is used as the margin at both ends of the bar.
        int courFinishW = this.renderer.Renderer_GetSpriteWidthVirtual(this.courStart);
        int yval = Renderer.V_H - barH;
        this.renderer.Renderer_DrawBmpVirtual(this.courStart, 0, yval - courBackH);
        this.renderer.Renderer_DrawBmpVirtual(this.courFinish, Renderer.V_W - courFinishW, yval - courBackH);
        int pos = courFinishW;
        int pWidth = this.renderer.Renderer_GetSpriteWidthVirtual(this.courPoint);
        // The space between the caps is scaled by health; with 60000 units, 50 of 100 health and a
        // 2000-wide point this gives 30000, 15 points, 14 drawn, then the tail at the start cap
        // width plus 28000.
        int max = ((Renderer.V_W - (2 * courFinishW)) * this.ai.playerhp) / this.ai.playermaxhp;
        int totalPoints = max / pWidth;
        // One point fewer than fits is drawn so the tail takes the last slot; with one or no
        // points only the tail is drawn right after the start cap.
        for (int i = 0; i < totalPoints - 1; i++) {
            this.renderer.Renderer_DrawBmpVirtual(this.courPoint, pos, yval - courBackH);
            pos += pWidth;
        }
        this.renderer.Renderer_DrawBmpVirtual(this.courTail, pos, yval - courBackH);
        if (this.hudKey == 0) {
            this.hudKey = this.renderer.RFM_ILoad("hud_key");
        }
        int barH2 = this.renderer.Renderer_GetSpriteHeight(this.hudMenubar);
        int width2 = this.renderer.Renderer_GetSpriteWidth(this.hudKey);
        // the first icon is drawn at x = 8, each further one a key width to the right
        int kX = 8 - width2;
        int kY = Renderer.B_H - ((barH2 + this.renderer.Renderer_GetSpriteHeight(this.hudKey)) >> 1);
        // The key icon shows once the key is collected and until the lock cut scene has played.
        if (GameControl_IsEventCompleted(EVENT_COLLECT_KEY) && !GameControl_IsEventCompleted(EVENT_LOCK_CUT_SCENE_PLAYED)) {
            this.renderer.Renderer_DrawBmp(this.hudKey, kX + width2, kY);
            kX += width2;
        }
        // Bits 1, 2, 4, 8 and 16 each add one icon, placed left to right in that bit order after
        // the key icon, one sprite width apart.
        if ((AI.playerHasYorekArmor & 1) != 0) {
            if (this.hudIorekBelly == 0) {
                this.hudIorekBelly = this.renderer.RFM_ILoad("hud_iorek_belly");
            }
            this.renderer.Renderer_DrawBmp(this.hudIorekBelly, kX + width2, kY);
            kX += width2;
        }
        if ((AI.playerHasYorekArmor & 2) != 0) {
            if (this.hudIorekFoot == 0) {
                this.hudIorekFoot = this.renderer.RFM_ILoad("hud_iorek_foot");
            }
            this.renderer.Renderer_DrawBmp(this.hudIorekFoot, kX + width2, kY);
            kX += width2;
        }
        if ((AI.playerHasYorekArmor & 4) != 0) {
            if (this.hudIorekHand == 0) {
                this.hudIorekHand = this.renderer.RFM_ILoad("hud_iorek_hand");
            }
            this.renderer.Renderer_DrawBmp(this.hudIorekHand, kX + width2, kY);
            kX += width2;
        }
        if ((AI.playerHasYorekArmor & 8) != 0) {
            if (this.hudIorekHead == 0) {
                this.hudIorekHead = this.renderer.RFM_ILoad("hud_iorek_head");
            }
            this.renderer.Renderer_DrawBmp(this.hudIorekHead, kX + width2, kY);
            kX += width2;
        }
        if ((AI.playerHasYorekArmor & 16) != 0) {
            if (this.hudIorekBrain == 0) {
                this.hudIorekBrain = this.renderer.RFM_ILoad("hud_iorek_brain");
            }
            this.renderer.Renderer_DrawBmp(this.hudIorekBrain, kX + width2, kY);
        }
    }

    public final void Hud_Close() {
        this.renderer.RFM_IUnload(this.hudMenubar);
        this.renderer.RFM_IUnload(this.courBack);
        this.renderer.RFM_IUnload(this.courStart);
        this.renderer.RFM_IUnload(this.courFinish);
        this.renderer.RFM_IUnload(this.courPoint);
        this.renderer.RFM_IUnload(this.courTail);
        // The icons load only while their handle is 0, so the handles are cleared with them.
        this.renderer.RFM_IUnload(this.hudKey);
        this.hudKey = 0;
        this.renderer.RFM_IUnload(this.hudIorekBelly);
        this.hudIorekBelly = 0;
        this.renderer.RFM_IUnload(this.hudIorekFoot);
        this.hudIorekFoot = 0;
        this.renderer.RFM_IUnload(this.hudIorekHand);
        this.hudIorekHand = 0;
        this.renderer.RFM_IUnload(this.hudIorekHead);
        this.hudIorekHead = 0;
        this.renderer.RFM_IUnload(this.hudIorekBrain);
        this.hudIorekBrain = 0;
    }

    public final void Hud_Update() {
    }

    /**
     * An empty message leaves any current box unchanged; message must not be null, since compareTo
     * is called on it.
     */
    public final void Hud_InitTextBox(String message) {
        if (message.compareTo("") != 0) {
            this.Hud_TextBoxString = message;
            this.Hud_TextBoxTimer = TEXT_BOX_ON_TIME;
        }
    }

    /**
     * Each call uses one frame of the timer, so a box stays for TEXT_BOX_ON_TIME calls.
     */
    public final void Hud_DrawTextBox() {
        if (this.Hud_TextBoxTimer > 0) {
            this.Hud_TextBoxTimer--;
            int width = this.renderer.Renderer_GetStringLength(this.Hud_TextBoxString, Renderer.MEDIUM_FONT);
            int midHeight = this.renderer.Renderer_GetSpriteHeightVirtual(this.textBoxMidSprite);
            int height = this.renderer.Renderer_GetFontHeightVirtual(Renderer.MEDIUM_FONT);
            // The text is centred, and the left cap is drawn just left of it.
            int x = (Renderer.V_W - width) >> 1;
            int drawX = x;
            this.renderer.Renderer_DrawBmpVirtual(this.textBoxLeftSprite, drawX - this.renderer.Renderer_GetSpriteWidthVirtual(this.textBoxLeftSprite), TEXT_BOX_Y);
            int midWidth = this.renderer.Renderer_GetSpriteWidthVirtual(this.textBoxMidSprite);
            int count = width;
            // Middle tiles are drawn while more than one tile width remains; with a width of 10000
            // and 3000-wide tiles, 3 are drawn and the right cap sits 9000 right of the text
            // start.
            while (count > midWidth) {
                this.renderer.Renderer_DrawBmpVirtual(this.textBoxMidSprite, drawX, TEXT_BOX_Y);
                drawX += midWidth;
                count -= midWidth;
            }
            this.renderer.Renderer_DrawBmpVirtual(this.textBoxRightSprite, drawX, TEXT_BOX_Y);
            this.renderer.Renderer_DrawTextVirtual(this.Hud_TextBoxString, Renderer.MEDIUM_FONT, Renderer.RTA_X, TEXT_BOX_COLOUR, x, TEXT_BOX_Y + ((midHeight - height) >> 1));
        }
    }

    /**
     * Every call ends by reopening key handling and clearing stored key codes, so key presses made
     * during loading are dropped.
     */
    public final void startLoadingScreen(int loadingType) {
        int oldval = this.loadingType;
        this.loadingType = loadingType;
        // A thread starts only on the change from no loading to some loading; switching between
        // long and short only changes the value the running thread reads.
        if (oldval == NO_LOADING && this.loadingType != NO_LOADING) {
            this.catchedInPause = false;
            this.loadingThread = new Thread(this);
            this.loadingThread.start();
        }
        if (this.loadingType == NO_LOADING) {
            if (this.loadingThread != null) {
                try {
                    // The thread leaves its loop once it sees NO_LOADING, at most one 80 ms sleep
                    // later; an interrupted wait is ignored.
                    this.loadingThread.join();
                } catch (Exception e) {
                }
            }
            this.loadingThread = null;
            // A pause caught during loading is applied once loading is over, except while a new
            // game is being opened.
            if (this.catchedInPause) {
                this.catchedInPause = false;
                if (!this.bStartGame) {
                    this.theApp.pauseApp();
                }
            }
        }
        this.game.KeyMan_Open();
        this.game.clearStoredKeyCodes();
    }

    /**
     * Loading-thread body: about every 80 ms it draws the background, the player walking at screen
     * centre on a scrolling bridge, and the loading text with 0 to 3 dots, until loadingType
     * becomes NO_LOADING.
     */
    @Override
    public final void run() {
        this.ai.hitTimer = 0;
        int counter = 0;
        int dotcounter = 0;
        int rW = 0;
        int rH = 0;
        int loadbarw = 0;
        if (this.renderer != null && this.loadBridgeImage != 0) {
            rW = this.renderer.Renderer_GetSpriteWidthVirtual(this.loadBridgeImage);
            rH = this.renderer.Renderer_GetSpriteHeightVirtual(this.loadBridgeImage);
            loadbarw = rW / 10;
        }
        // Drawing happens on this thread while the main thread loads; only loadingType is
        // volatile, so the loop ends when that changes.
        while (this.loadingType != NO_LOADING) {
            counter++;
            if (this.renderer != null) {
                if (this.backgroundImage != 0) {
                    this.renderer.Renderer_DrawBmp(this.backgroundImage, 0, 0);
                }
                String lText = this.game.gameStrings[GameClass.TEXT_LOADING];
                if (this.ai != null) {
                    // Puts the player in state 257 facing right at the horizontal centre, standing
                    // on the bridge row, and advances its frame timer so it animates.
                    this.ai.playerState = 257;
                    this.ai.playerDX = 1;
                    this.ai.playerFrameTimer++;
                    this.ai.playerScreenX = Renderer.V_W >> 1;
                    this.ai.playerScreenY = Renderer.V_H - rH;
                    this.ai.Player_Render();
                }
                if (this.loadBridgeImage != 0) {
                    // Six tiles starting one tile off the left edge are moved by a tenth of a tile
                    // per frame, against the player's direction; counter wraps after 10, when the
                    // shift equals one whole tile, so the scroll repeats without a jump.
                    for (int i = 0; i < 6; i++) {
                        int bridgex = (i - 1) * rW;
                        if (this.ai.playerDirection > 0) {
                            bridgex += (-counter) * loadbarw;
                        } else {
                            bridgex += counter * loadbarw;
                        }
                        this.renderer.Renderer_DrawBmpVirtual(this.loadBridgeImage, bridgex, Renderer.V_H - rH);
                    }
                    if (counter > 9) {
                        counter = 0;
                    }
                }
                // The x position is taken before the dots are added, so the text does not move as
                // they appear.
                int textX = (Renderer.V_W - this.renderer.Renderer_GetStringLength(lText, Renderer.MEDIUM_FONT)) >> 1;
                dotcounter = (dotcounter + 1) % 4;
                for (int i = 0; i < dotcounter; i++) {
                    lText = new StringBuffer().append(lText).append(".").toString();
                }
                this.renderer.Renderer_DrawTextVirtual(lText, Renderer.MEDIUM_FONT, Renderer.RTA_X, 16777215, textX, Renderer.V_H - 5000);
                this.renderer.flushGraphics();
            }
            try {
                // The 80 ms sleep sets the animation to about 12 frames per second; an interrupted
                // sleep is ignored.
                Thread.sleep(80);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The argument is not read; the cut scene uses whatever final flag, image and text ids were
     * stored last.
     */
    public final void GameControl_StartCutScene(int cutSceneNumber) {
        this.nextGameControlState = eGameControlState_Cut;
    }

    /**
     * Finds the first entry whose place and point match; the place word keeps the area in its low
     * 6 bits, the stage in bits 6 to 10, the final flag in bit 13 and the combat flag in bit 14,
     * and the point word keeps x in its high byte and y in its low byte.
     */
    public final boolean GameControl_StartCustomCutScene(int stageNumber, int areaNumber, int x, int y, boolean playSound) {
        // each entry is three words: flags/stage/area, x/y, image/text
        for (int i = 0; i < customCutScenes.length; i++) {
            short place = customCutScenes[i];
            short point = customCutScenes[++i];
            short ids = customCutScenes[++i];
            // For stage 3, area 11, x 40, y 10 this matches a place word whose low 11 bits are 3 *
            // 64 + 11 = 203 and a point word of 40 * 256 + 10 = 10250.
            if (((place & 2047) >> 6) == stageNumber && (place & 63) == areaNumber && (point >> 8) == x && (point & 255) == y) {
                this.cutSceneFinalFlag = ((place >> 13) & 1) != 0;
                this.cutSceneCombatFlag = ((place >> 13) & 2) != 0;
                this.cutSceneImageId = (short) (ids >> 8);
                this.cutSceneTextId = (short) (ids & 255);
                this.nextGameControlState = eGameControlState_Cut;
                // With playSound set, current audio is stopped and the cut-scene effect plays;
                // without a match the method returns false and leaves the state unchanged.
                if (!playSound) {
                    return true;
                }
                this.audio.stop();
                this.audio.playSFX(AudioClass.SFX_CUT);
                return true;
            }
        }
        return false;
    }

    /**
     * For event 14 this tests word 0 against mask 1 << 14 = 16384.
     */
    public final boolean GameControl_IsEventCompleted(int event) {
        if ((this.eventsCompleted[event / 32] & (1 << (event & 31))) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Setting a bit that is already set changes nothing.
     */
    public final void GameControl_SetEventCompleted(int event) {
        this.eventsCompleted[event / 32] |= 1 << (event & 31);
    }

    /**
     * Toggles the bit with XOR: a completed event becomes not completed and the other way round,
     * so two calls cancel out.
     */
    public final void GameControl_SetEventDirty(int event) {
        this.eventsCompleted[event / 32] ^= 1 << (event & 31);
    }
}
