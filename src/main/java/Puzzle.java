/**
 * Runs one icon-answer puzzle screen: a question is drawn at random, the player cycles a single
 * icon with up and down, and select checks it against the expected icon. Puzzle_initClass must run
 * first, because it loads the images and sizes the icon cells; after that, Puzzle_Update and
 * Puzzle_Render share puzzleState, puzzleResult, icons and updownflash each frame, and
 * Puzzle_Close unloads the images. A correct answer moves to the result state, may raise
 * game.availableStage and saves the game. A wrong answer shows a not-saved message until select
 * draws a new puzzle.
 */
public final class Puzzle {
    public GameControl gamecontrol;
    public GameClass game;
    public Renderer renderer;
    public CompassMIDlet theApp;
    public AI ai;

    public String[] puzzleStrings;

    public final static int PUZZLE_STATE_GAME = 0;
    public final static int PUZZLE_STATE_RESULT = 1;

    public int puzzleState;
    public int puzzleNumber;
    public boolean puzzleResult;

    public int backgroundImage;
    public int iconImage;
    public int arrowupImage;
    public int arrowdownImage;
    public int arrowupselectedImage;
    public int arrowdownselectedImage;

    /**
     * Holds the player's current pick. With currentIcon at its default of 0, the pick is icons[0],
     * which is drawn in the middle of the three iconX slots.
     */
    public byte[] icons = new byte[1];
    public int currentIcon;
    /**
     * Set to -1 so that the first Puzzle_Render always loads puzzleStrings, since no language
     * index matches it.
     */
    public int c_language = -1;
    public final static int PUZZLE_QUESTION_TEXT_Y = 5000;
    public final static int PUZZLE_ICON_TEXT_Y = 30000;
    // Icon constants
    public final static int ICON_ALPHAOMEGA = 0;
    public final static int ICON_ANCHOR = 1;
    public final static int ICON_ANGEL = 2;
    public final static int ICON_ANT = 3;
    public final static int ICON_APPLE = 4;
    public final static int ICON_BABY = 5;
    public final static int ICON_BEE = 6;
    public final static int ICON_BIRD = 7;
    public final static int ICON_BREAD = 8;
    public final static int ICON_BULL = 9;
    public final static int ICON_CAMEL = 10;
    public final static int ICON_CANDLE = 11;
    public final static int ICON_CHAMELEON = 12;
    public final static int ICON_COMPASS = 13;
    public final static int ICON_CORNOCOPIA = 14;
    public final static int ICON_CROCODILE = 15;
    public final static int ICON_CRUCIBLE = 16;
    public final static int ICON_DOLPHIN = 17;
    public final static int ICON_ELEPHANT = 18;
    public final static int ICON_GLOBE = 19;
    public final static int ICON_GRIFFIN = 20;
    public final static int ICON_HELMET = 21;
    public final static int ICON_HORSE = 22;
    public final static int ICON_HOURGLASS = 23;
    public final static int ICON_LUTE = 24;
    public final static int ICON_MADONNA = 25;
    public final static int ICON_MARIONETTE = 26;
    public final static int ICON_MOONBEAM = 27;
    public final static int ICON_OWL = 28;
    public final static int ICON_SERPENT = 29;
    public final static int ICON_SUN = 30;
    public final static int ICON_SWORD = 31;
    public final static int ICON_THUNDERBOLT = 32;
    public final static int ICON_TREE = 33;
    public final static int ICON_WALLEDGARDEN = 34;
    public final static int ICON_WILDMAN = 35;
    public final static int NUM_ICONS = 36;

    public final static int MAX_PUZZLES = 11;
    public final static int ICON_TEXT_START = 11;
    /**
     * Indexed by puzzleNumber, and each entry is an icon constant; for example, puzzle 0 expects
     * 27, which is ICON_MOONBEAM.
     */
    public final static byte[] correctAnswers = new byte[] {  27, 33, 6, 31, 26, 10, 11, 1, 28, 30, 29};
    public final static int ARROW_SPEED = 28;
    public final static int ARROW_MOVE_AMOUNT = 3;
    /**
     * A positive value counts down the frames that show the highlighted up arrow, and a negative
     * value counts up for the down arrow. Setting it to ±FLASH_AMOUNT keeps the highlight for two
     * rendered frames.
     */
    public int updownflash;
    public final static int FLASH_AMOUNT = 2;

    public final static int[] iconX = new int[] {7200, 26860, 46520};
    public final static int iconY = 50000;
    /**
     * Computed only after iconImage has loaded. The sheet is a grid of square cells, six across,
     * so a sheet 192 wide gives cells 32 wide; 36 icons fill six rows.
     */
    public int ICON_WIDTH = 0;
    public final static int ICONS_ACROSS_IMAGE = 6;

    public final void Puzzle_initClass(GameControl gc, int _levelNumber) {
        gamecontrol = gc;
        game = gamecontrol.game;
        renderer = gamecontrol.renderer;
        theApp = gamecontrol.theApp;
        ai = gamecontrol.ai;

        puzzleResult = true;
        // The chosen puzzle is marked as answered in game.puzzleAnswered as soon as it is picked,
        // not when it is solved.
        puzzleNumber = GetNextPuzzle();

        backgroundImage = renderer.RFM_ILoad("t");
        iconImage = renderer.RFM_ILoad("all");
        arrowupImage = renderer.RFM_ILoad("u");
        arrowdownImage = renderer.RFM_ILoad("d");
        arrowupselectedImage = renderer.RFM_ILoad("us");
        arrowdownselectedImage = renderer.RFM_ILoad("ds");

        icons[0] = ICON_ALPHAOMEGA;
        c_language = -1;
        ICON_WIDTH = renderer.Renderer_GetSpriteWidth(iconImage) / ICONS_ACROSS_IMAGE;
    }

    public final boolean Puzzle_Render() {

        renderer.Renderer_DrawBmp(backgroundImage, 0, 0);

       // Reloads the puzzle strings whenever game.language changes; the file name is the
       // language's prefix followed by "p".
       if(c_language != game.language) {
            c_language = game.language;
            puzzleStrings = GameClass.loadStrings(GameClass.languageStrings[game.language] + "p");
        }

        // draw puzzle, etc.
        if(puzzleState == PUZZLE_STATE_GAME) {
            if(!puzzleResult) {
                renderer.Renderer_DrawTextMultipleVirtual(game.gameStrings[GameClass.TEXT_GAMENOTSAVED], Renderer.MEDIUM_FONT, Renderer.RTA_XC | Renderer.RTA_YC, 16777215, 0, 0, 0);
            } else {
                Puzzle_RenderIcon(1);

                // Shifting left by 28 keeps only the low four bits of frameCounter, so the
                // argument repeats every 16 frames.
                int tempSin = theApp.cmSin(game.frameCounter << 28);

                // Scales the sine by ARROW_MOVE_AMOUNT / 4096
                tempSin = (ARROW_MOVE_AMOUNT * tempSin) >> 12;
                int arrowsXPos = renderer.convertXToBuild(iconX[currentIcon + 1]);
                int iconSize       = ICON_WIDTH;
                int iconSpace      = ICON_WIDTH >> 4;
                // Puts the up arrow one icon height plus a gap of ICON_WIDTH/16 above the icon's
                // top.
                int arrowsYPos = renderer.convertYToBuild(iconY) - iconSize - iconSpace;

                int draw_ARROWUP = arrowupImage;
                if(updownflash > 0) {
                    draw_ARROWUP = arrowupselectedImage;
                    updownflash--;
                }
                // The up arrow adds tempSin and the down arrow subtracts it, so the two arrows bob
                // in opposite directions.
                renderer.Renderer_DrawBmp(draw_ARROWUP, arrowsXPos, arrowsYPos + tempSin);


                // Moves down by two icon heights plus 1/16 and 1/32 of the width; with ICON_WIDTH
                // 32 that is 64 + 2 + 1 = 67.
                arrowsYPos = arrowsYPos + (iconSize << 1) + ((ICON_WIDTH >> 4) + (ICON_WIDTH >> 5));
                int draw_ARROWDOWN = arrowdownImage;
                if(updownflash < 0) {
                    draw_ARROWDOWN = arrowdownselectedImage;
                    updownflash++;
                }
                renderer.Renderer_DrawBmp(draw_ARROWDOWN, arrowsXPos, arrowsYPos - tempSin);

                renderer.Renderer_DrawTextMultipleVirtual(puzzleStrings[puzzleNumber], Renderer.SMALL_FONT, Renderer.RTA_XC, 16777215, 0, PUZZLE_QUESTION_TEXT_Y, 0);

                // The first MAX_PUZZLES strings are the questions, so an icon's name sits at
                // ICON_TEXT_START plus its constant.
                renderer.Renderer_DrawTextVirtual(puzzleStrings[ICON_TEXT_START + icons[currentIcon]], Renderer.MEDIUM_FONT, Renderer.RTA_XC, 16777215, 0, PUZZLE_ICON_TEXT_Y);
            }
        } else {
            if(puzzleResult) {
                // won..
                renderer.Renderer_DrawTextMultipleVirtual(game.gameStrings[GameClass.TEXT_GAMESAVED], Renderer.MEDIUM_FONT, Renderer.RTA_XC | Renderer.RTA_YC, 16777215, 0, 0, 0);
            }
        }

        renderer.Renderer_DrawSoftKeys((1 << 16) | 8);

        return true;
    }

    /**
     * Makes up to 20 random draws, looking for a puzzle whose flag is still 0. If none turns up,
     * it clears every flag and marks a fresh random pick, so a puzzle is returned even when
     * unanswered ones were simply missed.
     */
    public final int GetNextPuzzle() {
        int tempPuzzle = 0;
        for(int i = 0; i < 20; i++) {
            tempPuzzle = theApp.randomNumber256() % MAX_PUZZLES;
            if(game.puzzleAnswered[tempPuzzle] == 0) {
                game.puzzleAnswered[tempPuzzle]++;
                return tempPuzzle;
            }
        }
        theApp.zeroByteArray(game.puzzleAnswered);
        tempPuzzle = theApp.randomNumber256() % MAX_PUZZLES;
        game.puzzleAnswered[tempPuzzle] = 1;
        return tempPuzzle;
    }

    public final boolean Puzzle_Update() {
        boolean retValue = true;

        // can always exit...
        int keyMapCopy = game.debounceKeyMap;
        // Pausing wins over every other key and leaves both the state and the return value
        // unchanged.
        if((keyMapCopy & (GameClass.KEY_SOFT2 | GameClass.KEY_CLR)) != 0) {
            gamecontrol.theApp.pauseApp();
            return true;
        }

        if(puzzleState == PUZZLE_STATE_GAME) {
            // After a wrong answer, select draws a new puzzle and resets the pick to the first
            // icon before play resumes.
            if(!puzzleResult) {
                // fire or left softkey
                if((keyMapCopy & (GameClass.KEY_SELECT | GameClass.KEY_SOFT1)) != 0) {
                    puzzleNumber = GetNextPuzzle();
                    icons[0] = ICON_ALPHAOMEGA;
                    puzzleResult = true;
                }
            } else {
                // up
                if((keyMapCopy & GameClass.KEY_UP) != 0) {
                    // Wraps below zero, so icon 0 goes to 35.
                    icons[currentIcon]--;
                    if(icons[currentIcon] < 0) {
                        icons[currentIcon] = NUM_ICONS - 1;
                    }
                    updownflash = FLASH_AMOUNT;
                    // The switch sound plays only when nothing is already playing, so quick
                    // presses don't cut off a sound.
                    if(game.audio.isPlaying() != true) {
                        game.audio.playSFX(AudioClass.SFX_SWITCH);
                    }
                }
                // down
                if((keyMapCopy & GameClass.KEY_DOWN) != 0) {
                    // 35 + 1 = 36, and 36 % 36 wraps to 0.
                    icons[currentIcon]++;
                    icons[currentIcon] = (byte) (icons[currentIcon] % (NUM_ICONS));
                    updownflash = -FLASH_AMOUNT;
                    if(game.audio.isPlaying() != true) {
                        game.audio.playSFX(AudioClass.SFX_SWITCH);
                    }
                }

                if((keyMapCopy & (GameClass.KEY_SELECT | GameClass.KEY_SOFT1)) != 0) {
                    // check answer
                    if(icons[0] == correctAnswers[puzzleNumber]) {
                        game.audio.playSFX(AudioClass.SFX_ALETHIO_CORRECT);
                        puzzleResult = true;
                        puzzleState = PUZZLE_STATE_RESULT;

                        // Unlocks the next stage only when this stage is the highest one
                        // available. For example, with stageNumber 2, availableStage goes from 2
                        // to 3, while an availableStage of 5 stays as it is.
                        if(game.availableStage <= gamecontrol.stageNumber) {
                            game.availableStage++;
                        }
                        // Makes sure a first solve leaves availableStage at 1 or more.
                        if(game.availableStage == 0) {
                            game.availableStage++;
                        }
                        game.gameSave(false);
                    } else {
                        // Stops the current sound first, so the wrong-answer sound always plays.
                        game.audio.stop();
                        game.audio.playSFX(AudioClass.SFX_ALETHIO_WRONG);
                        puzzleResult = false;
                    }
                }
            }
        } else {
            // check for exit menu
            if((keyMapCopy & (GameClass.KEY_SELECT | GameClass.KEY_SOFT1)) != 0) {
                // This is the only path that returns false; it happens when select is pressed on
                // the result screen.
                retValue = false;
            }
        }

        return retValue;
    }

    public final void Puzzle_RenderIcon(int which) {

        // which is a 1-based slot: the icon is read from icons[which - 1] and drawn at
        // iconX[which], so 1 means the middle slot.
        byte iconValue = icons[which - 1];

        // Finds the icon's cell in the sheet; icon 27 is column 3, row 4, so the source offset is
        // (3 * ICON_WIDTH, 4 * ICON_WIDTH).
        int x = iconValue % ICONS_ACROSS_IMAGE;
        int y = iconValue / ICONS_ACROSS_IMAGE;

        int imgX = x * ICON_WIDTH;
        int imgY = y * ICON_WIDTH;

        int screenX = renderer.convertXToBuild(iconX[which]);
        int screenY = renderer.convertYToBuild(iconY);

        renderer.Renderer_DrawClippedIndexedBmp(iconImage, screenX, screenY, ICON_WIDTH, ICON_WIDTH, imgX, imgY, false);
    }

    /**
     * Unloads each image that Puzzle_initClass loaded. Because Puzzle_initClass resets c_language
     * to -1, the dropped strings are reloaded on the next render.
     */
    public final void Puzzle_Close() {
        renderer.RFM_IUnload(backgroundImage);
        renderer.RFM_IUnload(iconImage);
        renderer.RFM_IUnload(arrowupImage);
        renderer.RFM_IUnload(arrowdownImage);
        renderer.RFM_IUnload(arrowupselectedImage);
        renderer.RFM_IUnload(arrowdownselectedImage);
        puzzleStrings = null;
    }
}
// end of Puzzle.java
