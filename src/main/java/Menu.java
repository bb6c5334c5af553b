/**
 * Runs the game's front-end and pause menus as a per-frame state machine over numbered screens.
 * Each screen writes its text into a fixed table of 32 slots: items from slot 0 upward, plus a
 * title slot and two soft-key slots. Menu_Render draws that table, and Menu_GetGroups scans it for
 * the selectable range. Each frame, Menu_Update reads the game's debounced key bits, moves the
 * highlight and runs the current screen's handler, which may set nextMenu, a game state or
 * settings. When nextMenu differs from the current screen, Menu_Update runs that screen's setup
 * and rebuilds the selectable range. A per-screen prevMenu table holds back links, so the right
 * soft key or CLR returns to the screen that opened the current one.
 */
public final class Menu {

    /**
     * theApp, renderer, game and audio are set once by Menu_initClass. gamecontrol is re-read from
     * game at the start of each Menu_Update, null included. map and ai are replaced only by
     * non-null values and otherwise keep their last ones.
     */
    public CompassMIDlet theApp;
    public Renderer renderer;
    public Map map;
    public GameClass game;
    public GameControl gamecontrol;
    public AudioClass audio;
    public AI ai;

    /**
     * Horizontal text limits in virtual units. Their difference, 60536 - 5000 = 55536, is the wrap
     * width used when measuring and drawing wrapped slots.
     */
    public static final int menuLeft = 5000;
    public static final int menuRight = 60536;
    public static final int menuTop = 10000;

    /**
     * Each key has one bit, so several keys can be tested at once against debounceKeyMap. For
     * example, KEY_SOFT2 | KEY_CLR is 64 | 131072 = 131136, which is the back test in Menu_Update.
     */
    public static final int KEY_UP = 1;
    public static final int KEY_DOWN = 2;
    public static final int KEY_LEFT = 4;
    public static final int KEY_RIGHT = 8;
    public static final int KEY_SELECT = 16;
    public static final int KEY_SOFT1 = 32;
    public static final int KEY_SOFT2 = 64;
    public static final int KEY_0 = 128;
    public static final int KEY_1 = 256;
    public static final int KEY_2 = 512;
    public static final int KEY_3 = 1024;
    public static final int KEY_4 = 2048;
    public static final int KEY_5 = 4096;
    public static final int KEY_6 = 8192;
    public static final int KEY_7 = 16384;
    public static final int KEY_8 = 32768;
    public static final int KEY_9 = 65536;
    public static final int KEY_CLR = 131072;
    public static final int KEY_GREEN = 262144;

    public static final int KMF_EMPTY = 0;
    public static final int KMF_FLUSH = 0x10000000;
    public static final int KMF_KEY_PRESS = 0x20000000;
    public static final int KMF_KEY_RELEASE = 0x40000000;

    /**
     * Per-slot flag bits, stored in Menu_flags and combined with |. Medium font is simply the
     * small bit cleared, so IIF_FONT_MEDIUM is 0 and adds nothing when ORed.
     */
    public static final int IIF_FONT_SMALL = 1;
    public static final int IIF_FONT_MEDIUM = 0;
    public static final int IIF_FONT_OUTLINED = 64;
    public static final int IIF_FONT_RED = 256;
    public static final int IIF_FONT_BLACK = 512;
    public static final int IIF_FONT_WHITE = 4096;
    public static final int IIF_FONT_BROWN = 1024;
    public static final int IIF_FONT_GREY = 2048;
    public static final int IIF_HIDE = 8192;
    public static final int IIF_PLACK = 16384;
    public static final int IIF_TEXT_LEFT = 32768;
    public static final int IIF_TEXT_RIGHT = 65536;
    public static final int IIF_NONSELECTABLE = 262144;
    public static final int IIF_GROUP2 = 524288;
    public static final int IIF_LEAVEAGAP = 1048576;
    public static final int IIF_MULTIPLE = 2097152;

    /**
     * Alignment bits for FE_AlignMenu. The vertical bits are tested in the order SOFT_BOTTOM,
     * BOTTOM, CENTER_VERT, so a later one overrides an earlier one. With none set, the block
     * starts at y 0.
     */
    public static final int IIA_LEFT = 1;
    public static final int IIA_RIGHT = 2;
    public static final int IIA_CENTER_HORZ = 4;
    public static final int IIA_BOTTOM = 16;
    public static final int IIA_CENTER_VERT = 32;
    public static final int IIA_SOFT_BOTTOM = 64;

    /**
     * Screen ids, used as currentMenu and nextMenu values and as indexes into prevMenu, so each
     * must stay below that array's length of 32. Menu_Null (-1) means no screen or no back link.
     */
    public static final int Menu_Null = -1;
    public static final int Menu_Title = 0;
    public static final int Menu_Main = 1;
    public static final int Menu_HighScores = 3;
    public static final int Menu_Quit = 4;
    public static final int Menu_RUSure = 5;
    public static final int Menu_Help0 = 6;
    public static final int Menu_Help1 = 7;
    public static final int Menu_Help2 = 8;
    public static final int Menu_About0 = 9;
    public static final int Menu_About1 = 10;
    public static final int Menu_Sound = 11;
    public static final int Menu_Config = 12;
    public static final int Menu_Game_Menu = 13;
    public static final int Menu_Language = 17;
    public static final int Menu_StartGame = 18;
    public static final int Menu_Load = 19;
    public static final int Menu_GameOver = 20;
    public static final int Menu_Continue = 21;
    public static final int Menu_CutScene = 22;
    public static final int Menu_Help0InGame = 23;
    public static final int Menu_Help1InGame = 24;
    public static final int Menu_Help2InGame = 25;
    public static final int Menu_GetMoreGames = 26;
    public static final int Menu_TrialRemainder = 27;
    public static final int Menu_TrialOver = 28;
    public static final int Menu_Cheats = 29;
    public static final int Menu_ConfirmNewGame = 30;
    public static final int Menu_ConfirmExitToMainMenu = 31;
    public static final int Menu_Max = 32;
    /**
     * Slot indexes into the per-slot arrays. Item text uses slots from 0 upward, slot 28 holds the
     * title, and slots 30 and 31 hold the soft-key labels. Menu_GetGroups scans only slots below
     * eMenu_SoftKeyLeft, so soft keys are never selectable.
     */
    public static final int eMenu_0 = 0;
    public static final int eMenu_1 = 1;
    public static final int eMenu_2 = 2;
    public static final int eMenu_3 = 3;
    public static final int eMenu_4 = 4;
    public static final int eMenu_5 = 5;
    public static final int eMenu_6 = 6;
    public static final int eMenu_7 = 7;
    public static final int eMenu_8 = 8;
    public static final int eMenu_9 = 9;
    public static final int eMenu_10 = 10;
    public static final int eMenu_11 = 11;
    public static final int eMenu_12 = 12;
    public static final int eMenu_13 = 13;
    public static final int eMenu_14 = 14;
    public static final int eMenu_15 = 15;
    public static final int eMenu_16 = 16;
    public static final int eMenu_17 = 17;
    public static final int eMenu_18 = 18;
    public static final int eMenu_19 = 19;
    public static final int eMenu_20 = 20;
    public static final int eMenu_21 = 21;
    public static final int eMenu_22 = 22;
    public static final int eMenu_23 = 23;
    public static final int eMenu_24 = 24;
    public static final int eMenu_25 = 25;
    public static final int eMenu_26 = 26;
    public static final int eMenu_Price = 27;
    public static final int eMenu_Title = 28;
    public static final int eMenu_Description = 29;
    public static final int eMenu_SoftKeyLeft = 30;
    public static final int eMenu_SoftKeyRight = 31;
    public static final int eMenu_Max = 32;
    /**
     * Lowest and highest selectable slot in each group, rebuilt by Menu_GetGroups. A max of
     * Integer.MIN_VALUE means the group has no selectable slot.
     */
    public int minMenuGroup1;
    public int maxMenuGroup1;
    public int minMenuGroup2;
    public int maxMenuGroup2;
    /**
     * A value of 0 makes group 1 the group that is highlighted and navigated; any other value
     * selects group 2. Menu_GetGroups resets it to 0.
     */
    public int currentMenuGroup;
    /**
     * Slot index of the highlighted item in each group. The update handlers compare their position
     * counter against this value, held in their local t.
     */
    public int menuPositionGroup1;
    public int menuPositionGroup2;
    /**
     * One-shot starting highlight. Menu_GetGroups uses it instead of the first selectable slot,
     * then sets it back to -1.
     */
    public int forceMenuPos = -1;
    public static final int MenuFontSize = 0;
    public static final int SoftKeyFontSize = 1;
    /**
     * A handler sets this to request going back. Menu_Update acts on it at the start of its next
     * call, as if the back key had been pressed.
     */
    public boolean forceGoBack = false;
    /**
     * Per-slot layout in virtual coordinates, filled by FE_AlignMenu and read by Menu_Render. A
     * null entry in Menu_Strings marks an empty slot, which is neither drawn nor selectable.
     */
    public final int[] Menu_x = new int[eMenu_Max];
    public final int[] Menu_y = new int[eMenu_Max];
    public final int[] Menu_height = new int[eMenu_Max];
    public final int[] Menu_width = new int[eMenu_Max];
    public final int[] Menu_flags = new int[eMenu_Max];
    public final String[] Menu_Strings = new String[eMenu_Max];
    /**
     * Back link for each screen id: the screen that back returns to, or Menu_Null. Menu_Update
     * records it on forward moves and clears it when the link is followed.
     */
    public final int[] prevMenu = new int[eMenu_Max];
    /**
     * Copy of game.debounceKeyMap, taken at the start of each Menu_Update and read by every
     * handler in that frame.
     */
    public int debounceKeyMap;
    public int currentMenu;
    public int nextMenu;
    /**
     * The screen shown before the current one, set just before a setup runs. The trial-over screen
     * uses it to tell whether it was opened from the pause menu.
     */
    public int previousMenu;
    public int currentItem;
    /**
     * Set true by the Yes choice on the continue screen.
     */
    public boolean lastActionWasContinue = false;

    // Resources
    public int menuBackgroundImage;
    /**
     * menuBackgroundImage and gluLogo hold renderer image handles, and 0 means not loaded.
     * Menu_Open and Menu_Close test this, so each image is loaded or unloaded at most once.
     */
    public int gluLogo;

    // cheats
    public boolean godMode = false;
    /**
     * Cheat toggles flipped from the cheats screen. allStagesOpened makes the start screen unlock
     * every stage.
     */
    public boolean showLocation = false;
    public boolean allStagesOpened = false;

    public final void Menu_initClass(CompassMIDlet theApp) {
        this.theApp = theApp;
        renderer = this.theApp.renderer;
        game = this.theApp.game;
        audio = this.theApp.audio;
    }

    /**
     * Resets to no current screen, no pending screen and no back links. Until nextMenu names a
     * screen, for example through Menu_SetMenu, Menu_Update runs no setup.
     */
    public final boolean Menu_Open() {
        currentMenu = -1;
        nextMenu = -1;
        for (int i = 0; i < eMenu_Max; i++) {
            prevMenu[i] = Menu_Null;
        }
        currentItem = 1;
        FE_ResetMenu();
        currentItem = 0;
        // Each image is loaded only while its handle is 0, so calling Menu_Open again without a
        // close in between keeps the images already loaded.
        if (menuBackgroundImage == 0) {
            menuBackgroundImage = renderer.RFM_ILoad("menub");
        }
        if (gluLogo == 0) {
            gluLogo = renderer.RFM_ILoad("glu");
        }
        return true;
    }

    /**
     * Forcing currentMenu to -1 makes the next Menu_Update see a change and run the new screen's
     * setup. It also skips back handling for that frame. Because wentBack stays 0, the new
     * screen's back link is recorded as -1 (Menu_Null), unless its own setup sets one.
     */
    public final void Menu_SetMenu(final int nextMenu) {
        this.nextMenu = nextMenu;
        currentMenu = -1;
    }

    /**
     * Unloads both images and zeroes their handles so a later Menu_Open loads them again. It also
     * drops any pending forceGoBack.
     */
    public final boolean Menu_Close() {
        forceGoBack = false;

        if (menuBackgroundImage != 0) {
            renderer.RFM_IUnload(menuBackgroundImage);
            menuBackgroundImage = 0;
        }
        if (gluLogo != 0) {
            renderer.RFM_IUnload(gluLogo);
            gluLogo = 0;
        }
        return true;
    }

    /**
     * Returns false in three cases: back on the game menu, back on a screen with no back link, or
     * a handler returning false. Otherwise it returns true.
     */
    public final boolean Menu_Update() {
        boolean proceed = true;
        gamecontrol = game.gamecontrol;
        if (gamecontrol != null) {
            if (gamecontrol.ai != null) {
                ai = gamecontrol.ai;
            }
            if (gamecontrol.map != null) {
                map = gamecontrol.map;
            }
        }
        // wentBack stays 0 on forward moves, so the transition below records a back link. Going
        // back sets it to 1, so the link just followed is not written back.
        int wentBack = 0;
        debounceKeyMap = game.debounceKeyMap;
        // Back comes from the right soft key, from CLR, or from forceGoBack set by a handler on an
        // earlier frame. Before the first setup (currentMenu -1) there is no menu to go back from.
        if (currentMenu != Menu_Null && ((debounceKeyMap & (KEY_SOFT2 | KEY_CLR)) != 0 || forceGoBack)) {
            // On the continue and sound screens, back does nothing: the method returns before the
            // highlight moves or the handler runs.
            if (currentMenu == Menu_Continue) {
                return true;
            }
            if (currentMenu == Menu_Sound) {
                return true;
            }

            // Back on the game menu returns false at once, the same result as choosing its first
            // item.
            if (currentMenu == Menu_Game_Menu) {
                return false;
            }
            forceGoBack = false;
            // Following a link also clears it. Example: going from the main menu to options
            // records prevMenu[Menu_Config] = Menu_Main. Back from options then sets nextMenu to
            // Menu_Main and prevMenu[Menu_Config] to Menu_Null.
            if (prevMenu[currentMenu] == Menu_Null) {
                return false;
            }
            nextMenu = prevMenu[currentMenu];
            prevMenu[currentMenu] = Menu_Null;
            wentBack = 1;
        }
        // The highlight moves before the handler runs, so a handler sees the position after this
        // frame's up or down press.
        Menu_SelectCurrentItem();
        // Each handler reads debounceKeyMap and the highlight. It then sets nextMenu,
        // game.nextState or forceGoBack, or changes settings in place.
        switch (currentMenu) {
            case Menu_Title:
            case Menu_Main:
                Menu_UpdateMainMenu();
                break;
            case Menu_Help0:
            case Menu_Help0InGame:
                Menu_UpdateHelp0Menu(currentMenu == Menu_Help0InGame || currentMenu == Menu_Help1InGame);
                break;
            case Menu_Help1:
            case Menu_Help1InGame:
                Menu_UpdateHelp1Menu(currentMenu == Menu_Help0InGame || currentMenu == Menu_Help1InGame);
                break;
            case Menu_About0:
                Menu_UpdateAbout0Menu();
                break;
            case Menu_About1:
                Menu_UpdateAbout1Menu();
                break;
            case Menu_Sound:
                Menu_UpdateSoundMenu();
                break;
            case Menu_RUSure:
                Menu_UpdateRUSureMenu();
                break;

            case Menu_Quit:
                Menu_UpdateQuitMenu();
                break;

            case Menu_Config:
                Menu_UpdateConfigMenu();
                break;
            case Menu_Game_Menu:
                proceed = Menu_UpdateGameMenu();
                break;

            case Menu_Language:
                Menu_UpdateLanguageMenu();
                break;
            case Menu_StartGame:
                Menu_UpdateStartGameMenu();
                break;
            case Menu_Load:
                Menu_UpdateLoadMenu();
                break;
            case Menu_GameOver:
                Menu_UpdateGOMenu();
                break;
            case Menu_Continue:
                proceed = Menu_UpdateContinueMenu();
                break;
            case Menu_CutScene:
                Menu_UpdateCSMenu();
                break;
            case Menu_TrialRemainder:
                Menu_UpdateTrialRemainderMenu();
                break;
            case Menu_TrialOver:
                Menu_UpdateTrialOverMenu();
                break;
            case Menu_Cheats:
                proceed = Menu_UpdateCheatsMenu();
                break;
            case Menu_ConfirmNewGame:
                Menu_UpdateConfirmNewGameMenu();
                break;

            case Menu_ConfirmExitToMainMenu:
                Menu_UpdateConfirmExitToMainMenu();
                break;


            default:
                break;
        }
        // A false handler result returns before any transition, even if nextMenu was changed.
        if (!proceed) {
            return false;
        }
        // Transition: store the outgoing screen in previousMenu, clear the game's stored key
        // codes, record the back link, then run the new screen's setup.
        if (currentMenu != nextMenu) {
            previousMenu = currentMenu;
            forceGoBack = false;
            game.clearStoredKeyCodes();
            // The link is written before setup. Setups that assign prevMenu[nextMenu] themselves,
            // such as start game, help and about, therefore override it.
            if (wentBack == 0) {
                prevMenu[nextMenu] = currentMenu;
            }
            currentMenu = nextMenu;
            switch (currentMenu) {
                case Menu_Title:
                case Menu_Main:
                    Menu_SetupMainMenu();
                    break;

                case Menu_Help0:
                case Menu_Help1:
                case Menu_Help2:
                    // Help ids map to pages 0 to 2 by their offset from the first help id:
                    // Menu_Help1 (7) - Menu_Help0 (6) gives page 1. The in-game ids 23 to 25 map
                    // the same way, with ingame true.
                    Menu_SetupHelpMenu(currentMenu - Menu_Help0, false);
                    break;
                case Menu_Help0InGame:
                case Menu_Help1InGame:
                case Menu_Help2InGame:
                    Menu_SetupHelpMenu(currentMenu - Menu_Help0InGame, true);
                    break;
                case Menu_About0:
                case Menu_About1:
                    Menu_SetupAboutMenu(currentMenu - Menu_About0);
                    break;

                case Menu_Sound:
                    Menu_SetupSoundMenu();
                    break;

                case Menu_RUSure:
                    Menu_SetupRUSureMenu();
                    break;

                case Menu_Quit:
                    Menu_SetupQuitMenu();
                    break;

                case Menu_Config:
                    Menu_SetupConfigMenu();
                    break;
                case Menu_Language:
                    Menu_SetupLanguageMenu();
                    break;
                case Menu_StartGame:
                    Menu_SetupStartGameMenu();
                    break;
                case Menu_Load:
                    Menu_SetupLoadMenu();
                    break;
                case Menu_GameOver:
                    Menu_SetupGOMenu();
                    break;
                case Menu_Continue:
                    Menu_SetupContinueMenu();
                    break;
                case Menu_CutScene:
                    Menu_SetupCSMenu();
                    break;
                case Menu_Game_Menu:
                    Menu_SetupGameMenu();
                    break;
                case Menu_GetMoreGames:
                    Menu_SetupGetMoreGamesMenu();
                    break;
                case Menu_TrialRemainder:
                    Menu_SetupTrialRemainderMenu();
                    break;
                case Menu_TrialOver:
                    Menu_SetupTrialOverMenu();
                    break;
                case Menu_Cheats:
                    Menu_SetupCheatsMenu();
                    break;
                case Menu_ConfirmNewGame:
                    Menu_SetupConfirmNewGameMenu();
                    break;
                case Menu_ConfirmExitToMainMenu:
                    Menu_SetupConfirmExitToMainMenu();
                    break;
            }
            // Recomputes the selectable ranges and the starting highlight from the new slot flags.
            // This must follow setup, because setup fills the slots.
            Menu_GetGroups();
        }

        return true;
    }

    /**
     * Item order here must match the walk in Menu_UpdateMainMenu, which counts one position per
     * item under the same conditions. In demo mode the list starts with the trial entries and gets
     * a title. The generic soft keys are then replaced, so the right label is blank (index 0).
     */
    public final void Menu_SetupMainMenu() {
        Menu_SetupGenericMenu();
        if (theApp.demoMode) {
            Menu_SetupTitle(Menu_GetResourceString(GameClass.TEXT_FREE_TRIAL));
        }
        int count = 0;
        if (theApp.demoMode) {
            if (theApp.ms_demoMode == 2) {
                Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_GET_THE_GAME);
            }
            Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_START_TRIAL);
        } else {
            Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_START_GAME);
        }
        if (theApp.getMoreGamesExist) {
            // The flag is set on slot count before the post-increment stores the text, so the
            // brown colour lands on the same slot as the string.
            Menu_flags[count] |= IIF_FONT_BROWN;
            Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_GET_MORE_GAMES);
        }
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_OPTIONS);
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_HELP);
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_ABOUT);
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_QUIT_GAME);
        if (theApp.cheats) {
            Menu_Strings[count++] = "-= CHEATS =-";
        }
        Menu_SetupSoftKeys(3 << 16);
        FE_AlignMenu(0, count, IIA_CENTER_VERT | IIA_CENTER_HORZ);

    }

    /**
     * Pause menu: stops audio, adds a Pause title and makes the right soft key RESUME (index 9).
     * Items must stay in the order that Menu_UpdateGameMenu walks, with Resume first, because that
     * handler treats the first position as leaving the menu.
     */
    public final void Menu_SetupGameMenu() {
        audio.stop();
        Menu_SetupGenericMenu();
        int count = 0;
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_RESUME);
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_OPTIONS);
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_HELP);
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_MAIN_MENU);
        if (theApp.demoMode) {
            Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_EXIT_DEMO);
        }
        if (theApp.cheats) {
            Menu_Strings[count++] = "-= CHEATS =-";
        }

        Menu_SetupTitle(Menu_GetResourceString(GameClass.TEXT_PAUSE));
        Menu_SetupSoftKeys((3 << 16) | 9);
        FE_AlignMenu(0, count, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * Yes is slot 0 and No is slot 1, matching Menu_UpdateQuitMenu.
     */
    public final void Menu_SetupQuitMenu() {
        Menu_SetupGenericMenu();
        Menu_SetupTitle(Menu_GetResourceString(GameClass.TEXT_QUIT_GAME));
        Menu_Strings[0] = Menu_GetResourceString(GameClass.TEXT_YES);
        Menu_Strings[1] = Menu_GetResourceString(GameClass.TEXT_NO);
        FE_AlignMenu(0, 2, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    public final void Menu_SetupLanguageMenu() {
        Menu_SetupGenericMenu();
        Menu_Strings[0] = Menu_GetResourceString(GameClass.TEXT_ENGLISH);
        Menu_Strings[1] = Menu_GetResourceString(GameClass.TEXT_FRENCH);
        Menu_Strings[2] = Menu_GetResourceString(GameClass.TEXT_ITALIAN);
        Menu_Strings[3] = Menu_GetResourceString(GameClass.TEXT_GERMAN);
        Menu_Strings[4] = Menu_GetResourceString(GameClass.TEXT_SPANISH);


        // Only during initial start-up does the right soft key become blank; otherwise the generic
        // SELECT and MENU labels stay.
        if (game.currentState == GameClass.eGameState_Init) {
            Menu_SetupSoftKeys(3 << 16);
        }

        // The slot count comes from GameClass.languageStrings.length. Five slots are filled above,
        // in the order that Menu_UpdateLanguageMenu stores as the language index.
        FE_AlignMenu(0, GameClass.languageStrings.length, IIA_CENTER_VERT | IIA_CENTER_HORZ);

    }

    /**
     * Back from this screen always leads to the main menu, overriding the link Menu_Update just
     * recorded. The list is New Game, an optional Load Game, then five stage entries. Stage n is
     * greyed and non-selectable while game.availableStage is below n, so the locked stages form a
     * tail and maxMenuGroup1 stops before them. Example: availableStage 2 gives New Game, Load
     * Game (highlighted through forceMenuPos), stages 0 to 2 selectable, and stages 3 and 4
     * locked.
     */
    public final void Menu_SetupStartGameMenu() {
        prevMenu[nextMenu] = Menu_Main;
        int count = 0;
        Menu_SetupGenericMenu();
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_NEW_GAME);

        // With cheats on and all stages opened, availableStage becomes 5. That unlocks all five
        // stages and, by the test below, hides Load Game.
        if (theApp.cheats && allStagesOpened) {
            game.availableStage = 5;
        }
        // Values -1 and 5 give no Load Game entry. Otherwise startFromStage is set here at setup,
        // so choosing Load Game later starts from that stage.
        if (game.availableStage != -1 && game.availableStage != 5) {
            game.startFromStage = game.availableStage;
            Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_LOAD_GAME);
            forceMenuPos = eMenu_1;
        }
        // gap between the top entries and the stage list
        Menu_flags[count - 1] |= IIF_LEAVEAGAP;
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_JORDANCOLLEGE);
        if (game.availableStage < 0) {
            Menu_flags[count - 1] |= IIF_NONSELECTABLE | IIF_FONT_GREY;
        }
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_LONDONDOCKS);
        if (game.availableStage < 1) {
            Menu_flags[count - 1] |= IIF_NONSELECTABLE | IIF_FONT_GREY;
        }
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_TROLLSUND);
        if (game.availableStage < 2) {
            Menu_flags[count - 1] |= IIF_NONSELECTABLE | IIF_FONT_GREY;
        }
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_BALLVANGER);
        if (game.availableStage < 3) {
            Menu_flags[count - 1] |= IIF_NONSELECTABLE | IIF_FONT_GREY;
        }
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_ICESHEETS);
        if (game.availableStage < 4) {
            Menu_flags[count - 1] |= IIF_NONSELECTABLE | IIF_FONT_GREY;
        }
        FE_AlignMenu(0, count, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * Same Yes and No layout as the quit confirmation: Yes at slot 0, No at slot 1.
     */
    public final void Menu_SetupLoadMenu() {
        Menu_SetupGenericMenu();
        Menu_SetupTitle(Menu_GetResourceString(GameClass.TEXT_ARE_YOU_SURE));
        Menu_Strings[0] = Menu_GetResourceString(GameClass.TEXT_YES);
        Menu_Strings[1] = Menu_GetResourceString(GameClass.TEXT_NO);
        FE_AlignMenu(0, 2, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * Before any saved language (savedLanguage -1) the generic setup runs; otherwise only the
     * slots are cleared. Both paths then set SELECT with a blank right key. No is slot 0 and Yes
     * is slot 1, so forceMenuPos = game.music highlights the current setting: with music 1, Yes
     * starts highlighted.
     */
    public final void Menu_SetupSoundMenu() {
        if (game.savedLanguage == -1) {
            Menu_SetupGenericMenu();
        } else {
            FE_ResetMenu();
        }
        Menu_SetupSoftKeys(3 << 16);
        Menu_SetupTitle(Menu_GetResourceString(GameClass.TEXT_ENABLE_SOUND));
        Menu_Strings[0] = Menu_GetResourceString(GameClass.TEXT_NO);
        Menu_Strings[1] = Menu_GetResourceString(GameClass.TEXT_YES);
        forceMenuPos = game.music;
        FE_AlignMenu(0, 2, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * A single selectable line, with OK on the left (index 1) and a blank right key.
     * Menu_UpdateGOMenu leaves on any select.
     */
    public final void Menu_SetupGOMenu() {
        Menu_SetupGenericMenu();
        Menu_Strings[0] = Menu_GetResourceString(GameClass.TEXT_GAMEOVER);
        Menu_SetupSoftKeys(1 << 16);
        FE_AlignMenu(0, 1, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * Stops audio before showing Yes (slot 0) and No (slot 1). Menu_Update ignores back on this
     * screen.
     */
    public final void Menu_SetupContinueMenu() {
        audio.stop();
        Menu_SetupGenericMenu();
        Menu_SetupTitle(Menu_GetResourceString(GameClass.TEXT_CONTINUE));
        Menu_Strings[0] = Menu_GetResourceString(GameClass.TEXT_YES);
        Menu_Strings[1] = Menu_GetResourceString(GameClass.TEXT_NO);
        Menu_SetupSoftKeys(3 << 16);
        FE_AlignMenu(0, 2, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * Same one-line layout as the game-over screen, handled by Menu_UpdateCSMenu.
     */
    public final void Menu_SetupCSMenu() {
        Menu_SetupGenericMenu();
        Menu_Strings[0] = Menu_GetResourceString(GameClass.TEXT_CUTSCENE);
        Menu_SetupSoftKeys(1 << 16);
        FE_AlignMenu(0, 1, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * Same Yes and No layout as the quit screen; Menu_UpdateRUSureMenu handles it the same way.
     */
    public final void Menu_SetupRUSureMenu() {
        Menu_SetupGenericMenu();
        Menu_SetupTitle(Menu_GetResourceString(GameClass.TEXT_ARE_YOU_SURE));
        Menu_Strings[0] = Menu_GetResourceString(GameClass.TEXT_YES);
        Menu_Strings[1] = Menu_GetResourceString(GameClass.TEXT_NO);
        FE_AlignMenu(0, 2, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * Select or the left soft key turns the page. It keeps the in-game or front-end variant, so
     * the back link set by Menu_SetupHelpMenu still leads to the right menu. Menu_Update passes
     * inGame true for either in-game help id.
     */
    public final void Menu_UpdateHelp0Menu(boolean inGame) {
        if ((debounceKeyMap & ((KEY_SELECT | KEY_SOFT1))) == 0) {
            return;
        }
        nextMenu = inGame ? Menu_Help1InGame : Menu_Help1;
    }

    public final void Menu_UpdateHelp1Menu(boolean inGame) {
        if ((debounceKeyMap & ((KEY_SELECT | KEY_SOFT1))) == 0) {
            return;
        }
        nextMenu = inGame ? Menu_Help2InGame : Menu_Help2;
    }

    /**
     * Select moves from the first about page to the second.
     */
    public final void Menu_UpdateAbout0Menu() {
        if ((debounceKeyMap & ((KEY_SELECT | KEY_SOFT1))) == 0) {
            return;
        }
        nextMenu = Menu_About1;
    }

    public final void Menu_UpdateAbout1Menu() {
        if ((debounceKeyMap & ((KEY_SELECT | KEY_SOFT1))) == 0) {
            return;
        }

    }

    /**
     * position walks the items from the first selectable slot, in the order of Menu_SetupMainMenu,
     * and t is the highlighted slot; the item where they are equal is acted on. Example: full
     * version, no more-games entry, cheats off. The slots are 0 Start, 1 Options, 2 Help, 3 About,
     * 4 Quit, so t = 2 sets nextMenu to Menu_Help0.
     */
    public final void Menu_UpdateMainMenu() {
        int position = minMenuGroup1;
        int t = menuPositionGroup1;
        if ((debounceKeyMap & (KEY_SOFT1 | KEY_SELECT)) == 0) {
            return;
        }
        if (theApp.demoMode) {
            if (theApp.ms_demoMode == 2) {

                // Get-the-game entry: asks the platform to open the demo URL, ignores any failure,
                // and sets theApp.exit either way.
                if (position == t) {
                    try {
                        theApp.platformRequest(theApp.ms_demoUrl);
                    } catch (Throwable thr) {//exit
                    }
                    theApp.exit = true;
                }

                position++;
            }
            // Starting the trial goes through the trial-remainder screen before the start screen.
            if (position == t) {
                nextMenu = Menu_TrialRemainder;
            }
            position++;
        } else {
            if (position == t) {
                nextMenu = Menu_StartGame;
            }
            position++;

        }

        // When ms_upsell is 1, the in-app more-games screen opens. Any other value requests the
        // upsell URL, ignores failures and exits.
        if (theApp.getMoreGamesExist) {
            if (position == t) {
                if (theApp.ms_upsell == 1) {
                    nextMenu = Menu_GetMoreGames;
                } else {
                    try {
                        theApp.platformRequest(theApp.ms_upsellUrl);
                    } catch (Throwable thr) {//exit
                    }
                    theApp.exit = true;
                }
            }
            position++;
        }

        if (position == t) {
            nextMenu = Menu_Config;
        }
        position++;
        if (position == t) {
            nextMenu = Menu_Help0;
        }
        position++;
        if (position == t) {
            nextMenu = Menu_About0;
        }
        position++;
        if (position == t) {
            nextMenu = Menu_Quit;
        }
        position++;
        // The cheat entry counts only when cheats are on, matching its conditional place at the
        // end of the list.
        if (theApp.cheats && position == t) {
            nextMenu = Menu_Cheats;
        }

    }

    /**
     * Returns false when Resume, the first item, is chosen; Menu_Update then returns false without
     * a transition. Every other case returns true. The exit-demo entry exists only in demo mode,
     * so the cheats position shifts by one there.
     */
    public final boolean Menu_UpdateGameMenu() {
        int position = minMenuGroup1;
        int t = menuPositionGroup1;
        if ((debounceKeyMap & (KEY_SOFT1 | KEY_SELECT)) == 0) {
            return true;
        }
        if (position == t) {
            return false;
        }
        position++;
        if (position == t) {
            nextMenu = Menu_Config;
        }
        position++;
        if (position == t) {
            nextMenu = Menu_Help0InGame;
        }
        position++;
        if (position == t) {
            nextMenu = Menu_ConfirmExitToMainMenu;
        }
        position++;
        if (theApp.demoMode) {
            if (position == t) {
                nextMenu = Menu_TrialOver;
            }
            position++;
        }
        if (theApp.cheats && position == t) {
            nextMenu = Menu_Cheats;
        }
        return true;
    }

    /**
     * Yes sets theApp.exit. No sets forceGoBack, so the next Menu_Update follows this screen's
     * back link.
     */
    public final void Menu_UpdateQuitMenu() {
        int position = minMenuGroup1;
        int t = menuPositionGroup1;
        if ((debounceKeyMap & (KEY_SOFT1 | KEY_SELECT)) == 0) {
            return;
        }
        if (position == t) {
            theApp.exit = true;
        }
        position++;
        if (position == t) {
            forceGoBack = true;
        }


    }

    /**
     * Uses the highlighted slot number directly as the language index, because the language items
     * start at slot 0. The choice is loaded and saved at once. During start-up the sound question
     * follows; later, the screen goes back to where it was opened from.
     */
    public final void Menu_UpdateLanguageMenu() {
        int menuPosition = menuPositionGroup1;
        if ((debounceKeyMap & (KEY_SOFT1 | KEY_SELECT)) == 0) {
            return;
        }
        game.language = menuPosition;
        game.Game_LoadLanguage();
        game.gameSave(true);
        if (game.currentState == GameClass.eGameState_Init) {
            nextMenu = Menu_Sound;
        } else {
            forceGoBack = true;
        }
    }

    /**
     * Starting fresh, with New Game chosen and no progress, sets nextMenu to this same screen, so
     * no transition happens and game.nextState does the switch. New Game with progress asks for
     * confirmation first. audio.stop runs on every select press, whatever item is highlighted.
     */
    public final void Menu_UpdateStartGameMenu() {
        int position = minMenuGroup1;
        int t = menuPositionGroup1;
        if ((debounceKeyMap & (KEY_SOFT1 | KEY_SELECT)) == 0) {
            return;
        }
        if (position == t) {
            if (game.availableStage != -1) {
                nextMenu = Menu_ConfirmNewGame;
            } else {
                game.nextState = GameClass.eGameState_GameControl;
                nextMenu = Menu_StartGame;
                game.availableStage = -1;
                game.startFromStage = -1;
                for (int k = 0; k < 12; k++) {
                    game.puzzleAnswered[k] = 0;
                }
            }
        }
        position++;
        // Load Game keeps the startFromStage chosen at setup. This entry exists under the same
        // test as in Menu_SetupStartGameMenu, so the positions stay aligned with the slots.
        if (game.availableStage != -1 && game.availableStage != 5) {
            if (position == t) {
                game.nextState = GameClass.eGameState_GameControl;
                nextMenu = Menu_StartGame;
            }
            position++;
        }
        // Stage entries set startFromStage 0 to 4 in list order. Locked stages lie past
        // maxMenuGroup1, so up and down never move the highlight onto them.
        if (position == t) {
            game.nextState = GameClass.eGameState_GameControl;
            nextMenu = Menu_StartGame;
            game.startFromStage = 0;
        }
        position++;
        if (position == t) {
            game.nextState = GameClass.eGameState_GameControl;
            nextMenu = Menu_StartGame;
            game.startFromStage = 1;
        }
        position++;
        if (position == t) {
            game.nextState = GameClass.eGameState_GameControl;
            nextMenu = Menu_StartGame;
            game.startFromStage = 2;
        }
        position++;
        if (position == t) {
            game.nextState = GameClass.eGameState_GameControl;
            nextMenu = Menu_StartGame;
            game.startFromStage = 3;
        }
        position++;
        if (position == t) {
            game.nextState = GameClass.eGameState_GameControl;
            nextMenu = Menu_StartGame;
            game.startFromStage = 4;
        }
        audio.stop();
    }

    public final void Menu_UpdateLoadMenu() {
        if ((debounceKeyMap & (KEY_SOFT1 | KEY_SELECT)) == 0) {
            return;
        }
    }

    /**
     * Any choice other than the first slot (No) turns music on. The setting is saved and the game
     * moves to the title state.
     */
    public final void Menu_UpdateSoundMenu() {
        int position = minMenuGroup1;
        int t = menuPositionGroup1;
        if ((debounceKeyMap & ((KEY_SOFT1 | KEY_SELECT))) == 0) {
            return;
        }
        game.music = 1;
        if (position == t) {
            game.music = 0;
        }
        game.gameSave(true);
        game.nextState = GameClass.eGameState_Title;
    }

    /**
     * Any select on the game-over screen moves the game to the intro state.
     */
    public final void Menu_UpdateGOMenu() {
        if ((debounceKeyMap & ((KEY_SOFT1 | KEY_SELECT))) == 0) {
            return;
        }
        game.nextState = GameClass.eGameState_Intro;
    }

    public final void Menu_UpdateCSMenu() {
        if ((debounceKeyMap & ((KEY_SOFT1 | KEY_SELECT))) == 0) {
            return;
        }
        game.nextState = GameClass.eGameState_Intro;
    }

    /**
     * Yes resets the AI event data, zeroes gamecontrol.eventsCompleted, destroys and reloads all
     * AIs, and returns to play. No returns to the front end. Both use the ai and gamecontrol
     * cached at the start of Menu_Update. The method returns false on every select press, so
     * Menu_Update returns before any transition.
     */
    public final boolean Menu_UpdateContinueMenu() {
        int position = minMenuGroup1;
        int t = menuPositionGroup1;
        if ((debounceKeyMap & (KEY_SOFT1 | KEY_SELECT)) == 0) {
            return true;
        }
        if (position == t) {
            lastActionWasContinue = true;
            game.nextState = GameClass.eGameState_GameControl;
            ai.AI_ResetEsetData();
            theApp.zeroIntArray(gamecontrol.eventsCompleted);
            ai.AI_DestroyAll();
            ai.AI_SetupAndLoadAis();
            ai.playerExitedFirstRoom = false;
        }
        position++;
        if (position == t) {
            game.nextState = GameClass.eGameState_Frontend;
        }
        return false;
    }

    /**
     * Behaves the same as Menu_UpdateQuitMenu: Yes exits, and No goes back on the next frame.
     */
    public final void Menu_UpdateRUSureMenu() {
        int position = minMenuGroup1;
        int t = menuPositionGroup1;
        if ((debounceKeyMap & ((KEY_SOFT1 | KEY_SELECT))) == 0) {
            return;
        }
        if (position == t) {
            theApp.exit = true;
        }
        position++;
        if (position == t) {
            forceGoBack = true;
        }
    }

    /**
     * Clears every slot, including the title and the soft keys. Strings become null, which
     * Menu_Render and Menu_GetGroups treat as empty.
     */
    public final void FE_ResetMenu() {
        for (int i = 0; i < eMenu_Max; i++) {
            Menu_x[i] = 0;
            Menu_y[i] = 0;
            Menu_width[i] = 0;
            Menu_height[i] = 0;
            Menu_flags[i] = 0;
            Menu_Strings[i] = null;
        }
    }

    /**
     * Measures slots StartIndex to StartIndex + groupCount - 1, stacks them one under another from
     * a start y chosen by align, and places each one horizontally. Renderer_CalcTextWH packs the
     * width in the high 16 bits and the height in the low 16 bits. If a title string is set and
     * this call is not for the title, the title is then realigned above slot 0.
     */
    public final void FE_AlignMenu(final int StartIndex, final int groupCount, final int align) {
        final int width = Renderer.V_W;
        int y = 0;

        for (int i = StartIndex; i < StartIndex + groupCount; i++) {
            int fontSize = 0;
            if ((Menu_flags[i] & IIF_FONT_SMALL) != 0) {
                fontSize = SoftKeyFontSize;
            }
            // The wrap width is menuRight - menuLeft, passed through renderer.convertXToBuild, so
            // long text is measured as wrapped lines.
            int result = renderer.Renderer_CalcTextWH(Menu_Strings[i], fontSize, renderer.convertXToBuild(menuRight - menuLeft));
            Menu_height[i] = result & 0xffff;
            Menu_width[i] = (result >> 16) & 0xffff;
            // A gap adds half the measured height below the item: 200 becomes 300, which pushes
            // every later slot down by 100.
            if ((Menu_flags[i] & IIF_LEAVEAGAP) != 0) {
                Menu_height[i] += Menu_height[i] >> 1;
            }
        }
        // Soft-key row: starts one small-font line above the bottom edge.
        if ((align & IIA_SOFT_BOTTOM) != 0) {
            y = Renderer.V_H - renderer.Renderer_GetFontHeightVirtual(SoftKeyFontSize);
        }

        // Bottom alignment: starts so that the stacked heights end exactly at V_H.
        if ((align & IIA_BOTTOM) != 0) {
            y = Renderer.V_H;
            for (int i = 0; i < groupCount; i++) {
                y -= Menu_height[StartIndex + i];
            }
        }
        // Centring uses y = (V_H - total) / 2. On logo screens, half the logo height is subtracted
        // from the total, which moves the block down by a quarter of the logo height: a 4000-high
        // logo lowers it by 1000.
        if ((align & IIA_CENTER_VERT) != 0) {
            int totalHeight = 0;
            boolean logoScreen = (currentMenu == Menu_GetMoreGames || currentMenu == Menu_TrialOver || currentMenu == Menu_TrialRemainder);
            if (logoScreen) {
                totalHeight += -(renderer.Renderer_GetSpriteHeightVirtual(gluLogo) >> 1);//logo height
            }
            for (int i = 0; i < groupCount; i++) {
                totalHeight += Menu_height[StartIndex + i];
            }
            y = (Renderer.V_H - totalHeight) >> 1;

        }
        // Horizontal modes follow the same rule: CENTER_HORZ wins over RIGHT, and RIGHT over LEFT.
        // Side alignment keeps a virtualBorder (1489) margin. Centring a 300-wide item gives
        // x = (65536 - 300) >> 1 = 32618.
        for (int i = 0; i < groupCount; i++) {
            if ((align & IIA_LEFT) != 0) {
                Menu_x[StartIndex + i] = Renderer.virtualBorder;
            }
            if ((align & IIA_RIGHT) != 0) {
                Menu_x[StartIndex + i] = width - Menu_width[StartIndex + i] - Renderer.virtualBorder;
            }
            if ((align & IIA_CENTER_HORZ) != 0) {
                Menu_x[StartIndex + i] = (width - Menu_width[StartIndex + i]) >> 1;
            }
            Menu_y[StartIndex + i] = y;
            y += Menu_height[StartIndex + i];
        }

        // The StartIndex check stops recursion, because FE_AlignMenuTitle itself calls this method
        // for the title slot.
        if (StartIndex != eMenu_Title && Menu_Strings[eMenu_Title] != null) {
            FE_AlignMenuTitle(align);
        }
    }

    /**
     * Centres the title horizontally, makes its height 1.5 times the measured height (200 becomes
     * 300), and places it directly above slot 0. For vertically centred menus, slots 0 to 24 first
     * move down by half the new title height, keeping title and items together near the centre.
     * Other alignments leave the items in place.
     */
    public final void FE_AlignMenuTitle(int align) {
        FE_AlignMenu(eMenu_Title, 1, IIA_CENTER_HORZ);
        Menu_height[eMenu_Title] = Menu_height[eMenu_Title] * 3 / 2;
        int offset = 0;
        if ((align & IIA_CENTER_VERT) != 0) {
            offset = Menu_height[eMenu_Title] >> 1;
        }
        if (offset != 0) {
            for (int i = 0; i < 25; i++) {
                Menu_y[i] += offset;
            }
        }
        Menu_y[eMenu_Title] = Menu_y[eMenu_0] - Menu_height[eMenu_Title];
    }

    /**
     * Marks the title red, outlined and non-selectable, and aligns it at once. The FE_AlignMenu
     * call that later lays out the items aligns it again, since the items are not yet placed here.
     */
    public final void Menu_SetupTitle(String TitleString) {
        Menu_Strings[eMenu_Title] = TitleString;
        Menu_flags[eMenu_Title] = IIF_NONSELECTABLE | IIF_FONT_RED | IIF_FONT_OUTLINED;
        FE_AlignMenuTitle(0);
    }

    // softKeys holds the left label index in the high half and the right one in the low half
    public final void Menu_SetupSoftKeys(final int softKeys) {
        // Label table indexed by each half of softKeys, wrapped modulo its length. For (3 << 16) |
        // 8, the left label is TEXT_SELECT and the right one is TEXT_MENU.
        final int labels[] = {GameClass.TEXT_BLANK, GameClass.TEXT_OK, GameClass.TEXT_NEXT, GameClass.TEXT_SELECT,
                    GameClass.TEXT_BACK, GameClass.TEXT_START, GameClass.TEXT_EXIT, GameClass.TEXT_GET_IT, GameClass.TEXT_MENU, GameClass.TEXT_RESUME, GameClass.TEXT_PAUSE};
        // The left label comes from the high half and the right label from the low half. Each
        // label is aligned on its own, a virtualBorder in from its edge, on the bottom small-font
        // row. Both get IIF_TEXT_LEFT, so Menu_Render draws each starting at its computed x.
        int soft = softKeys >> 16;
        Menu_Strings[eMenu_SoftKeyLeft] = Menu_GetResourceString(labels[soft % labels.length]);
        Menu_flags[eMenu_SoftKeyLeft] |= IIF_FONT_SMALL | IIF_TEXT_LEFT;
        FE_AlignMenu(eMenu_SoftKeyLeft, 1, IIA_SOFT_BOTTOM | IIA_LEFT);
        soft = softKeys & 0xffff;
        Menu_Strings[eMenu_SoftKeyRight] = Menu_GetResourceString(labels[soft % labels.length]);
        Menu_flags[eMenu_SoftKeyRight] |= IIF_FONT_SMALL | IIF_TEXT_LEFT;
        FE_AlignMenu(eMenu_SoftKeyRight, 1, IIA_SOFT_BOTTOM | IIA_RIGHT);
    }

    /**
     * Draws the background, then every slot that has text, in slot order, including the title and
     * soft keys. The highlight position comes from whichever group currentMenuGroup selects.
     */
    public final void Menu_Render() {

        boolean logoScreen = false;
        logoScreen |= (currentMenu == Menu_TrialRemainder || currentMenu == Menu_TrialOver);
        logoScreen |= (currentMenu == Menu_GetMoreGames);

        // Logo screens get a full-screen fill in a fixed colour and the logo centred horizontally
        // at virtual y 2500. Other screens get a white fill and the background image vertically
        // centred at x 0.
        if (logoScreen) {
            renderer.Renderer_FillRectVirtual(0, 0, Renderer.V_W, Renderer.V_H, 255);
            renderer.Renderer_DrawBmpVirtual(gluLogo, (Renderer.V_W >> 1) - (renderer.Renderer_GetSpriteWidthVirtual(gluLogo) >> 1), 2500);
        } else {
            renderer.Renderer_FillRectVirtual(0, 0, Renderer.V_W, Renderer.V_H, 0xffffff);
            renderer.Renderer_DrawBmpVirtual(menuBackgroundImage, 0, ((Renderer.V_H >> 1) - (renderer.Renderer_GetSpriteHeightVirtual(menuBackgroundImage) >> 1)));
        }
        int t = menuPositionGroup1;
        if (currentMenuGroup != 0) {
            t = menuPositionGroup2;
        }
        for (int i = 0; i < eMenu_Max; i++) {
            if (Menu_Strings[i] == null) {
                continue;
            }
            int font = MenuFontSize;
            if ((Menu_flags[i] & IIF_FONT_SMALL) != 0) {
                font = SoftKeyFontSize;
            }
            int align = Renderer.RTA_XC;
            // Default alignment is centred. TEXT_RIGHT is tested last, so it wins over TEXT_LEFT.
            if ((Menu_flags[i] & IIF_TEXT_LEFT) != 0) {
                align = Renderer.RTA_X;
            }
            if ((Menu_flags[i] & IIF_TEXT_RIGHT) != 0) {
                align = Renderer.RTA_XR;
            }
            // The highlighted slot is drawn outlined, in white, unless it is NONSELECTABLE.
            // OUTLINED slots are always outlined. outline is reset after each slot so it does not
            // carry over.
            renderer.outline = ((i == t) && ((Menu_flags[i] & IIF_NONSELECTABLE) == 0)) || (Menu_flags[i] & IIF_FONT_OUTLINED) != 0;
            // Single-line slots draw the slot at the highlight position in white and the others in
            // their flag colour. IIF_MULTIPLE slots are wrapped to menuRight - menuLeft and always
            // use their flag colour.
            if ((Menu_flags[i] & IIF_MULTIPLE) == 0) {

                renderer.Renderer_DrawTextVirtual(Menu_Strings[i], font, align, (i == t) ? Renderer.WHITE : getItemColour(i), Menu_x[i], Menu_y[i]);
            } else {

                renderer.Renderer_DrawTextMultipleVirtual(Menu_Strings[i], font, align, (getItemColour(i)),
                        Menu_x[i], Menu_y[i], menuRight - menuLeft);
            }
            renderer.outline = false;
        }
    }

    /**
     * Colour flags are tested in priority order: red, white, brown, grey, and otherwise black.
     */
    private int getItemColour(int i) {
        if ((Menu_flags[i] & IIF_FONT_RED) != 0) {
            return Renderer.RED;
        }
        if ((Menu_flags[i] & IIF_FONT_WHITE) != 0) {
            return Renderer.WHITE;
        }
        if ((Menu_flags[i] & IIF_FONT_BROWN) != 0) {
            return Renderer.BROWN;
        }
        if ((Menu_flags[i] & IIF_FONT_GREY) != 0) {
            return Renderer.GRAY;
        }
        return Renderer.BLACK;
    }

    /**
     * Scans slots 0 to 29, skips non-selectable and empty ones, and keeps a min and max per group;
     * IIF_GROUP2 puts a slot in group 2. Slots are scanned upward, so the min branch first fires
     * on the lowest slot, which becomes the starting highlight unless forceMenuPos is set. A group
     * with no selectable slot keeps its max at Integer.MIN_VALUE.
     */
    public final void Menu_GetGroups() {
        minMenuGroup1 = 0x7fffffff;
        minMenuGroup2 = 0x7fffffff;
        maxMenuGroup1 = 0x80000000;
        maxMenuGroup2 = 0x80000000;
        for (int i = 0; i < eMenu_SoftKeyLeft; i++) {
            if ((Menu_flags[i] & IIF_NONSELECTABLE) != 0 || Menu_Strings[i] == null) {
                continue;
            }
            if ((Menu_flags[i] & IIF_GROUP2) == 0) {
                if (i > maxMenuGroup1) {
                    maxMenuGroup1 = i;
                }
                if (i < minMenuGroup1) {
                    minMenuGroup1 = i;
                    menuPositionGroup1 = i;
                    // forceMenuPos is applied in whichever group finds its first slot, so both
                    // groups get it when both exist.
                    if (forceMenuPos != -1) {
                        menuPositionGroup1 = forceMenuPos;
                    }
                }
            } else {
                if (i > maxMenuGroup2) {
                    maxMenuGroup2 = i;
                }
                if (i < minMenuGroup2) {
                    minMenuGroup2 = i;
                    menuPositionGroup2 = i;
                    if (forceMenuPos != -1) {
                        menuPositionGroup2 = forceMenuPos;
                    }
                }
            }
        }
        forceMenuPos = -1;
        currentMenuGroup = 0;
    }

    /**
     * Moves the active group's highlight one slot per press and wraps at the ends: with slots 0 to
     * 4, down from 4 gives 0 and up from 0 gives 4. Up is tested after down, so it wins if both
     * arrive in one frame. Any move resets game.time. Returns the new position, or 0 when the
     * group's max is negative.
     */
    public final int Menu_SelectCurrentItem() {
        int inc = 0;
        int pmin = minMenuGroup1;
        int pmax = maxMenuGroup1;
        int menuPos = menuPositionGroup1;
        if (currentMenuGroup != 0) {
            pmin = minMenuGroup2;
            pmax = maxMenuGroup2;
            menuPos = menuPositionGroup2;
        }
        if (pmax < 0) {
            return 0;
        }
        if ((debounceKeyMap & KEY_DOWN) != 0) {

            inc = 1;
            game.time = 0;
        }
        if ((debounceKeyMap & KEY_UP) != 0) {
            inc = -1;
            game.time = 0;
        }

        menuPos += inc;
        if (menuPos > pmax) {
            menuPos = pmin;
        }
        if (menuPos < pmin) {
            menuPos = pmax;
        }

        if (currentMenuGroup == 0) {
            menuPositionGroup1 = menuPos;
        } else {
            menuPositionGroup2 = menuPos;
        }

        return menuPos;

    }

    /**
     * Builds the options screen: the title first, then the entries laid out by
     * Menu_SetupConfigStrings.
     */
    public final void Menu_SetupConfigMenu() {
        Menu_SetupGenericMenu();
        game.isVibrationSupported();
        Menu_SetupTitle(Menu_GetResourceString(GameClass.TEXT_OPTIONS));
        Menu_SetupConfigStrings();
    }

    /**
     * Entry order is Sound, Vibrate (only when supported) and Language, as in
     * Menu_SetupConfigStrings. Sound flips music between 0 and 1, stops or restarts the tune, and
     * saves. Vibrate flips the setting and calls GameControl_Vibrate(500) when it turns on. The
     * labels are rebuilt after every select press, so the On or Off text follows the change.
     */
    public final void Menu_UpdateConfigMenu() {
        int position = minMenuGroup1;
        int t = menuPositionGroup1;
        if ((debounceKeyMap & (KEY_SOFT1 | KEY_SELECT)) == 0) {
            return;
        }
        if (position == t) {
            game.music ^= 1;
            if (game.music == 0) {
                audio.stop();
            } else {
                audio.startTune();
            }
            game.gameSave(true);
        }
        position++;
        if (game.isVibrationSupported()) {
            if (position == t) {

                game.vibrate ^= 1;
                if (game.vibrate != 0) {
                    game.GameControl_Vibrate(500);
                }
            }
            position++;
        }


        if (position == t) {
            nextMenu = Menu_Language;
        }
        Menu_SetupConfigStrings();
    }

    /**
     * Rebuilds the options labels in the order Menu_UpdateConfigMenu walks and re-measures them.
     * The Vibrate line exists only when vibration is supported.
     */
    public final void Menu_SetupConfigStrings() {
        int count = 0;
        // TEXT_OFF plus the 0 or 1 setting picks the state label: TEXT_OFF for 0, TEXT_ON for 1.
        String s = " " + Menu_GetResourceString(game.music + GameClass.TEXT_OFF);
        Menu_Strings[count++] = (Menu_GetResourceString(GameClass.TEXT_SOUND) + s);
        if (game.isVibrationSupported()) {
            s = " " + Menu_GetResourceString(game.vibrate + GameClass.TEXT_OFF);
            Menu_Strings[count++] = (Menu_GetResourceString(GameClass.TEXT_VIBRATE) + s);
        }
        Menu_Strings[count++] = Menu_GetResourceString(GameClass.TEXT_CHOOSE_LANGUAGE);
        FE_AlignMenu(0, count, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * Stores the same string in slots s1 to s2, inclusive.
     */
    public final void Menu_SetStrings(String thisString, int s1, int s2) {
        for (int i = s1; i <= s2; i++) {
            Menu_Strings[i] = thisString;
        }
    }

    /**
     * Most ids are plain lookups into game.gameStrings. TEXT_HELP2 gets the current language's
     * control text appended, and TEXT_VENDOR2 gets a fixed support line.
     */
    public final String Menu_GetResourceString(final int id) {
        if (id == GameClass.TEXT_HELP2) {
            return game.gameStrings[id] + GameClass.HELP_CONTROL[game.language];
        }
        if (id == GameClass.TEXT_VENDOR2) {

            return game.gameStrings[id] + ":For Customer Support please email% help@games.example";
        }
        // TEXT_HELP3 must contain '#'; otherwise indexOf returns -1 and deleteCharAt throws. The
        // first '#' is replaced by the language's LSK text.
        if (id == GameClass.TEXT_HELP3) {
            StringBuffer str = new StringBuffer(game.gameStrings[id]);
            int i = str.toString().indexOf('#');
            str = str.deleteCharAt(i);
            str = str.insert(i, GameClass.LSK[game.language]);
            return str.toString();
        }

        return game.gameStrings[id];
    }

    /**
     * Most setups start here. It clears all slots and sets SELECT on the left and MENU on the
     * right ((3 << 16) | 8), so anything written to the slots before this call is lost.
     */
    public final void Menu_SetupGenericMenu() {
        FE_ResetMenu();
        Menu_SetupSoftKeys((3 << 16) | 8);
    }

    /**
     * Page 0 joins TEXT_VENDOR1, a fixed field and TEXT_VENDOR2 with ':' separators; page 1 shows
     * TEXT_VENDOR3. The text is one wrapped, small, non-selectable slot, so the screen has no
     * selectable item. Page 0 shows NEXT and MENU, page 1 a blank left key and MENU. Back goes to
     * the main menu.
     */
    public final void Menu_SetupAboutMenu(int Screen) {
        Menu_SetupGenericMenu();
        Menu_Strings[0] = (Screen == 0) ? Menu_GetResourceString(GameClass.TEXT_VENDOR1) + ":1.0.0:" + Menu_GetResourceString(GameClass.TEXT_VENDOR2) : Menu_GetResourceString(GameClass.TEXT_VENDOR3);
        Menu_flags[0] = IIF_MULTIPLE | IIF_NONSELECTABLE | IIF_FONT_SMALL;
        prevMenu[nextMenu] = Menu_Main;
        Menu_SetupSoftKeys(Screen == 0 ? ((2 << 16) | 8) : 8);
        FE_AlignMenu(0, 1, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * Help screens 0 to 2 use TEXT_HELP1 to TEXT_HELP3. Back from any page goes straight to the
     * game menu or the main menu, not to the previous page. The last page uses left label index 0.
     */
    public final void Menu_SetupHelpMenu(int Screen, boolean ingame) {
        Menu_SetupGenericMenu();
        Menu_Strings[0] = Menu_GetResourceString(GameClass.TEXT_HELP1 + Screen);
        Menu_flags[0] = IIF_MULTIPLE | IIF_NONSELECTABLE;
        prevMenu[nextMenu] = ingame ? Menu_Game_Menu : Menu_Main;
        // Pages 0 and 1 show NEXT on the left, matching the help handlers that turn the page on
        // select.
        if (Screen == 0 || Screen == 1) {
            Menu_flags[0] |= IIF_FONT_SMALL;
            Menu_SetupSoftKeys((2 << 16) | 8);
        } else {
            Menu_flags[0] |= IIF_FONT_SMALL;
            Menu_SetupSoftKeys(8);
        }

        FE_AlignMenu(0, 1, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * One wrapped white text slot, with a blank left key and BACK on the right (label index 4).
     * Both soft-key labels are turned white to stand out on the logo screen's fill. Back returns
     * to the main menu.
     */
    public final void Menu_SetupGetMoreGamesMenu() {
        Menu_SetupGenericMenu();
        Menu_Strings[0] = Menu_GetResourceString(GameClass.TEXT_UPSELL_TEXT_NO_PUSH);
        Menu_flags[0] = IIF_MULTIPLE | IIF_NONSELECTABLE | IIF_FONT_WHITE;
        prevMenu[nextMenu] = Menu_Main;
        Menu_SetupSoftKeys(4);
        Menu_flags[eMenu_SoftKeyLeft] |= IIF_FONT_WHITE;
        Menu_flags[eMenu_SoftKeyRight] |= IIF_FONT_WHITE;
        FE_AlignMenu(0, 1, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    public final void Menu_SetupTrialRemainderMenu() {
        Menu_SetupGenericMenu();
        // TEXT_VENDOR1 and TEXT_TRIAL_REMAINDER are joined, and the first '#' is replaced by the
        // number 60, inserted as the text "60". The joined text must contain '#', or deleteCharAt
        // throws. The soft keys are START and EXIT.
        StringBuffer buf = new StringBuffer(Menu_GetResourceString(GameClass.TEXT_VENDOR1));
        buf.append(Menu_GetResourceString(GameClass.TEXT_TRIAL_REMAINDER));
        int i = buf.toString().indexOf('#');
        buf = buf.deleteCharAt(i);
        buf = buf.insert(i, 60);
        Menu_Strings[0] = buf.toString();
        Menu_flags[0] = IIF_MULTIPLE | IIF_NONSELECTABLE | IIF_FONT_WHITE;
        prevMenu[nextMenu] = Menu_Main;
        Menu_SetupSoftKeys((5 << 16) | 6);
        Menu_flags[eMenu_SoftKeyLeft] |= IIF_FONT_WHITE;
        Menu_flags[eMenu_SoftKeyRight] |= IIF_FONT_WHITE;
        FE_AlignMenu(0, 1, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * EXIT or CLR sets theApp.exit; by this point Menu_Update has already turned the same press
     * into a back step to the main menu. START or select goes to the start screen.
     */
    public final void Menu_UpdateTrialRemainderMenu() {
        if ((debounceKeyMap & (KEY_SOFT2 | KEY_CLR)) != 0) {
            theApp.exit = true;
        }
        if ((debounceKeyMap & (KEY_SOFT1 | KEY_SELECT)) != 0) {
            nextMenu = Menu_StartGame;
        }
    }

    /**
     * previousMenu is set before setup runs, so it tells whether this screen was opened from the
     * pause menu. In game, the right key is EXIT and the back link points at this screen itself,
     * so the generic back step stays here while the handler exits. From the front end, the right
     * key is MENU and back goes to the main menu. When ms_demoMode is 2, the left key becomes
     * GET_IT (index 7).
     */
    public final void Menu_SetupTrialOverMenu() {
        Menu_SetupGenericMenu();
        Menu_Strings[0] = (theApp.ms_demoMode == 2) ? (Menu_GetResourceString(GameClass.TEXT_VENDOR1) + Menu_GetResourceString(GameClass.TEXT_TRIAL_OVER)) : Menu_GetResourceString(GameClass.TEXT_DEMO_TEXT_NO_PUSH);
        Menu_flags[0] = IIF_MULTIPLE | IIF_NONSELECTABLE | IIF_FONT_WHITE | IIF_FONT_SMALL;
        int backMenu = 0;
        int softKeys;
        if (previousMenu == Menu_Game_Menu) {//in game
            softKeys = 6;
            backMenu = Menu_TrialOver;
        } else {
            softKeys = 8;
            backMenu = Menu_Main;
        }
        prevMenu[nextMenu] = backMenu;
        if (theApp.ms_demoMode == 2) {
            softKeys |= 7 << 16;
        }
        Menu_SetupSoftKeys(softKeys);
        FE_AlignMenu(0, 1, IIA_CENTER_VERT | IIA_CENTER_HORZ);
        Menu_flags[eMenu_SoftKeyLeft] |= IIF_FONT_WHITE;
        Menu_flags[eMenu_SoftKeyRight] |= IIF_FONT_WHITE;
    }

    public final void Menu_UpdateTrialOverMenu() {

        // GET_IT opens the demo URL, ignores failures and exits, returning before the back check.
        if ((theApp.ms_demoMode == 2) && ((debounceKeyMap & (KEY_SOFT1 | KEY_SELECT)) != 0)) {
            try {
                theApp.platformRequest(theApp.ms_demoUrl);
            } catch (Throwable thr) {//exit
            }
            theApp.exit = true;
            return;
        }
        if ((debounceKeyMap & (KEY_SOFT2 | KEY_CLR)) != 0) {
            if (previousMenu == Menu_Game_Menu) {//in game
                theApp.exit = true;
            } else {
                game.nextState = GameClass.eGameState_Frontend;
            }
        }
    }

    /**
     * The cheat strings are laid out first. The soft keys set afterwards are the same pair the
     * generic setup already chose.
     */
    public final void Menu_SetupCheatsMenu() {
        Menu_SetupGenericMenu();
        Menu_SetupCheatsMenuStrings();
        Menu_SetupSoftKeys((3 << 16) | 8);
    }

    /**
     * Four toggles in slot order. God mode and show location flip. Fly flips AI.DEBUG_CAMERA and
     * mirrors it into AI.debugCamera as 1 or 0. Open all stages only ever sets its flag to true.
     * The labels are rebuilt after each press so they show the new state. Always returns true.
     */
    public final boolean Menu_UpdateCheatsMenu() {
        if ((debounceKeyMap & ((KEY_SOFT1 | KEY_SELECT))) == 0) {
            return true;
        }
        int pos = minMenuGroup1;
        int t = menuPositionGroup1;
        if (pos == t) {
            godMode = !godMode;
        }
        pos++;
        if (pos == t) {
            showLocation = !showLocation;
        }
        pos++;
        if (pos == t) {
            AI.DEBUG_CAMERA = (!AI.DEBUG_CAMERA);
            AI.debugCamera = AI.DEBUG_CAMERA ? 1 : 0;
        }
        pos++;
        if (pos == t) {
            allStagesOpened = true;
        }

        Menu_SetupCheatsMenuStrings();
        return true;
    }

    /**
     * The slot order here fixes the positions that Menu_UpdateCheatsMenu compares against.
     */
    public final void Menu_SetupCheatsMenuStrings() {
        Menu_Strings[0] = "God mode - " + (godMode ? "On" : "Off");
        Menu_Strings[1] = "Show location - " + (showLocation ? "On" : "Off");
        Menu_Strings[2] = "Fly - " + (AI.DEBUG_CAMERA ? "On" : "Off");
        Menu_Strings[3] = allStagesOpened ? "Stages are opened" : "Open all stages";
        FE_AlignMenu(0, 4, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * No is slot 0 and Yes is slot 1, the reverse of the quit screens, so the starting highlight
     * is on No. The title is wrapped (IIF_MULTIPLE).
     */
    public final void Menu_SetupConfirmNewGameMenu() {
        Menu_SetupGenericMenu();
        Menu_SetupTitle(Menu_GetResourceString(GameClass.TEXT_NEW_GAME) + ":" + Menu_GetResourceString(GameClass.TEXT_ARE_YOU_SURE));
        Menu_flags[eMenu_Title] |= IIF_MULTIPLE;
        Menu_Strings[0] = Menu_GetResourceString(GameClass.TEXT_NO);
        Menu_Strings[1] = Menu_GetResourceString(GameClass.TEXT_YES);
        Menu_SetupSoftKeys((3 << 16) | 8);
        FE_AlignMenu(0, 2, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * No sets nextMenu to the start screen. Menu_Update then moves there and records this screen
     * as its back link, which Menu_SetupStartGameMenu overwrites with Menu_Main. Yes wipes
     * progress (startFromStage and availableStage set to -1, all 12 puzzle answers set to 0),
     * fades the screen and starts play.
     */
    public final void Menu_UpdateConfirmNewGameMenu() {
        if ((debounceKeyMap & ((KEY_SOFT1 | KEY_SELECT))) == 0) {
            return;
        }
        int position = minMenuGroup1;
        int t = menuPositionGroup1;

        if (position == t) {
            nextMenu = Menu_StartGame;
        }
        position++;
        if (position == t) {
            game.nextState = GameClass.eGameState_GameControl;
            game.startFromStage = -1;
            game.availableStage = -1;
            renderer.Renderer_FadeScreen();
            for (int k = 0; k < 12; k++) {
                game.puzzleAnswered[k] = 0;
            }
        }
    }

    /**
     * The title is the main-menu text with '?', wrapped. No is at slot 0 and Yes at slot 1.
     */
    public final void Menu_SetupConfirmExitToMainMenu() {
        Menu_SetupGenericMenu();
        Menu_SetupTitle(Menu_GetResourceString(GameClass.TEXT_MAIN_MENU) + "?");
        Menu_flags[eMenu_Title] |= IIF_MULTIPLE;
        Menu_Strings[0] = Menu_GetResourceString(GameClass.TEXT_NO);
        Menu_Strings[1] = Menu_GetResourceString(GameClass.TEXT_YES);
        Menu_SetupSoftKeys((3 << 16) | 8);
        FE_AlignMenu(0, 2, IIA_CENTER_VERT | IIA_CENTER_HORZ);
    }

    /**
     * No returns to the pause menu as a forward move, recording this screen as its back link. Yes
     * sends the game to the front-end state.
     */
    public final void Menu_UpdateConfirmExitToMainMenu() {
        if ((debounceKeyMap & ((KEY_SOFT1 | KEY_SELECT))) == 0) {
            return;
        }
        int position = minMenuGroup1;
        int t = menuPositionGroup1;

        if (position == t) {
            nextMenu = Menu_Game_Menu;
        }
        position++;
        if (position == t) {
            game.nextState = GameClass.eGameState_Frontend;
        }
    }
}
