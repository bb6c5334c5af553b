/**
 * Runs the player and the per-area entities of a side-scrolling platform game: walking, jumping,
 * gravity and wall collision against the Map, a chargeable thrown stone, patrolling walkers that
 * hurt, and key, armour and courage items that are picked up by touch. The controller wires the
 * subsystems in with Player_initClass, opens a game and then each area, and on each frame calls
 * the Player_ and AI_ update and render methods. Player and entity code share the player position,
 * hitTimer, playerFrameTimer and the one stone: Player_ThrowStone launches it and AI_UpdateStone
 * moves it. The esetData words record, per stage and area, which cut scenes have played and which
 * items were taken, so neither comes back. newGame is read by both open-area methods, and
 * Player_OpenArea clears it, so AI_OpenArea has to run first for a fresh stage to reset the eset
 * words.
 */
public final class AI
{

    /**
     * These subsystem references stay null until Player_initClass copies them from the
     * GameControl, so it must run before any other method here.
     */
    public GameControl gamecontrol;
    public GameClass game;
    public Renderer renderer;
    public Map map;
    public CompassMIDlet theApp;
    public Menu menu;
    public AudioClass audio;

    // Set for a new game, a lost fight and Continue: the next area opened starts the stage afresh
    public boolean newGame;

    // The armour pieces taken (bits 0-4), and the cheat "Fly": a free flying camera
    public static int playerHasYorekArmor = 0;
    public static boolean DEBUG_CAMERA = false;
    public static int debugCamera = 0;

    // Player states, 257 is the walk cycle the loading screen draws
    public static final int PLAYER_STATE_STAND = 256;
    public static final int PLAYER_STATE_WALK = 257;
    public static final int PLAYER_STATE_JUMP = 258;
    public static final int PLAYER_STATE_HURT = 259;
    // Frames across the lyra sheet: stand, walk, walk, jump, hurt
    public static final int PLAYER_FRAMES = 5;

    // Sizes and speeds in virtual units, one build pixel is 372
    public static final int PX = Renderer.virtualPixelWidth;
    /**
     * Half the player's width, used for the wall probes in Player_Move and as the player's share
     * of the horizontal overlap in AI_Touches.
     */
    public static final int PLAYER_HALF_WIDTH = 5 * PX;
    public static final int PLAYER_HEIGHT = 22 * PX;
    public static final int WALK_SPEED = 3 * PX;
    public static final int FLY_SPEED = 4 * PX;
    public static final int JUMP_SPEED = 9 * PX;
    /**
     * GRAVITY is added to playerDY on every Player_Move call, even on the ground; the floor snap
     * then zeroes it again.
     */
    public static final int GRAVITY = PX;
    public static final int MAX_FALL_SPEED = 8 * PX;
    public static final int KNOCK_BACK_SPEED = 4 * PX;
    /**
     * After a hit the hurt pose shows while hitTimer is above HIT_TIME - HURT_FRAMES (22), so only
     * in the first few frames of the 30; the blinking and the immunity to walkers last until it
     * reaches 0.
     */
    public static final int HIT_TIME = 30;
    public static final int HURT_FRAMES = 8;
    /**
     * Caps the stone charge; a full charge throws with stoneDX = 2*372 + 15*372/3 = 2604 (7 PX)
     * and stoneDY = -(15*372)/8 = -697.
     */
    public static final int MAX_STONE_FRAMES = 15;
    public static final int STONE_LIFE = 40;
    /**
     * Placement and cut-scene positions are given in half blocks of 12 build pixels; a point at
     * half block n is centred at n*12 + 6.
     */
    public static final int HALF_BLOCK_PIXELS = 12;
    // Rises up to two and a half chars are climbed without a jump
    public static final int STEP_HEIGHT = 15 * PX;

    // The player, x is the centre and y the feet, both in map coordinates
    public int playerMapX;
    public int playerMapY;
    /**
     * The player relative to the map's scroll origin, in virtual units, refreshed by
     * Player_SetMapAndScreen and used for drawing.
     */
    public int playerScreenX;
    public int playerScreenY;
    public int playerDX;
    public int playerDY;
    /**
     * 1 faces right and -1 faces left; the sign also chooses the stone direction and flips the
     * sprite when negative.
     */
    public int playerDirection = 1;
    public int playerState = PLAYER_STATE_STAND;
    /**
     * Counts Player_Update calls; it also drives the walker animation in AI_Render.
     */
    public int playerFrameTimer;
    public boolean playerOnGround;
    /**
     * Courage; each walker hit takes playermaxhp >> 2, which is 25 of 100, so four hits from full
     * empty it.
     */
    public int playerhp;
    public int playermaxhp = 100;
    public int playerLives;
    public int playerStoneFrameCount;
    /**
     * Counts down once per Player_Update; while it is non-zero walkers do no damage and the sprite
     * blinks.
     */
    public int hitTimer;
    /**
     * Cleared when an area opens and when a door is used; while set, the up or down key takes the
     * door.
     */
    public boolean playerCanExitUp;
    public boolean playerCanExitDown;
    /**
     * Compared before and after Map_CheckExit; a change moves the player back to where it was
     * before that frame's motion.
     */
    public int playerOutOfMap;
    /**
     * Set once an area other than the stage's start area is opened.
     */
    public boolean playerExitedFirstRoom;
    // The half block the player last stood on; a cut scene starts only on a new one
    public int playerHalfBlockX = -1;
    public int playerHalfBlockY = -1;
    /**
     * 0 means no sprite is loaded; Player_OpenSpriteForLoading and Player_Render both test for it.
     */
    public int playerSprite;

    // The thrown stone
    public boolean stoneActive;
    public int stoneX;
    public int stoneY;
    public int stoneDX;
    public int stoneDY;
    public int stoneTimer;

    // Entity types of the placement table
    public static final int AI_TYPE_WALKER = 0;
    public static final int AI_TYPE_KEY = 1;
    public static final int AI_TYPE_ARMOUR = 2;
    public static final int AI_TYPE_COURAGE = 3;
    public static final int NUM_AI_TYPES = 4;
    /**
     * Indexed by the AI_TYPE_ values, so the order must match them.
     */
    public static final String[] aiSpriteNames = {"walker", "key", "armour", "courage"};
    public static final int WALKER_FRAMES = 2;
    public static final int WALKER_SPEED = PX;
    // Five values an entity: stage, area, type, x and y in half blocks
    public static final short[] aiPlacements = {
        0, 0, AI_TYPE_WALKER, 20, 4,
        0, 1, AI_TYPE_COURAGE, 8, 8,
        1, 1, AI_TYPE_KEY, 6, 16,
        1, 1, AI_TYPE_WALKER, 20, 16,
        1, 0, AI_TYPE_WALKER, 12, 24,
        1, 3, AI_TYPE_WALKER, 14, 18,
        1, 6, AI_TYPE_COURAGE, 10, 18,
        2, 0, AI_TYPE_ARMOUR, 8, 18,
        2, 0, AI_TYPE_WALKER, 40, 18,
        2, 1, AI_TYPE_ARMOUR, 32, 18,
        2, 1, AI_TYPE_COURAGE, 34, 18,
        2, 2, AI_TYPE_ARMOUR, 60, 18,
        2, 3, AI_TYPE_ARMOUR, 70, 18,
        2, 3, AI_TYPE_WALKER, 90, 18,
        2, 5, AI_TYPE_ARMOUR, 20, 18,
        3, 2, AI_TYPE_WALKER, 20, 16,
        3, 3, AI_TYPE_COURAGE, 12, 18,
        3, 4, AI_TYPE_WALKER, 14, 18,
        4, 1, AI_TYPE_WALKER, 16, 18,
        4, 1, AI_TYPE_COURAGE, 10, 18};
    public static final int AI_PLACEMENT_SIZE = 5;
    /**
     * Caps the live entities of an area; placements beyond the eighth are not created.
     */
    public static final int MAX_AIS = 8;
    /**
     * Entries 0 to numAis-1 of the parallel ai arrays are live; AI_Remove keeps them packed.
     */
    public int numAis;
    public int[] aiType = new int[MAX_AIS];
    public int[] aiX = new int[MAX_AIS];
    public int[] aiY = new int[MAX_AIS];
    public int[] aiDX = new int[MAX_AIS];
    // The eset bit of an item, -1 for a walker
    public int[] aiEsetBit = new int[MAX_AIS];
    /**
     * Sprite handle for each type, loaded in AI_OpenGame and indexed by aiType.
     */
    public int[] aiSprites = new int[NUM_AI_TYPES];
    public int stoneSprite;

    // One eset word per stage and area: bit i is the i-th cut scene of the area in
    // customCutScenes order, bits 16 and up its items in placement table order.
    public static final int ESET_AREAS_PER_STAGE = 32;
    public static final int ESET_ITEM_SHIFT = 16;
    /**
     * Indexed by stage * 32 + area, so stage 2 area 3 uses word 67; areas numbered 32 or more
     * would run into the next stage's words.
     */
    public int[] esetData = new int[ESET_AREAS_PER_STAGE * Map.stage_exits.length];

    public void Player_initClass(GameControl gc)
    {
        gamecontrol = gc;
        game = gamecontrol.game;
        renderer = gamecontrol.renderer;
        map = gamecontrol.map;
        theApp = gamecontrol.theApp;
        menu = gamecontrol.menu;
        audio = gamecontrol.audio;
    }

    /**
     * Entities need the same subsystem references as the player, so it only delegates.
     */
    public void AI_initClass(GameControl gc)
    {
        Player_initClass(gc);
    }

    public void Player_OpenGame()
    {
        playerhp = playermaxhp;
        playerStoneFrameCount = 0;
        hitTimer = 0;
    }

    /**
     * Three lives and no armour for a new game; the armour bits are static, so they are shared by
     * every instance.
     */
    public void AI_OpenGame()
    {
        playerLives = 3;
        playerHasYorekArmor = 0;
        for (int i = 0; i < NUM_AI_TYPES; i++)
        {
            aiSprites[i] = renderer.RFM_ILoad(aiSpriteNames[i]);
        }
        stoneSprite = renderer.RFM_ILoad("stone");
    }

    /**
     * Loads the player sheet only once; later calls keep the loaded handle.
     */
    public void Player_OpenSpriteForLoading()
    {
        if (playerSprite == 0)
        {
            playerSprite = renderer.RFM_ILoad("lyra");
        }
    }

    public void Player_OpenArea()
    {
        // Place the player: a new stage starts at half block 2 of its start area on the ground,
        // an edge exit enters at the opposite edge and a door places exactly.
        if (newGame)
        {
            newGame = false;
            playerhp = playermaxhp;
            playerDX = 0;
            playerStoneFrameCount = 0;
            hitTimer = 0;
            // Half block 2 is centred at 2*12 + 6 = 30 build pixels, converted to virtual units;
            // the floor is searched from the top of the map.
            playerMapX = renderer.convertCoordToVirtual(2 * HALF_BLOCK_PIXELS + (HALF_BLOCK_PIXELS >> 1));
            playerMapY = map.Map_GetFloor(playerMapX, 0, 0);
        }
        else
        {
            // The position handed over by the controller is kept, then the axis of the edge that
            // was crossed is replaced so the player enters one block in from the opposite edge.
            playerMapX = gamecontrol.newLevelPlayerScreenX;
            playerMapY = gamecontrol.newLevelPlayerScreenY;
            switch (gamecontrol.levelDirection)
            {
                case Map.EXIT_AT_LEFT:
                    playerMapX = map.layer1VirtualWidth - map.blockWidth;
                    break;
                case Map.EXIT_AT_RIGHT:
                    playerMapX = map.blockWidth;
                    break;
                case Map.EXIT_AT_TOP:
                    playerMapY = map.layer1VirtualHeight - map.blockWidth;
                    break;
                case Map.EXIT_AT_BOTTOM:
                    playerMapY = map.blockWidth;
                    break;
            }
        }
        // A player placed inside the ground is lifted onto its surface
        if ((map.Map_GetCollision(playerMapX, playerMapY - 1) & Map.COLLISION_SOLID) != 0)
        {
            playerMapY = map.Map_GetFloor(playerMapX, playerMapY - 1, 0);
        }
        playerDY = 0;
        playerOnGround = false;
        playerOutOfMap = 0;
        playerCanExitUp = false;
        playerCanExitDown = false;
        playerHalfBlockX = -1;
        playerHalfBlockY = -1;
        if (gamecontrol.areaNumber != Map.startArea[gamecontrol.stageNumber])
        {
            playerExitedFirstRoom = true;
        }
        // Snap the map onto the player
        map.mapSnap = true;
        // With mapSnap set, the view is put on the player straight away instead of scrolling
        // there.
        Player_SetMapAndScreen();
    }

    public void Player_Update()
    {
        // Bitmask of the keys held this frame; the GameClass.KEY_ constants select bits.
        int keys = game.currentKeyMap;
        // The frame's starting position, restored if Map_CheckExit reports a change of
        // playerOutOfMap.
        int oldX = playerMapX;
        int oldY = playerMapY;
        int oldOutOfMap = playerOutOfMap;
        playerFrameTimer++;
        if (hitTimer > 0)
        {
            hitTimer--;
        }
        if (DEBUG_CAMERA)
        {
            // Fly freely in four directions
            playerDX = 0;
            playerDY = 0;
            if ((keys & GameClass.KEY_LEFT) != 0)
            {
                playerDX = -FLY_SPEED;
                playerDirection = -1;
            }
            if ((keys & GameClass.KEY_RIGHT) != 0)
            {
                playerDX = FLY_SPEED;
                playerDirection = 1;
            }
            if ((keys & GameClass.KEY_UP) != 0)
            {
                playerDY = -FLY_SPEED;
            }
            if ((keys & GameClass.KEY_DOWN) != 0)
            {
                playerDY = FLY_SPEED;
            }
            playerMapX += playerDX;
            playerMapY += playerDY;
            playerOnGround = false;
        }
        else
        {
            // Doors: up or down where Map found an exit
            if ((playerCanExitUp && (keys & GameClass.KEY_UP) != 0) ||
                    (playerCanExitDown && (keys & GameClass.KEY_DOWN) != 0))
            {
                playerCanExitUp = false;
                playerCanExitDown = false;
                map.Map_SetPlayerCentreExit();
                audio.playSFX(AudioClass.SFX_OPENDOOR);
                return;
            }
            // Walk with the held keys; in the air the motion carries on
            if ((keys & GameClass.KEY_LEFT) != 0)
            {
                playerDX = -WALK_SPEED;
                playerDirection = -1;
            }
            else if ((keys & GameClass.KEY_RIGHT) != 0)
            {
                playerDX = WALK_SPEED;
                playerDirection = 1;
            }
            else if (playerOnGround)
            {
                playerDX = 0;
            }
            // A jump starts only from the ground, so holding the key does not jump again in
            // mid-air.
            if (playerOnGround && (keys & (GameClass.KEY_UP | GameClass.KEY_2)) != 0)
            {
                playerDY = -JUMP_SPEED;
                playerOnGround = false;
                audio.playSFX(AudioClass.SFX_JUMP);
            }
            Player_Move();
            // Stones: hold select to charge, release to throw
            if ((keys & (GameClass.KEY_SELECT | GameClass.KEY_5)) != 0)
            {
                if (playerStoneFrameCount < MAX_STONE_FRAMES)
                {
                    playerStoneFrameCount++;
                }
            }
            else if (playerStoneFrameCount > 0)
            {
                Player_ThrowStone();
            }
        }
        // Edges link to other areas; an edge without an exit stops the player
        map.Map_CheckExit();
        // The exit check changed playerOutOfMap, so the move is undone and the speed zeroed to
        // keep the player inside the area.
        if (playerOutOfMap != oldOutOfMap)
        {
            playerMapX = oldX;
            playerMapY = oldY;
            playerDX = 0;
            playerDY = 0;
        }
        // Cut scenes are looked for only while standing, so jumping over a scene point does not
        // start it.
        if (playerOnGround)
        {
            Player_CheckCutScene();
        }
        // Priority is hurt, then airborne, then moving, then standing.
        if (hitTimer > HIT_TIME - HURT_FRAMES)
        {
            playerState = PLAYER_STATE_HURT;
        }
        else if (!playerOnGround)
        {
            playerState = PLAYER_STATE_JUMP;
        }
        else if (playerDX != 0)
        {
            playerState = PLAYER_STATE_WALK;
        }
        else
        {
            playerState = PLAYER_STATE_STAND;
        }
        Player_SetMapAndScreen();
    }

    /**
     * Moves the player by playerDX and playerDY with gravity, stopping at walls and ceilings and
     * landing on floors.
     */
    private void Player_Move()
    {
        playerDY += GRAVITY;
        if (playerDY > MAX_FALL_SPEED)
        {
            playerDY = MAX_FALL_SPEED;
        }
        if (playerDX != 0)
        {
            // The front edge is probed at step height and at head height; points below step height
            // are not probed, so low rises are walked over and the floor snap below lifts the
            // player onto them.
            int newX = playerMapX + playerDX;
            int front = newX + ((playerDX > 0) ? PLAYER_HALF_WIDTH : -PLAYER_HALF_WIDTH);
            if ((map.Map_GetCollision(front, playerMapY - STEP_HEIGHT) & Map.COLLISION_SOLID) != 0 ||
                    (map.Map_GetCollision(front, playerMapY - PLAYER_HEIGHT) & Map.COLLISION_SOLID) != 0)
            {
                playerDX = 0;
            }
            else
            {
                playerMapX = newX;
            }
        }
        if (playerDY < 0)
        {
            // Adds map.charWidth to what Map_GetCeiling returns for the head point; an upward move
            // that would cross it zeroes playerDY, so the player does not rise that frame.
            int ceiling = map.Map_GetCeiling(playerMapX, playerMapY - PLAYER_HEIGHT) + map.charWidth;
            if (playerMapY + playerDY - PLAYER_HEIGHT < ceiling)
            {
                playerDY = 0;
            }
        }
        // The floor is searched from STEP_HEIGHT above the feet, so a surface up to that high is
        // landed on; falling at 3 PX with the feet 2 PX above the floor snaps the feet onto it.
        int floor = map.Map_GetFloor(playerMapX, playerMapY - STEP_HEIGHT, 0);
        if (playerDY >= 0 && playerMapY + playerDY >= floor)
        {
            playerMapY = floor;
            playerDY = 0;
            playerOnGround = true;
        }
        else
        {
            playerMapY += playerDY;
            playerOnGround = false;
        }
    }

    /**
     * Standing on a new half block that is the i-th cut scene point of this area, with eset bit
     * i clear, sets the bit and starts the scene.
     */
    private void Player_CheckCutScene()
    {
        // Position in half blocks, the same units the cut-scene table uses.
        int hx = renderer.convertCoordToBuild(playerMapX) / HALF_BLOCK_PIXELS;
        int hy = renderer.convertCoordToBuild(playerMapY) / HALF_BLOCK_PIXELS;
        // Staying on the same half block never retriggers a scene; the cache is reset to -1 when
        // an area opens.
        if (hx == playerHalfBlockX && hy == playerHalfBlockY)
        {
            return;
        }
        playerHalfBlockX = hx;
        playerHalfBlockY = hy;
        int stage = gamecontrol.stageNumber;
        int area = gamecontrol.areaNumber;
        int bit = 0;
        short[] scenes = GameControl.customCutScenes;
        // Entries are three shorts: the first packs the stage into bits 6-10 and the area into
        // bits 0-5, the second packs hx in the high byte and hy in the low byte. bit counts only
        // entries of this stage and area, in table order, which gives eset bits 0 and up.
        for (int i = 0; i + 2 < scenes.length; i += 3)
        {
            if (((scenes[i] & 2047) >> 6) != stage || (scenes[i] & 63) != area)
            {
                continue;
            }
            if ((scenes[i + 1] >> 8) == hx && (scenes[i + 1] & 255) == hy &&
                    (AI_GetEsetData(stage, area) & (1 << bit)) == 0)
            {
                // The bit is set before the scene starts so the scene plays once until the eset
                // words are reset.
                AI_SetEsetData(stage, area, 1 << bit);
                gamecontrol.GameControl_StartCustomCutScene(stage, area, hx, hy, true);
                return;
            }
            bit++;
        }
    }

    private void Player_ThrowStone()
    {
        // The longer the charge, the harder the throw
        stoneActive = true;
        stoneTimer = STONE_LIFE;
        stoneX = playerMapX;
        // The stone starts at half the player's height above the feet.
        stoneY = playerMapY - (PLAYER_HEIGHT >> 1);
        stoneDX = playerDirection * (2 * PX + (playerStoneFrameCount * PX) / 3);
        stoneDY = -(playerStoneFrameCount * PX) / 8;
        playerStoneFrameCount = 0;
        audio.playSFX(AudioClass.SFX_LYRA_ATTACK);
    }

    private void Player_SetMapAndScreen()
    {
        // Asks the map to centre the V_W by V_H view on the player; the screen position is then
        // taken from the mapX and mapY the map ends up with, so it holds wherever the view
        // settles.
        map.Map_setMapCoords(playerMapX - (Renderer.V_W >> 1), playerMapY - (Renderer.V_H >> 1));
        playerScreenX = playerMapX - map.mapX;
        playerScreenY = playerMapY - map.mapY;
    }

    public void Player_Render()
    {
        if (playerSprite == 0)
        {
            return;
        }
        // Blink while hit
        if (hitTimer > 0 && (hitTimer & 2) != 0)
        {
            return;
        }
        int frame = 0;
        switch (playerState)
        {
            case PLAYER_STATE_WALK:
                // Walking alternates sheet frames 1 and 2, changing every two updates.
                frame = 1 + ((playerFrameTimer >> 1) & 1);
                break;
            case PLAYER_STATE_JUMP:
                frame = 3;
                break;
            case PLAYER_STATE_HURT:
                frame = 4;
                break;
        }
        // Each of the five frames is one fifth of the sheet width; the sprite is drawn centred on
        // x with its bottom at the feet, mirrored when facing left.
        int w = renderer.Renderer_GetSpriteWidth(playerSprite) / PLAYER_FRAMES;
        int h = renderer.Renderer_GetSpriteHeight(playerSprite);
        renderer.Renderer_DrawClippedIndexedBmp(playerSprite,
                renderer.convertXToBuild(playerScreenX) - (w >> 1),
                renderer.convertYToBuild(playerScreenY) - h,
                w, h, frame * w, 0, playerDirection < 0);
        if (menu.showLocation)
        {
            // Debug readout of stage, area and the player's half-block position.
            renderer.Renderer_DrawText(gamecontrol.stageNumber + " " + gamecontrol.areaNumber + " " +
                    (renderer.convertCoordToBuild(playerMapX) / HALF_BLOCK_PIXELS) + " " +
                    (renderer.convertCoordToBuild(playerMapY) / HALF_BLOCK_PIXELS),
                    Renderer.SMALL_FONT, Renderer.RTA_X, Renderer.WHITE, 2, 2);
        }
    }

    public void Player_Reset()
    {
        playerhp = playermaxhp;
        playerDX = 0;
        playerDY = 0;
        playerStoneFrameCount = 0;
        hitTimer = 0;
        // The next opened area starts the stage afresh: start position and cleared eset words.
        newGame = true;
    }

    public void Player_Close()
    {
        renderer.RFM_IUnload(playerSprite);
        playerSprite = 0;
    }

    public void AI_CloseGame()
    {
        AI_DestroyAll();
        for (int i = 0; i < NUM_AI_TYPES; i++)
        {
            renderer.RFM_IUnload(aiSprites[i]);
            aiSprites[i] = 0;
        }
        renderer.RFM_IUnload(stoneSprite);
        stoneSprite = 0;
    }

    public void AI_OpenArea()
    {
        // A stage started afresh forgets what was seen and taken
        if (newGame)
        {
            // Only while newGame is still set; Player_OpenArea clears it, so the reset needs this
            // call to come first.
            AI_ResetEsetData();
        }
        AI_SetupAndLoadAis();
    }

    public void AI_UnloadArea()
    {
        AI_DestroyAll();
    }

    /**
     * Creates the entities of this area from the placement table; an item whose eset bit is set
     * stays away. Each stands on the surface below its point.
     */
    public void AI_SetupAndLoadAis()
    {
        int stage = gamecontrol.stageNumber;
        int area = gamecontrol.areaNumber;
        // Counts every item of this area in table order, taken or not, so each item keeps the same
        // eset bit; in stage 2 area 1 the armour gets bit 16 and the courage bit 17.
        int item = 0;
        AI_DestroyAll();
        for (int i = 0; i < aiPlacements.length; i += AI_PLACEMENT_SIZE)
        {
            if (aiPlacements[i] != stage || aiPlacements[i + 1] != area)
            {
                continue;
            }
            int type = aiPlacements[i + 2];
            int bit = -1;
            if (type != AI_TYPE_WALKER)
            {
                bit = ESET_ITEM_SHIFT + item++;
                if ((AI_GetEsetData(stage, area) & (1 << bit)) != 0)
                {
                    continue;
                }
            }
            // Placements past MAX_AIS are dropped for this area.
            if (numAis == MAX_AIS)
            {
                return;
            }
            int x = renderer.convertCoordToVirtual(aiPlacements[i + 3] * HALF_BLOCK_PIXELS + (HALF_BLOCK_PIXELS >> 1));
            aiType[numAis] = type;
            aiX[numAis] = x;
            // The entity stands on the floor found below the top of its half block, at the half
            // block's centre x.
            aiY[numAis] = map.Map_GetFloor(x, renderer.convertCoordToVirtual(aiPlacements[i + 4] * HALF_BLOCK_PIXELS), 0);
            // Walkers start moving left; items do not move.
            aiDX[numAis] = (type == AI_TYPE_WALKER) ? -WALKER_SPEED : 0;
            aiEsetBit[numAis] = bit;
            numAis++;
        }
    }

    public void AI_DestroyAll()
    {
        numAis = 0;
        // Clearing the entities also ends any stone in flight.
        stoneActive = false;
    }

    /**
     * The last entry moves into slot n, so order is not kept; AI_Update walks the list downward,
     * so the moved entry has already been updated and is not updated twice.
     */
    private void AI_Remove(int n)
    {
        numAis--;
        aiType[n] = aiType[numAis];
        aiX[n] = aiX[numAis];
        aiY[n] = aiY[numAis];
        aiDX[n] = aiDX[numAis];
        aiEsetBit[n] = aiEsetBit[numAis];
    }

    public void AI_Update()
    {
        AI_UpdateStone();
        for (int i = numAis - 1; i >= 0; i--)
        {
            // Sprite sizes come in build pixels and are converted to virtual units to compare with
            // map positions.
            int w = renderer.convertCoordToVirtual(renderer.Renderer_GetSpriteWidth(aiSprites[aiType[i]]));
            int h = renderer.convertCoordToVirtual(renderer.Renderer_GetSpriteHeight(aiSprites[aiType[i]]));
            if (aiType[i] == AI_TYPE_WALKER)
            {
                w /= WALKER_FRAMES;
                // Patrol, turning at walls, drops and the map edges
                int x = aiX[i] + aiDX[i];
                int front = x + ((aiDX[i] > 0) ? (w >> 1) : -(w >> 1));
                // A walker turns when its front edge is within one block of a map edge, meets a
                // wall at step height, or has no solid ground STEP_HEIGHT below its feet; on a
                // turning frame it does not move.
                if (front < map.blockWidth || front > map.layer1VirtualWidth - map.blockWidth ||
                        (map.Map_GetCollision(front, aiY[i] - STEP_HEIGHT) & Map.COLLISION_SOLID) != 0 ||
                        (map.Map_GetCollision(front, aiY[i] + STEP_HEIGHT) & Map.COLLISION_SOLID) == 0)
                {
                    aiDX[i] = -aiDX[i];
                }
                else
                {
                    aiX[i] = x;
                    // Follows the floor, so rises and dips up to STEP_HEIGHT are walked over.
                    aiY[i] = map.Map_GetFloor(x, aiY[i] - STEP_HEIGHT, 0);
                }
                // A stone removes a walker
                if (stoneActive && AI_Touches(i, w, h, stoneX, stoneY, 0))
                {
                    stoneActive = false;
                    audio.playSFX(AudioClass.SFX_ENEMY_HURT);
                    AI_Remove(i);
                    continue;
                }
                // Damage needs the hit timer run out and god mode off.
                if (hitTimer == 0 && !menu.godMode && AI_Touches(i, w, h, playerMapX, playerMapY, PLAYER_HEIGHT))
                {
                    AI_HurtPlayer(aiX[i]);
                }
            }
            else if (AI_Touches(i, w, h, playerMapX, playerMapY, PLAYER_HEIGHT))
            {
                AI_TakeItem(i);
            }
        }
        // Courage at 0 costs one of three lives
        if (playerhp <= 0 && gamecontrol.nextGameControlState == GameControl.eGameControlState_Normal)
        {
            playerhp = 0;
            playerLives--;
            if (playerLives > 0)
            {
                gamecontrol.SetContinue();
            }
            else
            {
                gamecontrol.SetGameOver();
            }
        }
    }

    /**
     * True when the column x from y - height to y meets entity n's box
     */
    private boolean AI_Touches(int n, int w, int h, int x, int y, int height)
    {
        // The horizontal reach is half the entity width plus PLAYER_HALF_WIDTH; vertically the
        // span y - height to y must overlap aiY - h to aiY.
        return theApp.abs(x - aiX[n]) < (w >> 1) + PLAYER_HALF_WIDTH &&
                y >= aiY[n] - h && y - height <= aiY[n];
    }

    private void AI_HurtPlayer(int fromX)
    {
        // Knocks the player up and away from the walker's x and starts the hit timer.
        playerhp -= playermaxhp >> 2;
        playerDX = (playerMapX < fromX) ? -KNOCK_BACK_SPEED : KNOCK_BACK_SPEED;
        playerDY = -KNOCK_BACK_SPEED;
        playerOnGround = false;
        hitTimer = HIT_TIME;
        audio.playSFX(AudioClass.SFX_LYRA_HURT);
        game.GameControl_Vibrate(100);
    }

    private void AI_TakeItem(int n)
    {
        // A taken item sets its eset bit so AI_SetupAndLoadAis will not create it again.
        switch (aiType[n])
        {
            case AI_TYPE_KEY:
                gamecontrol.GameControl_SetEventCompleted(GameControl.EVENT_COLLECT_KEY);
                audio.playSFX(AudioClass.SFX_PICKUP_KEY);
                break;
            case AI_TYPE_ARMOUR:
                // The next of the five pieces
                for (int bit = 1; bit < 32; bit <<= 1)
                {
                    if ((playerHasYorekArmor & bit) == 0)
                    {
                        playerHasYorekArmor |= bit;
                        break;
                    }
                }
                audio.playSFX(AudioClass.SFX_PICKUP);
                break;
            case AI_TYPE_COURAGE:
                playerhp = playermaxhp;
                audio.playSFX(AudioClass.SFX_PICKUP);
                break;
        }
        AI_SetEsetData(gamecontrol.stageNumber, gamecontrol.areaNumber, 1 << aiEsetBit[n]);
        AI_Remove(n);
    }

    private void AI_UpdateStone()
    {
        if (!stoneActive)
        {
            return;
        }
        // The stone moves before gravity is added; it ends when its timer goes below 0, on the
        // 41st update, or when it leaves the left, right or bottom of the map or hits solid
        // ground.
        stoneX += stoneDX;
        stoneY += stoneDY;
        stoneDY += GRAVITY;
        stoneTimer--;
        if (stoneTimer < 0 || stoneX < 0 || stoneX > map.layer1VirtualWidth || stoneY > map.layer1VirtualHeight ||
                (map.Map_GetCollision(stoneX, stoneY) & Map.COLLISION_SOLID) != 0)
        {
            stoneActive = false;
        }
    }

    /**
     * Draws the entities and the stone; every entity is on the one layer the game asks for.
     */
    public void AI_Render(int layer)
    {
        for (int i = 0; i < numAis; i++)
        {
            int sprite = aiSprites[aiType[i]];
            int w = renderer.Renderer_GetSpriteWidth(sprite);
            int h = renderer.Renderer_GetSpriteHeight(sprite);
            int frame = 0;
            if (aiType[i] == AI_TYPE_WALKER)
            {
                w /= WALKER_FRAMES;
                // Walkers change frame every four updates and are mirrored while moving right.
                frame = (playerFrameTimer >> 2) & 1;
            }
            renderer.Renderer_DrawClippedIndexedBmp(sprite,
                    renderer.convertXToBuild(aiX[i] - map.mapX) - (w >> 1),
                    renderer.convertYToBuild(aiY[i] - map.mapY) - h,
                    w, h, frame * w, 0, aiDX[i] > 0);
        }
        if (stoneActive)
        {
            // The stone is drawn centred on its position.
            renderer.Renderer_DrawBmp(stoneSprite,
                    renderer.convertXToBuild(stoneX - map.mapX) - (renderer.Renderer_GetSpriteWidth(stoneSprite) >> 1),
                    renderer.convertYToBuild(stoneY - map.mapY) - (renderer.Renderer_GetSpriteHeight(stoneSprite) >> 1));
        }
    }

    public int AI_GetEsetData(int stage, int area)
    {
        return esetData[stage * ESET_AREAS_PER_STAGE + area];
    }

    public void AI_SetEsetData(int stage, int area, int bits)
    {
        // Bits are only ORed in; only AI_ResetEsetData clears them, zeroing every word.
        esetData[stage * ESET_AREAS_PER_STAGE + area] |= bits;
    }

    public void AI_ResetEsetData()
    {
        theApp.zeroIntArray(esetData);
    }
}
