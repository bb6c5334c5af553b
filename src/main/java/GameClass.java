/*
 * Runs the game's top-level loop: a state change is requested through nextState, and at the start
 * of the next Game_Update the current state is closed, the new one opened, and then the active
 * state (intro, title, menus or game control) is updated and rendered. Key events from keyPressed
 * and keyReleased are turned into bit flags, passed through a two-slot stored-key buffer and read
 * once per frame into keyMap and the just-pressed debounceKeyMap. Settings and progress live in
 * one 32-byte save record, read and written through the app's fileLoad and fileSave. On-screen
 * text comes from a per-language UTF-8 string array. Game_InitClass must run before Game_Open,
 * because rendering and audio are taken from the app there.
 */
import com.dalderel.j2j.Core;

public final class GameClass
{
	public CompassMIDlet theApp;
	public Renderer renderer;
	public AudioClass audio;
	public GameControl gamecontrol;
	public Menu menu;
	public AI ai;
	public Map map;
	/**
	 * Result slot for convertByteArrayToString, which returns the next read index rather than the
	 * decoded string.
	 */
	public String fileString;
	/**
	 * Byte offsets in the save record: bytes 0 to 3 are the header (saved marker, music,
	 * vibration, language), and progress data starts at SAVE_HEADER_SIZE.
	 */
	public static final int GAME_SAVED_OFFSET = 0;
	public static final int MUSIC_VOLUME_OFFSET = 1;
	public static final int VIBRATION_OFFSET = 2;
	public static final int LANGUAGE_OFFSET = 3;
	public static final int SAVE_HEADER_SIZE = 4;
	/**
	 * Written at GAME_SAVED_OFFSET when progress is stored; gameLoad(false) rejects a record whose
	 * first byte differs from it.
	 */
	public static final byte GAME_SAVED = 127;
	/**
	 * Size of every save buffer; progress uses 4 header bytes + 1 stage byte + 12 puzzle bytes =
	 * 17 of the 32 bytes.
	 */
	public static final int SAVE_GAME_SIZE = 32;
	public boolean gameSaved = false;
	/**
	 * -1 means there is no progress to store, and gameSave then writes -1 as the saved marker
	 * instead of stage data; a loaded value comes from a signed byte.
	 */
	public int availableStage = -1;
	public int startFromStage = -1;
	/**
	 * One byte per puzzle, copied in order into and out of the save record right after the stage
	 * byte; its length decides how many bytes gameSave and gameLoad touch.
	 */
	public byte[] puzzleAnswered = new byte[12];
	public static final boolean REMOVE_EVENTS = false;
	public static final boolean NO_DEATH = false;
	public static final boolean VISITED_ALL_ROOMS = false;
	/**
	 * Indices into gameStrings in the order of the language file; Game_LoadLanguage overwrites
	 * index 0 with an empty string.
	 */
	public static final int TEXT_BLANK = 0;
	public static final int TEXT_NEW_GAME = 1;
	public static final int TEXT_OPTIONS = 2;
	public static final int TEXT_QUIT_GAME = 3;
	public static final int TEXT_YES = 4;
	public static final int TEXT_NO = 5;
	public static final int TEXT_ARE_YOU_SURE = 6;
	public static final int TEXT_GOOD = 7;
	public static final int TEXT_CONFIG = 8;
	public static final int TEXT_MUSIC_VOLUME = 9;
	public static final int TEXT_SFX_VOLUME = 10;
	public static final int TEXT_CREDITS = 11;
	public static final int TEXT_ABOUT = 12;
	public static final int TEXT_OFF = 13;
	public static final int TEXT_ON = 14;
	public static final int TEXT_OK = 15;
	public static final int TEXT_NEXT = 16;
	public static final int TEXT_SELECT = 17;
	public static final int TEXT_BACK = 18;
	public static final int TEXT_PRESS_ANY_BUTTON = 19;
	public static final int TEXT_LANGUAGE = 20;
	public static final int TEXT_ENGLISH = 21;
	public static final int TEXT_FRENCH = 22;
	public static final int TEXT_ITALIAN = 23;
	public static final int TEXT_GERMAN = 24;
	public static final int TEXT_SPANISH = 25;
	public static final int TEXT_PORTUGUESE = 26;
	public static final int TEXT_ENABLE_SOUND = 27;
	public static final int TEXT_VIBRATE = 28;
	public static final int TEXT_CONTINUE = 29;
	public static final int TEXT_MORE = 30;
	public static final int TEXT_GAMESAVED = 31;
	public static final int TEXT_MENU = 32;
	public static final int TEXT_MAIN_MENU = 33;
	public static final int TEXT_START_GAME = 34;
	public static final int TEXT_LOAD_GAME = 35;
	public static final int TEXT_HELP = 36;
	public static final int TEXT_CHOOSE_LANGUAGE = 37;
	public static final int TEXT_SKIP = 38;
	public static final int TEXT_VENDOR1 = 39;
	public static final int TEXT_VENDOR2 = 40;
	public static final int TEXT_VENDOR3 = 41;
	public static final int TEXT_APPLICATION_NAME = 42;
	public static final int TEXT_VERSION_NUMBER = 43;
	public static final int TEXT_DEVELOPER = 44;
	public static final int TEXT_HELP1 = 45;
	public static final int TEXT_HELP2 = 46;
	public static final int TEXT_HELP3 = 47;
	public static final int TEXT_GAMEOVER = 48;
	public static final int TEXT_LOSTLIFE = 49;
	public static final int TEXT_CUTSCENE = 50;
	public static final int TEXT_JORDANCOLLEGE = 51;
	public static final int TEXT_LONDONDOCKS = 52;
	public static final int TEXT_TROLLSUND = 53;
	public static final int TEXT_BALLVANGER = 54;
	public static final int TEXT_ICESHEETS = 55;
	public static final int TEXT_SOUND = 56;
	public static final int TEXT_PAUSE = 57;
	public static final int TEXT_GET_MORE_GAMES = 58;
	public static final int TEXT_UPSELL_TEXT_NO_PUSH = 59;
	public static final int TEXT_FREE_TRIAL = 60;
	public static final int TEXT_START_TRIAL = 61;
	public static final int TEXT_GET_THE_GAME = 62;
	public static final int TEXT_GET_IT = 63;
	public static final int TEXT_START = 64;
	public static final int TEXT_EXIT = 65;
	public static final int TEXT_DEMO_TEXT_NO_PUSH = 66;
	public static final int TEXT_TRIAL_REMAINDER = 67;
	public static final int TEXT_TRIAL_OVER = 68;
	public static final int TEXT_EXIT_DEMO = 69;
	public static final int TEXT_RESUME = 70;
	public static final int TEXT_GAMENOTSAVED = 71;
	public static final int TEXT_FIGHTWON = 72;
	public static final int TEXT_FIGHTLOST = 73;
	public static final int TEXT_LOADING = 74;
	/**
	 * Per-language labels, in the same order as languageStrings and the language constants below.
	 */
	public static final String[] LSK = { "LSK", "G", "sx", "(L)", "IZQ." };
	public static final String[] HELP_CONTROL = { "LEFT Soft-Key:Pause = RIGHT Soft-Key", "Touche prog G:Pause = Touche prog DR", 
		"tasto funzione a sx:Pausa = tasto funzione a dx", "Softkey (L):Pause = Softkey (R)", "Tec. multif. IZQ.:Pausa = Tec. multif. DER." };
	/**
	 * File-name stems passed to loadStrings, indexed by language; gameLoad resets a stored
	 * language to 0 when it is not below this array's length.
	 */
	public static final String[] languageStrings = { "e", "f", "i", "g", "s" };
	public static final int ENGLISH = 0;
	public static final int FRENCH = 1;
	public static final int ITALIAN = 2;
	public static final int GERMAN = 3;
	public static final int SPANISH = 4;
	public String[] gameStrings;
	public int language = 0;
	/**
	 * -1 means no language was read from the save record, which makes the Init state open the
	 * language menu instead of the sound menu.
	 */
	public int savedLanguage = -1;
	/**
	 * When true, translateKey also maps the digits 2, 4, 6 and 8 to directions; Game_Update sets
	 * it again on every state change.
	 */
	public boolean mapKeyboardToJoystick = true;
	public static final int II_FLASH_DELAY = 250;
	/**
	 * Bit flags meant to be combined with OR, one bit each.
	 */
	public static final int IIF_FONT_NORMAL = 0x0001;
	public static final int IIF_FONT_BOLD = 0x0002;
	public static final int IIF_FONT_LARGE = 0x0004;
	public static final int IIF_FONT_oNORMAL = 0x0008;
	public static final int IIF_FONT_oBOLD = 0x0010;
	public static final int IIF_FONT_oLARGE = 0x0020;
	public static final int IIF_FONT_RED = 0x0040;
	public static final int IIF_FONT_BLACK = 0x0080;
	public static final int IIF_FONT_WHITE = 0x0100;
	public static final int IIF_FLASH = 0x0200;
	public static final int IIF_HIDE = 0x0400;
	public static final int IIF_PLACK = 0x0800;
	public static final int IIF_TEXT_LEFT = 0x1000;
	public static final int IIF_TEXT_RIGHT = 0x2000;
	public static final int IIA_LEFT = 0x0001;
	public static final int IIA_RIGHT = 0x0002;
	public static final int IIA_CENTER_HORZ = 0x0004;
	public static final int IIA_TOP = 0x0008;
	public static final int IIA_BOTTOM = 0x0010;
	public static final int IIA_CENTER_VERT = 0x0020;
	public static final int IIA_SOFT_BOTTOM = 0x0040;
	public static final int FRAMES_PER_SECOND = 17;
	/**
	 * 1000 / 17 gives 58 ms by integer division; each update adds this to time, and Sync waits at
	 * least this long between frames while a fade runs.
	 */
	public static final int DELTA_TIME = (1000 / FRAMES_PER_SECOND);
	/**
	 * One bit per logical key, so several keys can be held in one map; KEY_0 to KEY_9 must stay
	 * consecutive because translateKey shifts KEY_0 by the digit value.
	 */
	public static final int KEY_UP = (1 << 0);
	public static final int KEY_DOWN = (1 << 1);
	public static final int KEY_LEFT = (1 << 2);
	public static final int KEY_RIGHT = (1 << 3);
	public static final int KEY_SELECT = (1 << 4);
	public static final int KEY_SOFT1 = (1 << 5);
	public static final int KEY_SOFT2 = (1 << 6);
	public static final int KEY_0 = (1 << 7);
	public static final int KEY_1 = (1 << 8);
	public static final int KEY_2 = (1 << 9);
	public static final int KEY_3 = (1 << 10);
	public static final int KEY_4 = (1 << 11);
	public static final int KEY_5 = (1 << 12);
	public static final int KEY_6 = (1 << 13);
	public static final int KEY_7 = (1 << 14);
	public static final int KEY_8 = (1 << 15);
	public static final int KEY_9 = (1 << 16);
	public static final int KEY_CLR = (1 << 17);
	public static final int KEY_GREEN = (1 << 18);
	public static final int KMF_EMPTY = 0;
	public static final int KMF_FLUSH = (1 << 28);
	public static final int KMF_KEY_PRESS = (1 << 29);
	public static final int KMF_KEY_RELEASE = (1 << 30);
	public static final int KEY_EXIT = (1 << 31);
	public static final int[] except_keys = { -11, -36, -37, -20, -22, -23, -25, -26 }; // key codes that are ignored
	/**
	 * Values for currentState, nextState and prevState, matched by the switches in Game_Update,
	 * Game_OpenNextState and Game_CloseCurrentState.
	 */
	public static final int eGameState_Null = 0;
	public static final int eGameState_Intro = 1;
	public static final int eGameState_Title = 2;
	public static final int eGameState_Frontend = 3;
	public static final int eGameState_GameControl = 4;
	public static final int eGameState_Menu = 5;
	public static final int eGameState_Init = 6;
	public static final int eGameState_NameEntry = 7;
	public static final int eGameState_Quit = 14;
	public static final int ePauseMenu_Null = -1;
	public static final int ePauseMenu_Continue = 0;
	public static final int ePauseMenu_Quit = 1;
	public static final int ePauseMenu_Max = 2;
	public static final int OMS_DIFF_ENH = 3;
	public static final int OMS_SFX_ONOFF = 4;
	public static final int OMS_MUS_ONOFF = 8;
	public static final int OMS_VIB_ONOFF = 16;
	/**
	 * Kept as raw bytes in the save header; a nonzero vibrate lets GameControl_Vibrate run.
	 */
	public byte music = 0;
	public byte vibrate = 1;
	public static final int MUSIC_VOLUME_MASK = 255;
	public static final int MUSIC_VOLUME_SHIFT = 0;
	public static final int SFX_VOLUME_MASK = 255;
	public static final int SFX_VOLUME_SHIFT = 8;
	public static final int VIBRATE_MASK = 1;
	public static final int VIBRATE_SHIFT = 16;
	public static final int MAX_PLAYING_SFX = 1;
	public static final int MAX_HIGHSCORE_LETTERS = 3;
	public static final int NUM_TOTAL_HIGH_SCORE_ENTRIES = 8;
	public static final int MAX_HIGHSCORE_NUMBERS = 8;
	public static final int HIGHSCORE_TEXT_X = 20;
	public static final int HIGHSCORE_SCORE_X = 80;
	public static final int HIGHSCORE_TEXT_Y = 28;
	public static final int HIGHSCORE_TEXT_DY = 12;
	public boolean openStartGame = false;
	public int frameCounter;
	/**
	 * A change is requested by writing nextState, directly or through Game_SetState, and
	 * Game_Update applies it at the start of its next call.
	 */
	public int currentState;
	public int nextState;
	public int prevState;
	public int ThisAllocSize;
	public boolean bTimeUp;
	public boolean forcePause;
	public int delay;
	public int currentPauseMenuItem;
	public int currentAppSusMenuItem;
	public static final int WStrBuffMax = 514;
	public byte[] WStrBuff = new byte[257];
	public String[] HighScoreStrings = new String[8];
	public String playerName = new String();
	public int[] totalHighScores = new int[8];
	public String[] totalHighScoreNames = new String[8];
	public int OptionMenuSettings;
	public boolean goBack;
	public boolean QuitReturnTo;
	public int AppSuspended;
	/**
	 * Milliseconds spent in the current state: raised by DELTA_TIME per update, reset to 0 when a
	 * state opens, used by the intro to time each screen and zeroed by FE_SelectCurrentItem on a
	 * move.
	 */
	public int time;
	public int score;
	public int countDown;
	public int KM_WriteDebounce;
	public int KM_ReadIndex;
	public int KM_WriteIndex;
	/**
	 * keyMap holds the key bits read this frame, and debounceKeyMap holds only those that were not
	 * set the frame before.
	 */
	public int newKeyMap, newKeyMapUnBuffered;
	public int keyMap;
	public int debounceKeyMap;
	/**
	 * Live key bits, set and cleared by keyPressed and keyReleased outside the frame loop.
	 */
	public int currentKeyMap = 0;
	public int storedKeyCodesIndex;
	public static final int MAX_NUM_STORED_KEYS = 2;
	/**
	 * Two slots written by storeKey and drained by retrieveStoredKeyCode; storedKeyCodesIndex is
	 * the slot the next write goes to.
	 */
	public int[] storedKeyCodes = new int[2]; 
	public int Temp_Stage = -1;
	public static int thru_ticks=0;
	public int temp;

	private boolean firstMenuOpen = true;
	/**
	 * Static, so every instance shares the time of the last Sync.
	 */
	public static long lastTime = 0L;
	public int currentImage;
	/**
	 * currentImage counts intro screens; reaching INTRO_IMAGES ends the intro, and each screen is
	 * shown for more than INTRO_SCREEN_TIME ms.
	 */
	public static final int INTRO_SEGA = 0;
	public static final int INTRO_NEWLINE = 1;
	public static final int INTRO_IMAGES = 2;
	public static final int INTRO_SCREEN_TIME = 2800;
	/**
	 * Renderer image handles; 0 means nothing is loaded, which makes Intro_Update load the first
	 * screen.
	 */
	public int introSprite = 0;
	public int introSprite1 = 0;
	/**
	 * Set by Title_Open so the tune is started there once, and it also stops the front end from
	 * starting it again.
	 */
	private boolean tuneStarted = false;
	
	/************************************************GameClass*****************************/
	public GameClass()
	{
		if(gamecontrol == null)
		{
	    	// Game_OpenNextState builds a new controller if a game-control close has set this to
	    	// null.
	    	gamecontrol = new GameControl();
		}
	}

	/************************************************Game_InitClass**************************/
	public final void Game_InitClass(CompassMIDlet the_app)
	{
    	// Everything else reaches the renderer and audio through these fields, so this must run
    	// before Game_Open.
    	theApp = the_app;
		renderer = theApp.renderer;
		audio = theApp.audio;
	}
	
	/************************************************Game_Open*******************************/
	public final boolean Game_Open()
	{
    	// Reads only the header settings (music, vibration, language), so the language can be
    	// chosen next; if the read fails, the defaults stay.
    	gameLoad(true);
    	
    	// Must follow gameLoad, because it picks the file from the loaded language.
    	Game_LoadLanguage();
	
		renderer.RFM_Open();
		AppSuspended = 0;	
		nextState = 0;
		prevState = 0;
    	bTimeUp=false;
		forcePause = false;
		ThisAllocSize = 0;
		OptionMenuSettings = 9;

		// Clears every key map and the buffer indices before the first frame.
		KeyMan_Open();
				
		// open Intro gamestate
		nextState = eGameState_Intro;

		return true;   	
	}
	/************************************************Game_Close******************************/
	public final boolean Game_Close()
	{
		// Writes the header settings before the state is closed, keeping any progress bytes
		// already on file.
		gameSave(true);
		Game_CloseCurrentState();

		audio.stop();

		return true;
	}

	/************************************************Game_Update*****************************/
	public final boolean Game_Update()
	{
		frameCounter++;
		KeyMan_UpdateBufferedKeys();
		if(currentKeyMap == 0)
		{
			// Called only on frames with no key held; the return value is not used here.
			theApp.randomNumber256();
		}

		// Both close and open return true in every shown branch; a false result would end the
		// update before time advances.
		if(currentState != nextState)	
		{
		    	mapKeyboardToJoystick = true;
		    	boolean success = Game_CloseCurrentState();
		    	if(!success)
	    		{
	    			return true;
	    		}    	
		    	success = Game_OpenNextState();
		    	if(!success)
	    		{
	    			return true;
	    		}
		}

		// Each update counts as one frame of DELTA_TIME, whatever time really passed.
		time += DELTA_TIME;

		int stateToUpdate = currentState;
		// While the game is paused, only the menu updates. When Menu_Update returns false, the
		// pause ends, game control returns to its menu state and a fade out begins.
		if(gamecontrol != null && gamecontrol.inPause && menu != null)
		{
			if(!menu.Menu_Update())
			{
				gamecontrol.inPause = false;
				gamecontrol.currentGameControlState = GameControl.eGameControlState_Menu; 
				renderer.Renderer_StartFade(Renderer.FADE_OUT);
			}
		}
		else
		{
		
			switch(stateToUpdate)
			{
				
				case eGameState_Null:
					break;
				case eGameState_Init:
				case eGameState_Frontend:
				    menu.Menu_Update();
					break;
				case eGameState_GameControl:
					// An update that returns false ends the frame early with true, and nothing is
					// rendered. For example, Title_Update does this on the frame a key is noticed.
					if(!gamecontrol.GameControl_Update())
					{
						return true;
					}
					break;
				case eGameState_Menu:
					if(!menu.Menu_Update())
					{
						return true;
					}
					break;
				case eGameState_Quit:
					// Leaving the quit state sends the game back to the front end on the next
					// update.
					nextState = eGameState_Frontend;
					break;
				case eGameState_Intro:
					if(!Intro_Update())
					{
						return true;
					}
					break;
				case eGameState_Title:
					if(!Title_Update())
					{
						return true;
					}
					break;
			}//switch

			// A fade out also starts when game control is about to move to another sub-state.
			if(gamecontrol != null && nextState == eGameState_GameControl && gamecontrol.currentGameControlState != gamecontrol.nextGameControlState)
			{
				renderer.Renderer_StartFade(Renderer.FADE_OUT);	
			}
		} // Render
	    // The state captured after the update, so a state changed this frame is still rendered as
	    // the old state until the next call.
	    int renderState = currentState;
	    // Captured before rendering. If a fade out was running, a fade in is started once it has
	    // finished.
	    boolean updateOnce = (renderer.fadeType == Renderer.FADE_OUT);
	    // Always renders at least once; while a fade is running it keeps rendering and syncing
	    // inside this call, so no updates happen until the fade ends.
	    do
	    {
			if(gamecontrol != null && gamecontrol.inPause  && menu != null)
			{
			    menu.Menu_Render();
			}
			else
			{
				switch(renderState)
				{
					case eGameState_Null:
						break;
					case eGameState_Frontend:
						menu.Menu_Render();//IMP
						break;
					case eGameState_GameControl:
						gamecontrol.GameControl_Render();
						break;
					case eGameState_Menu:
					case eGameState_Init:
						 menu.Menu_Render();
						break;
					case eGameState_Intro:
						Intro_Render();
						break;
					case eGameState_Title:
						Title_Render();
						break;

				}
			}

			// present the frame
			renderer.Renderer_Render();

			// keep rendering at frame rate while a fade is running
			if(renderer.fadeType != Renderer.FADE_NONE)
			{
				Sync();
			}
		}while(renderer.fadeType != Renderer.FADE_NONE);
	    
	    if(updateOnce)
	    {
	    	// The fade out has finished in the loop above, so the newly opened state fades in over
	    	// the following frames.
	    	renderer.Renderer_StartFade(Renderer.FADE_IN);
		}

		// A full frame returns false, while the early exits above return true.
		return false;
	}
	
	/************************************************Game_SetState*********************************/
	public final void Game_SetState(int state)
	{
		nextState = state;   	
	}
	
	/************************************************Game_OpenNextState*********************************/
	public final boolean Game_OpenNextState()
	{
		// clear keys
		clearStoredKeyCodes();
		
		// Every state starts with a clear timer and score, and countDown -1.
		time = 0;
		score = 0;
		countDown = -1;
		
		currentState = nextState;
		
		bTimeUp = false;
		
		// Key maps are reset again, so keys held during the change do not show up as new presses
		// in the new state.
		KeyMan_Open();
		
		renderer.RFM_Open();
		switch(currentState)
		{
			case eGameState_Null:
				break;
			case eGameState_Init:
			case eGameState_Frontend:
				
			{			
				// If no save record can be read, one is written with the current settings;
				// otherwise progress is loaded too, and gameLoad(false) clears gameSaved when the
				// saved marker is missing.
				if(!gameLoad(true))
				{
					gameSave(true);
				}
				else
				{
					gameLoad(false);
				}
		
				menu = theApp.menu;	
				menu.Menu_Open();
				
				if(currentState == eGameState_Frontend)
				{
					// openStartGame picks the start-game menu for this one opening and is cleared
					// below.
					menu.Menu_SetMenu(openStartGame ? Menu.Menu_StartGame : Menu.Menu_Main); 
	   				// The tune is not started on the first front-end opening, nor when the
	   				// start-game menu opens, nor once tuneStarted is set.
	   				if(!openStartGame && !firstMenuOpen && !tuneStarted)
	   				{
	   					audio.startTune();
	   				}
					firstMenuOpen = false;
					openStartGame = false;
				}
				else
				{
					// With no language read from the save record the player must choose one first;
					// otherwise the Init state goes to the sound menu.
					if(savedLanguage == -1)
					{
						menu.Menu_SetMenu(Menu.Menu_Language);
					}
					else
					{
						menu.Menu_SetMenu(Menu.Menu_Sound);
					}
				}
			}
			break;
			case eGameState_GameControl:
				if(gamecontrol == null)
				{
					gamecontrol = new GameControl();
				}
				// Runs on each opening, so a reused controller is also initialised again.
				gamecontrol.GameControl_InitClass(theApp);
				gamecontrol.GameControl_OpenGame();
				break;
				//intro stuff
			case eGameState_Intro:
				// Fetches the renderer and audio from the app again before the intro timer is
				// reset.
				Intro_InitClass(theApp);
				Intro_Open();
				
				break;
	
			case eGameState_Title:
				Title_Open();
				break;
		}
		return true;
	}
	/************************************************Game_CloseCurrentState*********************************/
	public final boolean Game_CloseCurrentState()
	{
		// Key maps and stored keys are cleared before the old state shuts down.
		KeyMan_Open();
		
		// clear keys
		clearStoredKeyCodes();

		switch(currentState)
		{
			case eGameState_Null:
				break;
			case eGameState_GameControl:
				menu.Menu_Close();	
				gamecontrol.GameControl_Close();	
				// These references are dropped here and in the menu, so the next game-control
				// opening builds a new GameControl.
				gamecontrol = null;
				menu.gamecontrol = null;
				menu.ai=null;
				menu.map=null;
				break;
			case eGameState_Frontend:
			case eGameState_Init:	
				menu.Menu_Close();	
				break;
			case eGameState_Intro:
				Intro_Close();
				break;
			case eGameState_Title:
				break;
		}
		
		prevState = currentState;
		// Null stays current until Game_OpenNextState copies nextState in.
		currentState = eGameState_Null; 
		
		// Runs after every close, whichever state it was.
		renderer.RFM_IEmptyLib();
		return true;
	}
	/************************************************Game_GetKeyMap*********************************/
 	public final int Game_GetKeyMap()
 	{
 		
 		return keyMap;
	}
 	/************************************************Game_GetDebounceKeyMap*********************************/
 	public final int Game_GetDebounceKeyMap()
 	{
 		
 		return debounceKeyMap;
	}
 	/************************************************KeyMan_Open***************************/
 	public final void KeyMan_Open()
 	{
 		 keyMap = 0;
 		 newKeyMap = 0;
		 debounceKeyMap = 0;
		 KM_ReadIndex = 0;
		 KM_WriteIndex = 0;
		 KM_WriteDebounce = -1;
		 currentKeyMap = 0;
	}
 	/************************************************KeyMan_UpdateBufferedKeys***************************/
 	public final void KeyMan_UpdateBufferedKeys()
 	{
		// Takes the next key map out of the stored buffer, so a value stored by keyPressed is read
		// on a frame rather than at the moment of the event.
		newKeyMap = retrieveKey(true); //V.IMP BECAUSE THERE IS NO EVENT HANDLER 
		// Example: keyMap was KEY_UP and the new map is KEY_UP | KEY_SELECT, so debounceKeyMap
		// becomes KEY_SELECT only.
		debounceKeyMap = (newKeyMap) & ~(keyMap); // keep only the bits that were just pressed
		keyMap = (newKeyMap);
 	}
 	/************************************************retrieveKey***************************/
 	public final int retrieveKey(boolean removeKey)
 	{
		 int ret = 0;
		 
		 // true takes a value from the stored buffer and empties that slot; false returns the live
		 // map and leaves everything unchanged.
		 if(removeKey)
		 {
			 ret = retrieveStoredKeyCode();
		 }
		 else
		 {
			 ret = currentKeyMap;
		 }
		 
		return ret;
 	}
	
 	/************************************************storeKey***************************/
 	public final void storeKey(int mapKey)
	{
		// A map equal to the one in the current slot is not stored. A write into slot 1 moves the
		// index to 2, which clears both slots and sets the index back to 0.
		if(mapKey != storedKeyCodes[storedKeyCodesIndex])
		{
			storedKeyCodes[storedKeyCodesIndex++] = mapKey;

			if(storedKeyCodesIndex >= MAX_NUM_STORED_KEYS)
			{
				clearStoredKeyCodes(); // clear when the buffer is full
			}
		}
	}
	/************************************************ clearStoredKeyCodes***************************/
	public final void clearStoredKeyCodes()
	{
		storedKeyCodesIndex = 0;

		for(int i=0; i<MAX_NUM_STORED_KEYS; i++)
		{
			storedKeyCodes[i] = 0;
		}
	}
	/************************************************ retrieveStoredKeyCode ***************************/
	public final int retrieveStoredKeyCode()
	{
		// Reads the slot at the write index. Example: after one storeKey of KEY_UP, the index is
		// 1, so the first read returns the empty slot 1 and steps back to 0, and the next read
		// returns KEY_UP.
		final int storedKey = storedKeyCodes[storedKeyCodesIndex];
		storedKeyCodes[storedKeyCodesIndex] = 0;

		// step back to the previous slot
		if(storedKeyCodesIndex != 0)		
		{
			storedKeyCodesIndex--;
		}

		return storedKey;
	}
 	/************************************************ getJoyStick***************************/
 	public final int getJoyStick()
 	{
 		// Same value as Game_GetKeyMap.
 		return keyMap ;
 	}
 	/************************************************ Sync***************************/
 	public final void Sync()
 	{
 		// Busy-waits until DELTA_TIME ms have passed since the last Sync; the first call passes at
 		// once because lastTime starts at 0.
 		long   delay;

 		while(true)
 		{
 			delay = System.currentTimeMillis() - lastTime;

 			if(delay >= DELTA_TIME)
 			{
 				break;
 			}
 		}

 	   lastTime = System.currentTimeMillis();
 	}
 	/************************************************ insertHighScore***************************/
 	public final void insertHighScore(final int score)
 	{
 		// Inserts before the first entry with a strictly lower score, so equal scores go after
 		// existing ones. The last entry falls off, and a score not above any of the 8 is dropped.
 		for(int i = 0; i < NUM_TOTAL_HIGH_SCORE_ENTRIES; i++)
 		{
 			if(score > totalHighScores[i])
 			{
 				// move scores down
 				for(int j = NUM_TOTAL_HIGH_SCORE_ENTRIES - 1; j > i; j--)
 				{
 					// bubble highscore down
 					totalHighScores[j] = totalHighScores[j - 1];
 					totalHighScoreNames[j] = totalHighScoreNames[j - 1];
 				}

 				// insert new highscore
 				totalHighScores[i] = score;
 				totalHighScoreNames[i] = playerName;

 				return; 				
 			}
 		}
 	} 	 
 	/************************************************ FE_SelectCurrentItem ***************************/
 	public final int FE_SelectCurrentItem( GameClass game,final int currentItem, final int minItem, final int maxItem)
 	{
 		// Moves one step per fresh press and wraps at the ends. Example: minItem 0, maxItem 3,
 		// currentItem 0 with UP gives 3. time is reset only on a move that does not wrap, and UP
 		// and DOWN in the same frame cancel out.
 		int newItem = currentItem; 		
 		// Navigate up
 		if((debounceKeyMap & KEY_UP) != 0)
 		{
 			newItem--;
 			if(newItem < minItem)
 			{
 				newItem = maxItem;
 			}
 			else
 			{
 				time = 0;
 			}
 		} 		
 		// Navigate down
 		if((debounceKeyMap & KEY_DOWN) != 0)
 		{
 			newItem++;
 			if(newItem > maxItem)
 			{
 				newItem = minItem;
 			}
 			else
 			{
 				time = 0;
 			}
 		} 		
 		return newItem;
 	} 	
 	/************************************************ translateKey***************************/
 	public final int translateKey(int key) //V.IMP FOR LOGIC
 	{
 		// 999 matches none of the action codes below. The soft keys and CLR skip the lookup, and
 		// a lookup that throws adds no direction.
 		int gameAction = 999; // no game action
 		int retVal = 0;
 		
 		if ( key == Renderer.J2J_KEY_LSK )
 		{
 			retVal = KEY_SOFT1;
 		}
 		else
 		if ( key == Renderer.J2J_KEY_RSK )
 		{
 			retVal = KEY_SOFT2;
 		}
 		else
 		if ( key == Renderer.J2J_KEY_BACK_CLEAR )
 		{
 		}
 		else 
 		{
 			try
 			{
 				// An exception from the lookup is caught, so that key adds no direction.
 				gameAction = renderer.getGameAction(key);
 			} 
 			catch (Exception e){};
 		}
 			
  		if (gameAction == Renderer.LEFT)
 		{
 			retVal |= KEY_LEFT;
 		}
 		
 		if (gameAction == Renderer.RIGHT)
 		{
 			retVal |= KEY_RIGHT;
 		}
 		
 		if (gameAction == Renderer.UP)
 		{
 			retVal |= KEY_UP;
 		}
 		
 		if (gameAction == Renderer.DOWN)
 		{
 			retVal |= KEY_DOWN;
 		}
 	
 		if (mapKeyboardToJoystick)
 		{
 
 			// The keypad digits act as directions too, on top of any direction from the game
 			// action.
 			if(key == '4') 
 			{
 				retVal |= KEY_LEFT;
 			}
 			if(key == '6') 
 			{
 				retVal |= KEY_RIGHT;
 			}
 			if(key == '2') 
 			{
 				retVal |= KEY_UP;
 			}
 			if(key == '8') 
 			{
 				retVal |= KEY_DOWN;
 			}
 		}
 		
 		//these MUST be KEY_NUM[0-9] contiguous for the dial pad to work!!
 		if( key >= '0' && key <= '9' )
		{
			// For example, '7' gives KEY_0 << 7 = 1 << 14 = KEY_7. A digit keeps any direction set
			// above, so '2' can yield KEY_UP | KEY_2.
			retVal |= (KEY_0 << (key - '0'));
		}
			
 		// '5' or the fire action also gives KEY_SELECT, except for key code -10.
 		if ( key == '5' || gameAction == Renderer.FIRE )
 		{
 			if( key != -10 )
 			retVal |= KEY_SELECT;
 		}
 		
 		return retVal;
 	}
 	/************************************************ keyPressed***************************/

 	public final void keyPressed(int keyCode)
	{
 		// Codes in except_keys are ignored entirely: they set no bits and do not count for
 		// anyKeyPressed.
 		int i = 0;
 		
 		for( ;i < except_keys.length; i ++)
 		{
 			if (except_keys[i] == keyCode)
 				return;
 		}
 		
 		// Lets the title screen notice any key, whether or not it maps to a game bit.
 		renderer.anyKeyPressed = true;

 		// Bits are ORed in, so several held keys add up, and the whole live map is then offered to
 		// the stored buffer.
 		currentKeyMap |= translateKey(keyCode);
 		
 		storeKey(currentKeyMap);
	}
 	/************************************************ keyReleased***************************/

	public final void keyReleased(int keyCode)
	{
		int i= 0;
		 		
		for(   ; i < except_keys.length; i ++)
 		{
 			if (except_keys[i] == keyCode)
 				return;
 		}
 		
		// Clears every bit the released key maps to, even one still held through another key. For
		// example, releasing '2' clears KEY_UP while the up key is down.
		currentKeyMap &= ~translateKey(keyCode);
	}
 	/************************************************ convertStringToByteArray***************************/

	public final int convertStringToByteArray(String string, byte buffer[], int index)
	{
		// Writes a one-byte length followed by the bytes of the platform's default encoding, and
		// returns the index after the last byte. Example: "abc" at index 0 writes 3, 'a', 'b', 'c'
		// and returns 4.
		byte byteArray[] = string.getBytes();

		buffer[index++] = (byte) byteArray.length;

		for(int i=0; i<byteArray.length; i++)
		{
			buffer[index++] = byteArray[i];
		}

		return index;
	}
 	/************************************************ convertByteArrayToString***************************/

	public final int convertByteArrayToString(byte[] buffer, int index)
	{
		// The length is read as a signed byte. The decoded text goes to fileString, and the
		// returned value is the index after the string.
		final int length = buffer[index++];
		byte[] byteArray = new byte[length]; 

		for(int i=0; i<length; i++)
		{
			byteArray[i] = buffer[index++];
		}

		fileString = new String(byteArray);

		return index;
	}
 	/************************************************ convertIntToByteArray***************************/

	public final int convertIntToByteArray(int i, byte byteArray[], int index)
	{
		// Big-endian: 0x01020304 is written as 01 02 03 04, and index + 4 is returned.
		byteArray[index++] = (byte) ((i >> 24) & 0xFF);
		byteArray[index++] = (byte) ((i >> 16) & 0xFF);
		byteArray[index++] = (byte) ((i >> 8) & 0xFF);
		byteArray[index++] = (byte) ((i >> 0) & 0xFF);

		return index;
	}
 	/************************************************ convertByteArrayToInt***************************/

	public final int convertByteArrayToInt(byte byteArray[], int index)
	{
		// The & 0xFF stops sign extension; for example, the byte -1 counts as 255, so FF FF FF FF
		// rebuilds as -1 and not as a smaller sum.
		int i = (byteArray[index++] & 0xFF) << 24;
		i += (byteArray[index++] & 0xFF) << 16;
		i += (byteArray[index++] & 0xFF) << 8;
		i += (byteArray[index] & 0xFF);

		return i;
	}
 	/************************************************ gameSave***************************/

	public final boolean gameSave(boolean metaData)
	{
		int index = 0;
		final byte[] file = new byte[SAVE_GAME_SIZE];
		
		// Reads the current record first, so bytes the chosen branch does not write keep their old
		// values. For example, a settings-only save keeps the progress bytes.
		theApp.fileLoad(file);
		
		if(metaData)
		{
			// save meta
			file[MUSIC_VOLUME_OFFSET] = music;
			// The three settings are written only here; a progress save writes the saved marker
			// and progress but leaves these bytes as read.
			file[VIBRATION_OFFSET] = vibrate;
			file[LANGUAGE_OFFSET] = (byte)language;

		}
		else if(availableStage == -1)
		{
			// No progress exists, so the marker is set to -1, which gameLoad(false) rejects, and
			// only the language is refreshed.
			file[GAME_SAVED_OFFSET] = -1;
			file[LANGUAGE_OFFSET] = (byte)language;

			gameSaved = false;
		}
		else
		{
			file[GAME_SAVED_OFFSET] = GAME_SAVED;
	
			// Layout after the header: byte 4 is the stage, and bytes 5 to 16 are puzzleAnswered.
			index += SAVE_HEADER_SIZE;
			
			// save available stage
			file[index++] = (byte)availableStage;
			
			// save puzzles answered

			for(int i=0 ; i<puzzleAnswered.length ; ++i)
			{
				file[index++] = puzzleAnswered[i];
			}
			
			gameSaved = true;
		}

		// The result of the app's write is returned as is.
		return theApp.fileSave(file);
	}
 	/************************************************ gameLoad***************************/

	public final boolean gameLoad(boolean metaData)
	{
	    int index = 0;
		
		final byte[] file = new byte[SAVE_GAME_SIZE];

		// A failed read returns false and leaves every field as it was.
		if(theApp.fileLoad(file) == false)
		{
			return false;
		}

		if(metaData)
		{		
			music		= file[MUSIC_VOLUME_OFFSET];
			vibrate		= file[VIBRATION_OFFSET];	  
			
			savedLanguage = file[LANGUAGE_OFFSET];		
			 language = file[LANGUAGE_OFFSET];
			
			// A stored value not below the number of languages falls back to index 0.
			if(savedLanguage >= languageStrings.length)
			{
				savedLanguage = 0;
			    language=0;
			}
		}
		else
		{
			// Without the saved marker, no progress is read and gameSaved becomes false.
			if(file[GAME_SAVED_OFFSET] != GAME_SAVED)
			{
				gameSaved = false;

				return false; 
			}
			
			gameSaved = true;
			
			index += SAVE_HEADER_SIZE;
			
			/* load available stage */
			availableStage = file[index++]; 
			
			/* load puzzles answered */			

			for(int i=0 ; i<puzzleAnswered.length ; ++i)
			{
				puzzleAnswered[i] = file[index++];
			}
		}
		
		return true;
	}
	/************************************************ convertShortArrayToByteArray***************************/

	public final int convertShortArrayToByteArray(short shortArray[], byte byteArray[], int index)
	{
		for(int i=0; i<shortArray.length; i++)
		{
			// Two bytes per short, high byte first; returns index + 2 × the array length.
			byteArray[index++] = (byte) ((shortArray[i] >> 8) & 0xFF);
			byteArray[index++] = (byte) ((shortArray[i] >> 0) & 0xFF);			
		}

		return index;
	}
	/************************************************ convertIntArrayToByteArray***************************/

	public final int convertIntArrayToByteArray(int intArray[], byte byteArray[], int index)
	{
		for(int i=0; i<intArray.length; i++)
		{
			// Four bytes per int, high byte first, as in convertIntToByteArray.
			byteArray[index++] = (byte) ((intArray[i] >> 24) & 0xFF);
			byteArray[index++] = (byte) ((intArray[i] >> 16) & 0xFF);				
			byteArray[index++] = (byte) ((intArray[i] >> 8) & 0xFF);
			byteArray[index++] = (byte) ((intArray[i] >> 0) & 0xFF);			
		}

		return index;
	}
	/******************************************* convertByteArrayToShortArray***************************/

	public final int convertByteArrayToShortArray(short shortArray[], byte byteArray[], int index)
	{
		for(int i=0; i<shortArray.length; i++)
		{
			// The high byte is shifted up, then the low byte is added. Example: 0x12 0x34 gives
			// 0x1234; the compound += keeps the result a short.
			shortArray[i] = (short)((byteArray[index++] & 0xFF) << 8);
			shortArray[i] += (short)(byteArray[index++] & 0xFF);			
		}

		return index;
	}
	/************************************************ convertByteArrayToIntArray***************************/

	public final int convertByteArrayToIntArray(int intArray[], byte byteArray[], int index)
	{
		for(int i=0; i<intArray.length; i++)
		{
			// Same byte order as convertIntArrayToByteArray; it fills the given array in place and
			// returns the index after the last byte read.
			intArray[i] = (byteArray[index++] & 0xFF) << 24;
			intArray[i] += (byteArray[index++] & 0xFF) << 16;				
			intArray[i] += (byteArray[index++] & 0xFF) << 8;
			intArray[i] += (byteArray[index++] & 0xFF);			
		}

		return index;
	}
	/************************************************ Game_LoadLanguage***************************/

	public final void Game_LoadLanguage()
	{
		// Tries the chosen language first; a null result counts as a failed load.
		gameStrings = loadStrings(languageStrings[language]);
		
		int index = 0;
		
		// fall back to the first language file that loads
		while(gameStrings == null && index < languageStrings.length)
		{
			gameStrings = loadStrings(languageStrings[index++]);
		}
		
		// Entry 0 is TEXT_BLANK and is always set to an empty string.
		gameStrings[0] = "";
	}
	/************************************************ loadStrings***************************/

	public static final String[] loadStrings(String language)
	{
		String[] out = null;

		// Example: language "e" reads the file "e.utf8".
		String fileName = language + ".utf8";

		out = Core.readUTF8Array(fileName, false);

		return out;	
	}
 	/************************************************ Intro_InitClass***************************/

	public final void Intro_InitClass(CompassMIDlet theApp)
	{
		this.theApp = theApp;

		renderer = this.theApp.renderer;
		audio = this.theApp.audio;
	}
	
 	/************************************************ Intro_Open***************************/
	public final boolean Intro_Open()
	{
		currentImage = INTRO_SEGA;

		time = 0;
		
		return true;
	}
 	/************************************************ Intro_Close***************************/
	public final boolean Intro_Close()
	{
		return true;
	}

 	/************************************************ Intro_Update***************************/
	final public boolean Intro_Update()
	{
		// hold the timer while paused
		if(Core.isPaused() == true)
		{
			// Game_Update has already added DELTA_TIME, so taking it off again holds the screen's
			// timer while paused, floored at 0.
			time -= DELTA_TIME;

			if(time < 0)
			{
				time = 0;
			}

			return true;
		}

	  if(introSprite == 0)
	  {
		// The first screen is loaded on the first unpaused update rather than in Intro_Open.
		introSprite = Intro_LoadScreen("s");
	  }

			// The test is strictly greater: at 58 ms per update, time reaches 49 × 58 = 2842 after
			// 49 updates, the first value above 2800.
			if(time > INTRO_SCREEN_TIME)
			{
				// next logo
				currentImage++;
				// The finished screen's image is released before the next one is loaded; after the
				// last screen no new image is loaded, and the state moves to Init.
				renderer.RFM_IUnload(introSprite);

				if(currentImage == INTRO_NEWLINE)
				{
					introSprite = Intro_LoadScreen("l");
				}
				else if(currentImage == INTRO_IMAGES)
				{
		    		nextState = eGameState_Init;			
				}

				time = 0;
			}

		return true;		
	}

 	/************************************************ Intro_Render***************************/
	final public boolean Intro_Render()
	{
		if(currentImage < INTRO_IMAGES)
		{
			// The first screen fills with one fixed value and the later one with 0. The image is
			// then centred: x = V_W / 2 - width / 2, and the same for y.
			renderer.Renderer_FillRectVirtual(0, 0, Renderer.V_W, Renderer.V_H, (currentImage==INTRO_SEGA)?(16777215): 0);
			renderer.Renderer_DrawBmpVirtual(introSprite, (Renderer.V_W >> 1) - (renderer.Renderer_GetSpriteWidthVirtual(introSprite) >> 1), (Renderer.V_H >> 1) - (renderer.Renderer_GetSpriteHeightVirtual(introSprite) >> 1));
		}


		return true;
	}
 	/************************************************ Intro_LoadScreen***************************/
	final public int Intro_LoadScreen(String resFile)
	{
		return renderer.RFM_ILoad(resFile);
	}

 	/************************************************ Title_Open***************************/
	final public void Title_Open()
	{
		// Both title images are loaded, to be drawn centred on top of each other, and are freed in
		// Title_Update.
		introSprite = Intro_LoadScreen("t");
		introSprite1 = Intro_LoadScreen("tt");
		
		if(!tuneStarted)
		{
			tuneStarted = true;
			audio.startTune();
		}
		
		// Clears any press made before the title appeared, so only a new key moves on.
		renderer.anyKeyPressed = false;
	}

	/************************************************ Title_Render***************************/
	final public void Title_Render()
	{
		renderer.Renderer_DrawBmpVirtual(introSprite, (Renderer.V_W >> 1) - (renderer.Renderer_GetSpriteWidthVirtual(introSprite) >> 1), (Renderer.V_H >> 1) - (renderer.Renderer_GetSpriteHeightVirtual(introSprite) >> 1));
		renderer.Renderer_DrawBmpVirtual(introSprite1, (Renderer.V_W >> 1) - (renderer.Renderer_GetSpriteWidthVirtual(introSprite1) >> 1), (Renderer.V_H >> 1) - (renderer.Renderer_GetSpriteHeightVirtual(introSprite1) >> 1));
		
		// flash is set only around this text call, so no other drawing is affected by it.
		renderer.flash = true;
		renderer.Renderer_DrawTextVirtual(gameStrings[TEXT_PRESS_ANY_BUTTON], Renderer.SMALL_FONT, Renderer.RTA_XC | Renderer.RTA_YB, Renderer.WHITE, 0, Renderer.V_H);
		renderer.flash = false;
	}

	/************************************************ Title_Update***************************/
	final public boolean Title_Update()
	{
		// On a key press the title images are released and the handles set to 0 before the front
		// end is requested; returning false makes Game_Update skip rendering this frame.
		if(renderer.anyKeyPressed)
		{
			renderer.RFM_IUnload(introSprite);
			renderer.RFM_IUnload(introSprite1);
			introSprite = 0;
			introSprite1=0;
			nextState = eGameState_Frontend;
			return false;
		}
		
		return true;
	}
	/**
	 * -1 means not yet probed; 1 or 0 is the cached result of isVibrationSupported.
	 */
	private int vibrationSupport = -1;
	public final void GameControl_Vibrate(int time) {
		// Needs both the vibrate setting and hardware support before vibrating for the given time.
		if (vibrate != 0 && isVibrationSupported()) {
			Core.getDisplay(theApp);
			Core.vibrate(time);
		}
	}

	public final boolean isVibrationSupported() {
		// probe once and cache the result
		if (vibrationSupport < 0) {
			Core.getDisplay(theApp);
			// Probes with a zero-length vibration and treats a true result as support; the answer
			// is stored so the probe runs only once.
			vibrationSupport = Core.vibrate(0) ? 1 : 0;
		}
		if (vibrationSupport == 1) {
			return true;
		}
		return false;
	}
}
