public final class Map
{

    public GameControl gamecontrol;
    public GameClass game;
    public Renderer renderer;
    public CompassMIDlet theApp;
    public AI ai;

    public void Map_initClass(GameControl gc)
    {
        gamecontrol = gc;
        game = gamecontrol.game;
        renderer = gamecontrol.renderer;
        theApp = gamecontrol.theApp;
        ai = gamecontrol.ai;
    }
    // The top left of the map
    public int mapX;
    public int mapY;
    // Map targets to smooth scrolling
    public int mapTargetX;
    public int mapTargetY;
    // The virtual size of layer 1
    public int layer1VirtualWidth;
    public int layer1VirtualHeight;
    // Constants used in layerScroll[] and in Map_RenderLayer to work out how the layers scroll
    public static final int ROL_KIND_NOP = 0;
    public static final int ROL_KIND_NORMAL = 1;
    public static final int ROL_KIND_HALF_LR = 2;
    public static final int ROL_KIND_OPTION_LR = 3;
    public static final int ROL_KIND_OPTION_UD = 4;
    public static final int ROL_KIND_OPTION_LRUD = 5;
    public static final int ROL_KIND_SPECIAL = 6;
    public static final int ROL_KIND_ICICLE = 7;

    public int layerBlockBottom[] = new int[3];
    public int layerBlockRight[] = new int[3];
    public byte percenthi;
    public byte percentlo;
    // The maximum size we can scroll the map too.
    public int mapMaxY;
    public int mapMaxX;
    // Collision boxes, stored as x, y, w and h
    public static final int NUM_COLLISION_BOXES = 5;
    public static final int COLLISION_BOX_X = 0;
    public static final int COLLISION_BOX_Y = 1;
    public static final int COLLISION_BOX_W = 2;
    public static final int COLLISION_BOX_H = 3;
    public static final int COLLISION_BOX_VAR_SIZE = 4;
    public static final int COLLISION_BOX_ARRAY_SIZE = COLLISION_BOX_VAR_SIZE * NUM_COLLISION_BOXES;
    public int collisionBoxes[] = new int[COLLISION_BOX_ARRAY_SIZE];
    public int Map_FloorInCentre;
    /**
     * A remap key packs blockset in bits 10-15, stage in 6-9 and area in 0-5.
     */
    public static final int REMAP_BLOCKSET_MASK = 63;
    public static final int REMAP_BLOCKSET_SHIFT = 10;
    public static final int REMAP_STAGE_MASK = 15;
    public static final int REMAP_STAGE_SHIFT = 6;
    public static final int REMAP_AREA_MASK = 63;
    public static final int REMAP_AREA_SHIFT = 0;
    public static final int MAX_STAGES = 11;
    public static final int DRAW_MAP_MULTIPLIER = 4;
    public static final int DRAW_MAP_X = 0;
    public static final int DRAW_MAP_Y = 1;
    public static final int DRAW_MAP_VAR_SIZE = 2;
    public static final String SRN_FILE_EXTENSION = "_v1.srn";
    // Link data entry layout
    public final static short END_OF_LINK_DATA = 127;
    public final static short LINK_STAGE = 0;
    public final static short LINK_AREA = 1;
    public final static short LINK_CHECKX = 2;
    public final static short LINK_CHECKY = 3;
    public final static short LINK_OFFSETX = 4;
    public final static short LINK_OFFSETY = 5;
    public final static short LINK_NEWX = 6;
    public final static short LINK_NEWY = 7;
    public final static short LENGTH_OF_LINK_DATA = 8;
    // Collision data: the collision bytes of each metablock and the metablock of each layer 1 cell
    public byte[] hitArray;
    public short hitMetaBlocks[];
    public int gbaVirtualScreenSize;
    public static final int SHAKE_AMOUNT = 500;
    public int pixelWidth;
    public int blockWidth;
    public int charWidth;
    public int blockPixelWidth;
    public int charPixelWidth;
    public int blockImageWidth;
    public static final int BLOCKS_ACROSS_IMAGE = 8;
    public static final int BLOCKS_ACROSS_IMAGE_MASK = BLOCKS_ACROSS_IMAGE - 1;
    public static final int BLOCKS_ACROSS_IMAGE_SHIFT = 3;
    public static final int BLOCKS_DOWN_IMAGE = 7;
    public static final int PIXELS_ACROSS_METABLOCK_IMAGE = 192;
    public static final int PIXELS_PER_CHAR = 36;
    public static final int PIXELS_PER_METABLOCK = 192;
    public static final int PIXELS_ACROSS_METABLOCK = 24;
    public static final int CHARS_ACROSS_METABLOCK = 4;
    public static final int PIXELS_ACROSS_CHAR = 6;
    /**
     * 576 bytes, one per pixel of a 24 x 24 metablock.
     */
    public static final int METABLOCK_PIXEL_SIZE = CHARS_ACROSS_METABLOCK * CHARS_ACROSS_METABLOCK * PIXELS_PER_CHAR;
    public static final int NUM_LAYERS = 3;
    public int layerWidth[] = new int[NUM_LAYERS];
    public int layerHeight[] = new int[NUM_LAYERS];
    public int layerSize[] = new int[NUM_LAYERS];
    public int layerScroll[] = new int[NUM_LAYERS];
    public short layers[][];
    public int maxMapVirtualWidth;
    // The maximum height of the map (in virtual coordinates)
    public int maxMapVirtualHeight;
    // The width of layer0 in GBA coords
    public int layer0GBAWidth;
    // The height of layer0 in GBA coords
    public int layer0GBAHeight;
    // The width of layer0
    public int layer0Width;
    // The height of layer0
    public int layer0Height;
    // The size of layer0
    public int layer0Size;
    // The width of layer1
    public int layer1Width;
    // The height of layer1
    public int layer1Height;
    // The size of layer1
    public int layer1Size;
    // The number of blocks drawn across the screen
    public int screenBlockWidth;
    // The number of blocks drawn down the screen
    public int screenBlockHeight;
    // The virtual width of the drawn blocks
    public int virtualScreenBlockWidth;
    // The virtual height of the drawn blocks
    public int virtualScreenBlockHeight;
    // The sprite ID's of our blocks
    public static final int MAX_BLOCK_SPRITES = 56;
    public int blockSprites[] = new int[MAX_BLOCK_SPRITES];
    /**
     * 8 across by 7 down; PIXELS_DOWN_METABLOCK_IMAGE is 7 x 24 = 168.
     */
    public static final int METABLOCKS_PER_SCREEN = BLOCKS_ACROSS_IMAGE * BLOCKS_DOWN_IMAGE;
    public static final int PIXELS_DOWN_METABLOCK_IMAGE = BLOCKS_DOWN_IMAGE * PIXELS_ACROSS_METABLOCK;
    public static final int METABLOCKS_PER_SCREEN_SHIFT = 6;
    // The step used when moving the map towards its target
    public int MAP_SMOOTH = 2;
    // The minimum vertical scroll position
    public int mapMinY;
    // Collision flags
    public static final byte COLLISION_NONE = 0;
    public static final byte COLLISION_SOLID = 0x01;
    public static final byte COLLISION_SOFT = 0x02;
    public static final byte COLLISION_ANGLETYPE = 0x04;
    public static final byte COLLISION_ANGLE = 0x08;
    public static final int COLLISION_DEMON = 0x080;
    public int bottomOfMap;
    public int numberOfMetaBlocks;
    public boolean metaBlocksLoaded;
    public boolean layer2drawInFront = false;
    public int pngImage;
    // Each exit takes six values:
    // The area the exit is in
    // The direction of the exit (0..3 the map edges, 4 up, 5 down)
    // The x and y position of the exit (in terms of metablocks)
    // The area that the exit leads too
    // The number (0..n) of the exit it links to among the exits of that area
    public static final byte jordan_exits[] = {0, 2, 20, 1, 1, 0, 1, 0, 0,
        3, 0, 0, 1, 2, 0, 19, 2, 0,
        1, 2, 0, 3, 10, 1, 2, 0,
        0, 14, 1, 1, 2, 2, 0, 14,
        3, 0, 3, 0, 0, 8, 2, 1,
        3, 2, 0, 8, 4, 0, 4, 0,
        0, 8, 3, 1, 4, 2, 0, 8,
        5, 0, 5, 0, 0, 8, 4, 1,
        5, 2, 0, 8, 6, 0, 6, 0,
        0, 9, 5, 1, 6, 0, 0, 3,
        7, 0, 7, 2, 0, 3, 6, 1,
        7, 0, 0, 3, 8, 0, 8, 2,
        0, 3, 7, 1, 8, 0, 0, 3,
        9, 0, 9, 2, 0, 3, 8, 1,
        9, 0, 0, 8, 10, 0, 10, 2,
        0, 8, 9, 1, 10, 0, 0, 3,
        1, 2};
    public static final byte london_exits[] = {
        0, 2, 0, 2, 1, 0, 0, 2,
        0, 11, 3, 0, 1, 0, 0, 8,
        0, 0, 1, 2, 0, 8, 2, 0,
        2, 0, 0, 8, 1, 1, 3, 0,
        0, 8, 0, 1, 3, 2, 0, 8,
        6, 0, 4, 2, 0, 2, 5, 0,
        4, 2, 0, 11, 7, 0, 5, 0,
        0, 8, 4, 0, 5, 2, 0, 8,
        6, 2, 6, 0, 0, 2, 3, 1,
        6, 2, 0, 7, 8, 0, 6, 0,
        0, 11, 5, 1, 7, 0, 0, 8,
        4, 1, 7, 2, 0, 8, 9, 0,
        8, 0, 0, 8, 6, 1, 8, 2,
        0, 7, 11, 0, 9, 0, 0, 2,
        7, 1, 9, 0, 0, 11, 10, 0,
        10, 2, 0, 8, 9, 1, 11, 0,
        0, 2, 8, 1, 11, 2, 0, 20,
        12, 0, 12, 0, 0, 8, 11, 1,
        12, 4, 5, 8, 14, 0, 13, 0,
        0, 17, 17, 1, 14, 0, 4, 7,
        12, 1, 14, 2, 1, 7, 15, 0,
        15, 0, 0, 7, 14, 1, 15, 2,
        0, 7, 16, 0, 16, 0, 0, 17,
        15, 1, 16, 2, 0, 17, 17, 0,
        17, 0, 0, 17, 16, 1, 17, 2,
        0, 17, 13, 0};
    public static final byte trollsund_exits[] = {
        0, 4, 13, 8, 1, 0, 0, 4,
        49, 8, 1, 3, 1, 5, 13, 8,
        0, 0, 1, 4, 19, 8, 2, 1,
        1, 4, 26, 8, 2, 2, 1, 5,
        48, 8, 0, 1, 1, 4, 54, 8,
        2, 5, 2, 4, 13, 8, 3, 0,
        2, 5, 20, 8, 1, 1, 2, 5,
        33, 8, 1, 2, 2, 4, 40, 8,
        3, 1, 2, 4, 54, 8, 3, 2,
        2, 5, 57, 8, 1, 4, 3, 5,
        10, 8, 2, 0, 3, 5, 30, 8,
        2, 3, 3, 5, 41, 8, 2, 4,
        3, 2, 0, 8, 5, 0, 5, 0,
        0, 8, 3, 3};
    public static final byte bolvangar_exits[] = {
        0, 2, 0, 11, 3, 0, 0, 2,
        0, 2, 1, 1, 1, 2, 0, 8,
        2, 0, 1, 0, 0, 8, 0, 1,
        2, 0, 0, 8, 1, 0, 3, 0,
        0, 8, 0, 0, 3, 2, 0, 8,
        4, 1, 4, 2, 0, 8, 6, 0,
        4, 0, 0, 8, 3, 1, 5, 2,
        0, 8, 7, 1, 6, 0, 0, 8,
        4, 0, 6, 2, 0, 8, 8, 0,
        7, 2, 0, 8, 9, 2, 7, 0,
        0, 8, 5, 0, 8, 0, 0, 8,
        6, 1, 8, 2, 0, 8, 9, 0,
        9, 0, 0, 11, 8, 1, 9, 2,
        0, 7, 10, 0, 9, 0, 0, 2,
        7, 0, 10, 0, 0, 8, 9, 1,
        10, 2, 0, 8, 11, 0, 11, 0,
        0, 8, 10, 1};
    public static final byte icesheet_exits[] = {
        0, 2, 3, 8, 1, 0, 1, 0,
        0, 8, 0, 0, 1, 2, 10, 8,
        2, 0, 2, 0, 0, 8, 1, 0
    };
    public static final byte stage_exits[][] = {jordan_exits, london_exits, trollsund_exits, bolvangar_exits, icesheet_exits};
    public static final byte startArea[] = {0, 1, 0, 2, 0};
    public static final byte Layer2OnFront[] = {1, 3, 1, 5, 1, 7, 2, 0, 2, 1, 2, 4, 3, 5};
    public static final int EXIT_AT_LEFT = 0;
    public static final int EXIT_AT_TOP = 1;
    public static final int EXIT_AT_RIGHT = 2;
    public static final int EXIT_AT_BOTTOM = 3;

    /**
     * Negative stages become 0; the stage must also be below startArea.length (5), as it also
     * indexes stage_exits.
     */
    public void Map_SetupStage(int stage)
    {
        if (stage < 0)
        {
            stage = 0;
        }
        // Set the stage and its start area to be loaded next
        gamecontrol.stageNumber = (byte) stage;
        gamecontrol.areaNumber = startArea[stage];
        gamecontrol.forceNewStage = gamecontrol.stageNumber;
        gamecontrol.forceNewArea = gamecontrol.areaNumber;
    }

    public static final int pngTransparentArray[] =
    {
        0x000
    };
    public static final int PALETTE_DATA_OFFSET = 0;
    public static final int PALETTE_NUMBER_OFFSET = 2;
    public static final int PALETTE_HEADER_SIZE = 4;
    public int temp;
    public static final int B3_CHAR_FLIP_SHIFT = 4;
    public static final int B2_CHAR_FLIP_SHIFT = 6;
    /**
     * Shifted down, FLIP_V is bit 0 and FLIP_H bit 1.
     */
    public static final int METABLOCK_FLIP_SHIFT = 14;
    public static final int FLIP_V = 1;
    public static final int FLIP_H = 2;

    public void Map_OpenArea()
    {
        // Load the current stage and area: the layers, the metablock images
        // and the collision data.
        game.map = this;
        int i, j;
        String str;
        int value;
        int stage, area;
        stage = gamecontrol.stageNumber;
        area = gamecontrol.areaNumber;
        gamecontrol.remapStageNumber = (byte) stage;
        gamecontrol.remapAreaNumber = (byte) area;
        layers = null;
        hitArray = null;
        hitMetaBlocks = null;
        // Makes the first Map_setMapCoords after loading jump straight to its target.
        mapSnap = true;
        mapX = 0;
        mapY = 0;
        mapTargetX = 0;
        mapTargetY = 0;
        // blockWidth is the virtual width of one 24-pixel metablock, the 192-pixel image split 8
        // ways; charWidth is a quarter of it, one of 4 chars across.
        blockWidth = renderer.convertXToVirtual(PIXELS_ACROSS_METABLOCK_IMAGE);
        blockWidth = theApp.divideWithRemainder(blockWidth, BLOCKS_ACROSS_IMAGE);
        charWidth = blockWidth >> 2;
        pixelWidth = Renderer.virtualPixelWidth;
        // Load the data and setup the layers
        String safeStage = "" + (stage / 10) + (stage % 10);
        str = safeStage + SRN_FILE_EXTENSION;
        byte tempData[];
        int size;
        // The first call's result sizes the buffer that the second call fills.
        size = theApp.fileLoad(str, null, true, 0, 0);
        tempData = new byte[size];
        theApp.fileLoad(str, tempData, false, 0, 0);
        metaBlocksLoaded = true;
        // Starting one header back with all sizes zero makes the first pass land on offset 0.
        value = -SRNM_HEADER_SIZE;
        layerSize[0] = 0;
        layerSize[1] = 0;
        layerSize[2] = 0;
        int wantedStage = stage;
        int wantedArea = area;
        // Step through the areas in the file until we reach ours
        do
        {
            // Each area record is an 8-byte header, then layer 1's collision metablocks at 2 bytes
            // per cell, then each layer at 2 bytes per cell, so layer 1 counts 4 bytes per cell.
            // With sizes 10, 20 and 0 the next header is 20 + 80 + 0 + 8 = 108 bytes on.
            value += (layerSize[0] << 1) + (layerSize[1] << 2) + (layerSize[2] << 1) + SRNM_HEADER_SIZE;
            // The requested stage and area must be in the file; this loop has no other way out.
            // Only the low 7 bits of the area byte are compared.
            area = tempData[value + SRNM_AREA];
            area = area & 0x07f;
            stage = tempData[value + SRNM_STAGE];
            for (i = 0; i < NUM_LAYERS; i++)
            {
                layerWidth[i] = tempData[value + SRNM_LAYER_X_WIDTH + (i << 1)];
                layerHeight[i] = tempData[value + SRNM_LAYER_X_HEIGHT + (i << 1)];
                layerSize[i] = (layerWidth[i] != 0) ? layerWidth[i] * layerHeight[i] : 0;
                if (i == 0)
                {
                    layer0GBAWidth = layerWidth[i] >> 3;
                    layer0GBAHeight = layerHeight[i] >> 3;
                }
            }
        }
        while (area != wantedArea || stage != wantedStage);
        // Create the layer space
        layers = null;
        layers = new short[NUM_LAYERS][];
        for (i = 0; i < NUM_LAYERS; i++)
        {
            layers[i] = null;
            if (layerSize[i] != 0)
            {
                layers[i] = new short[layerSize[i]];
                if (i == 1)
                {
                    layer1VirtualWidth = layerWidth[i] * blockWidth;
                    layer1VirtualHeight = layerHeight[i] * blockWidth;
                }
            }
        }
        // Copy in the layers of our area, which follow its collision metablocks
        value += SRNM_HEADER_SIZE;
        int datastart = value;
        int len = value + layerSize[1] * 2;
        int uniqueCount, search;
        for (i = 0; i < NUM_LAYERS; i++)
        {
            if (layerSize[i] != 0)
            {
                Map_CopySRNData(i, tempData, len);
                len += layerSize[i] * 2;
            }
        }
        int datalength = len - datastart;
        // Collect the unique metablocks used by the layers
        short uniqueMetaBlocks[] = new short[layerSize[0] + layerSize[1] + layerSize[2]];
        theApp.fillShortArray(uniqueMetaBlocks, (short) 0xffff);
        // Slot 0 is kept for the empty metablock 0, so after remapping a cell of 0 still means
        // empty and Map_RenderLayer skips it.
        uniqueMetaBlocks[0] = 0x0000;
        uniqueCount = 1;
        for (i = 0; i < NUM_LAYERS; i++)
        {
            short tempArray[] = layers[i];
            for (j = 0; j < layerSize[i]; j++)
            {
                // The raw 16-bit value is the key, flip bits included, so a metablock used both
                // plain and flipped takes two slots. Slot uniqueCount is read before the bound
                // check, so the array needs room past the last used slot.
                for (search = 0; uniqueMetaBlocks[search] != tempArray[j] && search < uniqueCount; search += 1)
                {
                }
                if (search == uniqueCount)
                {
                    uniqueMetaBlocks[uniqueCount] = tempArray[j];
                    uniqueCount += 1;
                }
            }
        }
        stage = wantedStage;
        area = wantedArea;
        // The first copies were only needed to collect slots; they are dropped before the block
        // images are built, and the layers are rebuilt from the second read.
        for (i = 0; i < NUM_LAYERS; i++)
        {
            layers[i] = null;
        }
        // Round up to whole rows of 8 slots for the block images: 13 slots become 16.
        int limit = ((uniqueCount + 7) / 8);
        limit *= 8;
        Map_BuildMetaBlocks(uniqueMetaBlocks, limit, stage, area);
        // Only this area's collision and layer bytes are read back, from the end of its header, so
        // the whole file buffer is not kept.
        tempData = new byte[datalength];
        str = safeStage + SRN_FILE_EXTENSION;
        theApp.fileLoad(str, tempData, false, datalength, datastart);
        // Build up the collision metablocks for layer 1
        hitMetaBlocks = new short[layerSize[1]];
        len = 0;
        // The metablocks are just 2 bytes per metablock
        for (i = 0; i < (layerSize[1] << 1); i += 2)
        {
            // Cells are big-endian, high byte first. These collision metablock numbers are not
            // remapped.
            hitMetaBlocks[i >> 1] = (short) ((tempData[len + i] & 0x0ff) << 8);
            hitMetaBlocks[i >> 1] += (short) (tempData[len + i + 1] & 0x0ff);
        }
        len += layerSize[1] * 2;
        // Copy in the new data for each of the layers
        for (i = 0; i < NUM_LAYERS; i++)
        {
            if (layerSize[i] != 0)
            {
                layers[i] = new short[layerSize[i]];
                Map_CopySRNData(i, tempData, len);
                len += layerSize[i] * 2;
            }
        }
        // Replace all the metablocks with the remapped metablocks so we can index them
        for (i = 0; i < NUM_LAYERS; i++)
        {
            short TempLayer[];
            TempLayer = layers[i];
            for (j = 0; j < layerSize[i]; j++)
            {
                int returnValue;
                short keyblock = (short) (TempLayer[j] & 0x0ffff);
                returnValue = 0;
                // Every cell value was added to uniqueMetaBlocks from the same bytes in the first
                // pass, so this search always finds it.
                while (uniqueMetaBlocks[returnValue] != keyblock)
                {
                    returnValue++;
                }
                // From here a cell holds an image slot: slot / 56 picks the sprite, and slot & 7
                // and (slot >> 3) % 7 its column and row.
                TempLayer[j] = (short) returnValue;
            }
        }
        // Load the collision map
        str = "hit_lib_v1.hit";
        int size1;
        size1 = theApp.fileLoad(str, null, true, 0, 0);
        hitArray = new byte[size1];
        theApp.fileLoad(str, hitArray, false, 0, 0);
        // The number of blocks across and down the screen, with spares for part blocks
        screenBlockWidth = theApp.divideWithRemainder(Renderer.V_W, blockWidth) + 2;
        screenBlockHeight = theApp.divideWithRemainder(Renderer.V_H, blockWidth) + 1;
        // Work out the virtual screen height and width
        virtualScreenBlockHeight = screenBlockHeight * blockWidth;
        virtualScreenBlockWidth = screenBlockWidth * blockWidth;
        gbaVirtualScreenSize = (BLOCKS_ACROSS_IMAGE * blockWidth);
        // Calculate what ground the player will stand on in the centre of the map
        Map_FloorInCentre = Map_GetFloor(layer1VirtualWidth >> 1, layer1VirtualHeight - blockWidth, 0);
        maxMapVirtualWidth = layerWidth[1] * blockWidth;
        maxMapVirtualHeight = layerHeight[1] * blockWidth;
        mapMaxX = maxMapVirtualWidth - Renderer.V_W - (blockWidth >> 1);
        bottomOfMap = layerHeight[1] * blockWidth;
        // Maps shorter than eight blocks cannot scroll vertically and are clamped to 0 below.
        mapMaxY = maxMapVirtualHeight - (BLOCKS_ACROSS_IMAGE * blockWidth);
        if (mapMaxY < 0)
        {
            mapMaxY = 0;
        }
        if (mapMaxX < 0)
        {
            mapMaxX = 0;
        }
        // Work out the minimum Y
        mapMinY = (layer0GBAHeight > 1) ? blockWidth : 0;
        // Force the map to be snapped into place and start at zero, zero
        mapX = 0;
        mapY = 0;
        mapTargetX = 0;
        mapTargetY = 0;
        // Record the scroll speeds for the layers
        layerScroll[0] = ROL_KIND_SPECIAL;
        layerScroll[1] = ROL_KIND_NORMAL;
        layerScroll[2] = ROL_KIND_NORMAL;
    }

    /**
     * An area header: stage, area, then width and height of each layer.
     */
    public static final int SRNM_STAGE = 0;
    public static final int SRNM_AREA = 1;
    public static final int SRNM_LAYER_X_WIDTH = 2;
    public static final int SRNM_LAYER_X_HEIGHT = 3;
    public static final int SRNM_LAYER_Y_WIDTH = 4;
    public static final int SRNM_LAYER_Y_HEIGHT = 5;
    public static final int SRNM_LAYER_Z_WIDTH = 6;
    public static final int SRNM_LAYER_Z_HEIGHT = 7;
    public static final int SRNM_HEADER_SIZE = 8;

    public boolean Map_OpenGame()
    {
        return true;
    }

    public void Map_drawCollisionBlock(int x, int y, int hittype)
    {
    }

    public boolean Map_Close()
    {
        return true;
    }

    public void Map_setMapCoords(int x, int y)
    {
        // Limit the scroll position so we don't travel outside the area.
        mapTargetX = theApp.limit(x, 0, mapMaxX);
        mapTargetY = theApp.limit(y, mapMinY, mapMaxY);
        // When snapping, jump straight to the target and clear the snap flag.
        if (mapSnap)
        {
            mapX = mapTargetX;
            mapY = mapTargetY;
            mapSnap = false;
        }
    }
    // How to scroll the map.
    public boolean mapSnap;

    /**
     * Rounds y down to its block row; x is not read. With blockWidth 100, y 250 gives 200.
     */
    public int Map_GetHeight(int x, int y)
    {
        int blockY = y / blockWidth;
        return blockY * blockWidth;
    }

    /**
     * Row-major cell index with both coordinates clamped, so any input gives 0..width*height-1
     * while both sizes are at least 1. Division truncates toward zero, so coordinates just below 0
     * also land in row or column 0.
     */
    public int Map_GetBlockIndex(int x, int y, int width, int height)
    {
        return theApp.limit(y / blockWidth, 0, height - 1) * width + theApp.limit(x / blockWidth, 0, width - 1);
    }

    /**
     * Returns the y of the char row just above the first colliding run at or below y, or
     * Integer.MAX_VALUE if nothing is found before the last row or the run reaches the top.
     * SCAN_TYPE 1 also counts COLLISION_DEMON chars; values other than 0 and 1 count them going
     * down but end the upward walk at once.
     */
    public int Map_GetFloor(int x, int y, int SCAN_TYPE)
    {
        // Snap y to a char boundary, scan down until a colliding char is found
        // and then back up to the top of it.
        // With SCAN_TYPE 0 chars flagged COLLISION_DEMON are ignored.
        int newY = y / charWidth;
        newY *= charWidth;
        boolean found = true;
        byte collisionType = 0;
        int i = newY;
        int limit = (layerHeight[1] * blockWidth) - charWidth;
        do
        {
            // Collision bytes are sign-extended, so every negative byte, -1 included, has the
            // COLLISION_DEMON bit set.
            if ((collisionType = Map_GetCollision(x, i)) != COLLISION_NONE &&
                    (SCAN_TYPE != 0 || ((collisionType & COLLISION_DEMON) == 0)))
            {
                found = true;
            }
            else
            {
                // Keep moving down
                collisionType = COLLISION_NONE;
                i += charWidth;
                found = false;
                if (i > limit)
                {
                    newY = Integer.MAX_VALUE;
                    return newY;
                }
            }
        }
        while (collisionType == COLLISION_NONE);
        if (found == true)
        {
            // Now move up until the collision ends
            do
            {
                if ((collisionType = Map_GetCollision(x, i)) != COLLISION_NONE &&
                        ((SCAN_TYPE == 1) ||
                        (SCAN_TYPE == 0 && ((collisionType & COLLISION_DEMON) == 0))))
                {
                    i -= charWidth;
                    if (i < 0)
                    {
                        newY = Integer.MAX_VALUE;
                        return newY;
                    }
                }
                else
                {
                    collisionType = COLLISION_NONE;
                    i += charWidth;
                }
            }
            while (collisionType != COLLISION_NONE);
        }
        collisionType = Map_GetCollision(x, i);
        // i is still a multiple of charWidth, since it starts snapped and moves in whole chars;
        // one char back is the row above the solid run.
        i /= charWidth;
        i--;
        newY = i * charWidth;
        return newY;
    }

    /**
     * Returns the smallest top edge among boxes that span playerX with playery not below their
     * bottom, or Integer.MAX_VALUE if none. Width 0 marks a free slot.
     */
    public int Map_GetBoxFloor(int playerX, int playery)
    {
        int i;
        int ground = Integer.MAX_VALUE;
        for (i = 0; i < COLLISION_BOX_ARRAY_SIZE; i += COLLISION_BOX_VAR_SIZE)
        {
            if (collisionBoxes[i + COLLISION_BOX_W] != 0)
            {
                int x1 = collisionBoxes[i + COLLISION_BOX_X];
                int x2 = x1 + collisionBoxes[i + COLLISION_BOX_W];
                int y1 = collisionBoxes[i + COLLISION_BOX_Y];
                int y2 = y1 + collisionBoxes[i + COLLISION_BOX_H];
                if (playerX >= x1 && playerX <= x2 && playery <= y2)
                {
                    if (ground > y1)
                    {
                        ground = y1;
                    }
                }
            }
        }
        return ground;
    }

    /**
     * Walks up a char at a time to the first solid char. Returns 0 when y is below the map,
     * -blockWidth when nothing solid lies above, the slope height for an angled char, otherwise y
     * snapped to its char row.
     */
    public int Map_GetCeiling(int x, int y)
    {
        byte collisionType;
        int minY = 0;
        if (y > maxMapVirtualHeight)
        {
            return minY;
        }
        while ((Map_GetCollision(x, y) & COLLISION_SOLID) == 0)
        {
            y -= charWidth;
            if (y < 0)
            {
                return -blockWidth;
            }
        }
        // If we are in a slope then return the slope height instead!
        if (((collisionType = Map_GetCollision(x, y)) & COLLISION_ANGLE) != 0)
        {
            return Map_GetSlopeHeight(x, y, collisionType);
        }
        y /= charWidth;
        y *= charWidth;
        return y;
    }

    // Remove the graphics blocks and free up the memory
    public void Map_UnloadArea()
    {
        for (int i = 0; i < MAX_BLOCK_SPRITES; i++)
        {
            renderer.RFM_IUnload(blockSprites[i]);
        }
        // Zero handles let Map_BuildMetaBlocks skip unloading them again.
        theApp.zeroIntArray(blockSprites);
        layers = null;
        hitArray = null;
        hitMetaBlocks = null;
    }

    public int Map_GetSlopeHeight(int x, int y, byte collisionType)
    {
        int newY;
        int widthcollision;
        int xpos;
        y /= charWidth;
        y *= charWidth;
        // Bits 4 and 5 give the surface in quarter chars: with charWidth 400 and a value of 2 the
        // result is y + 200 - 400 = y - 200.
        if ((collisionType & COLLISION_DEMON) != 0)
        {
            widthcollision = (collisionType & 0x30) >> 4;
            newY = y + ((widthcollision * charWidth) >> 2) - charWidth;
        }
        else
        {
            // The surface rises one unit per unit of x: one char above y at the char's left edge,
            // almost at y near its right edge; COLLISION_ANGLETYPE runs it the other way.
            newY = y;
            x %= charWidth;
            xpos = x;
            // Is the slope mirrored?
            if ((collisionType & COLLISION_ANGLETYPE) != 0)
            {
                xpos = charWidth - xpos;
            }
            newY += xpos - charWidth;
        }
        return newY;
    }

    /**
     * Returns the collision byte of the char under (x, y). Each collision metablock owns 16 bytes
     * of hitArray, a 4x4 grid stored row by row: metablock 3, row 2, column 1 reads byte 48 + 8 +
     * 1 = 57. -1 means outside layer 1.
     */
    public byte Map_GetCollision(int x, int y)
    {
        short metaBlock;
        // Now work out the correct block and the offset into it
        int blockToFind = Map_GetBlockIndex(x, y, layerWidth[1], layerHeight[1]);
        // Outside the map
        if (blockToFind < 0 || blockToFind >= layerWidth[1] * layerHeight[1])
        {
            return -1;
        }
        metaBlock = hitMetaBlocks[blockToFind];
        int column = ((x % blockWidth) / (blockWidth >> 2));
        // Keeps the char column in 0..3 when blockWidth is not a multiple of 4.
        column &= 0x03;
        int row = ((y % blockWidth) / (blockWidth >> 2));
        row &= 0x03;
        int collision = (metaBlock << 4) + ((row << 2) + column);
        return hitArray[collision];
    }

    public void Map_Update()
    {
        mapX = theApp.moveTowards(mapTargetX, mapX, MAP_SMOOTH);
        mapY = theApp.moveTowards(mapTargetY, mapY, MAP_SMOOTH);
        // Clamping after the step keeps the view inside the limits even when they changed after
        // the target was set.
        mapX = theApp.limit(mapX, 0, mapMaxX);
        mapY = theApp.limit(mapY, mapMinY, mapMaxY);
    }

    public void Map_GetNextAreaAndExit(int exitAt)
    {
        // This function is used from within CheckExit() below to work out were
        // the exit goes too.
        byte[] tempStageExits = stage_exits[gamecontrol.stageNumber];
        // Bytes past the last full 6-byte record are ignored.
        int linkDataSize = tempStageExits.length / 6;
        int nextArea;
        int minDistance = 100000;
        int distance;
        int nearestExitOfSameType = -1;
        int exitLink = 0;
        int numberOnScreen;
        int screenX, screenY;
        int checkX, checkY;
        int offsetX, offsetY;
        // First find the nearest exit of the correct type
        for (int i = 0; i < linkDataSize; ++i)
        {
            if (tempStageExits[i * 6 + 0] == gamecontrol.areaNumber &&
                    tempStageExits[i * 6 + 1] == exitAt)
            {
                checkX = tempStageExits[i * 6 + 2];
                checkY = tempStageExits[i * 6 + 3];
                screenX = renderer.convertCoordToBuild(ai.playerMapX);
                screenY = renderer.convertCoordToBuild(ai.playerMapY);
                // Dividing build coordinates by the metablock width in pixels gives the cell to
                // compare with the exit's x and y.
                screenX /= PIXELS_ACROSS_METABLOCK;
                screenY /= PIXELS_ACROSS_METABLOCK;
                screenX -= checkX;
                screenY -= checkY;
                // Squared distance in cells; exits at 100000 or more are never chosen.
                distance = screenX * screenX + screenY * screenY;
                if (distance < minDistance)
                {
                    minDistance = distance;
                    nearestExitOfSameType = i;
                    exitLink = tempStageExits[nearestExitOfSameType * 6 + 5];
                }
            }
        }
        // With no matching exit the area does not change; only playerOutOfMap is counted.
        if (nearestExitOfSameType == -1)
        {
            ai.playerOutOfMap++;
            return;
        }
        // Now find the linked exit in the area that this exit leads to
        nextArea = tempStageExits[nearestExitOfSameType * 6 + 4];
        offsetX = -1;
        offsetY = -1;
        numberOnScreen = 0;
        // The link number counts records of the target area in table order, whatever their
        // direction: link 1 is its second record.
        for (int i = 0; i < linkDataSize; ++i)
        {
            if (nextArea == tempStageExits[i * 6 + 0])
            {
                if (numberOnScreen == exitLink)
                {
                    offsetX = tempStageExits[i * 6 + 2];
                    offsetY = tempStageExits[i * 6 + 3];
                    break;
                }
                ++numberOnScreen;
            }
        }
        // Move to the linked area
        gamecontrol.forceNewStage = gamecontrol.stageNumber;
        gamecontrol.forceNewArea = tempStageExits[nearestExitOfSameType * 6 + 4];
        // Work out the player start position
        offsetY++;
        screenX = offsetX * PIXELS_ACROSS_METABLOCK;
        screenY = offsetY * PIXELS_ACROSS_METABLOCK;
        screenX = renderer.convertXToVirtual(screenX);
        screenY = renderer.convertYToVirtual(screenY);
        // The edge crossed; Map_SetPlayerCentreExit stores -1 instead.
        gamecontrol.levelDirection = exitAt;
        gamecontrol.newLevelPlayerScreenX = screenX;
        gamecontrol.newLevelPlayerScreenY = screenY;
    }

    public void Map_CheckCentreExits()
    {
        // This function will store if the player can exit up or down from where they stand
        byte tempStageExits[] = stage_exits[gamecontrol.stageNumber];
        int linkDataSize = (tempStageExits.length / 6);
        int distance;
        int i;
        int screenX;
        int screenY;
        ai.playerCanExitUp = false;
        ai.playerCanExitDown = false;
        for (i = 0; i < linkDataSize; ++i)
        {
            // Is this an up or down exit (4 or 5) in the player's area?
            if (gamecontrol.areaNumber == tempStageExits[i * 6 + 0] &&
                    tempStageExits[i * 6 + 1] >= 4)
            {
                // Get the exit location
                screenX = renderer.convertCoordToBuild(ai.playerMapX);
                screenY = renderer.convertCoordToBuild(ai.playerMapY);
                screenX /= PIXELS_ACROSS_METABLOCK;
                screenY /= PIXELS_ACROSS_METABLOCK;
                screenY -= 1;
                screenX -= tempStageExits[i * 6 + 2];
                screenY -= tempStageExits[i * 6 + 3];
                distance = screenX * screenX + screenY * screenY;
                // Under 4 accepts the exit's cell and its eight neighbours: (1, 1) gives 2, (2, 0)
                // gives 4.
                if (distance < 4)
                {
                    if (tempStageExits[i * 6 + 1] == 4)
                    {
                        ai.playerCanExitUp = true;
                    }
                    if (tempStageExits[i * 6 + 1] == 5)
                    {
                        ai.playerCanExitDown = true;
                    }
                }
            }
        }
    }

    public void Map_SetPlayerCentreExit()
    {
        // This function sets the destination of the player based on where the
        // exit is on the playfield.
        byte tempStageExits[] = stage_exits[gamecontrol.stageNumber];
        int linkDataSize = (tempStageExits.length / 6);
        int distance;
        int i;
        int nextArea = 0;
        int exitLink = 0;
        int screenX, screenY;
        // First find the exit that we collided with.
        for (i = 0; i < linkDataSize; ++i)
        {
            if (gamecontrol.areaNumber == tempStageExits[i * 6 + 0] &&
                    tempStageExits[i * 6 + 1] >= 4)
            {
                // Get the exit location
                screenX = renderer.convertCoordToBuild(ai.playerMapX);
                screenY = renderer.convertCoordToBuild(ai.playerMapY);
                screenX /= PIXELS_ACROSS_METABLOCK;
                screenY /= PIXELS_ACROSS_METABLOCK;
                screenY -= 1;
                screenX -= tempStageExits[i * 6 + 2];
                screenY -= tempStageExits[i * 6 + 3];
                distance = screenX * screenX + screenY * screenY;
                // Without a break the last exit in range wins. If none is, nextArea and exitLink
                // stay 0 and the player goes to the first record of area 0.
                if (distance < 4)
                {
                    nextArea = tempStageExits[i * 6 + 4];
                    exitLink = tempStageExits[i * 6 + 5];
                }
            }
        }
        // Now find the linked exit in the area that this exit leads to
        int offsetX = -1, offsetY = -1;
        int numberFound = 0;
        for (i = 0; i < linkDataSize; ++i)
        {
            if (nextArea == tempStageExits[i * 6 + 0])
            {
                if (numberFound == exitLink)
                {
                    offsetX = tempStageExits[i * 6 + 2];
                    offsetY = tempStageExits[i * 6 + 3];
                    break;
                }
                ++numberFound;
            }
        }
        // Record the stage and area number
        gamecontrol.forceNewArea = (byte) nextArea;
        gamecontrol.forceNewStage = gamecontrol.stageNumber;
        // Work out the player start position
        offsetY++;
        screenX = offsetX * PIXELS_ACROSS_METABLOCK;
        screenY = offsetY * PIXELS_ACROSS_METABLOCK;
        screenX = renderer.convertXToVirtual(screenX);
        screenY = renderer.convertYToVirtual(screenY);
        gamecontrol.levelDirection = -1;
        gamecontrol.newLevelPlayerScreenX = screenX;
        gamecontrol.newLevelPlayerScreenY = screenY;
    }

    public boolean Map_CheckExit()
    {
        // Have we walked off the edge of the map?
        int playerX = ai.playerMapX;
        int playerY = ai.playerMapY;
        // Right and bottom trip 1200 units before the centre of the last cell, left and top at the
        // centre of the first; only the first edge matched, in the order right, left, top, bottom,
        // is used.
        int mapRight = (layerWidth[1] - 1) * blockWidth + ((blockWidth >> 1) - 1200);
        int mapBottom = (layerHeight[1] - 1) * blockWidth + ((blockWidth >> 1) - 1200);
        int mapLeft = blockWidth / 2;
        int mapTop = blockWidth / 2;
        // Check for exits
        if (playerX >= mapRight)
        {
            Map_GetNextAreaAndExit(EXIT_AT_RIGHT);
            return true;
        }
        if (playerX <= mapLeft)
        {
            Map_GetNextAreaAndExit(EXIT_AT_LEFT);
            return true;
        }
        if (playerY <= mapTop)
        {
            Map_GetNextAreaAndExit(EXIT_AT_TOP);
            return true;
        }
        if (playerY >= mapBottom)
        {
            Map_GetNextAreaAndExit(EXIT_AT_BOTTOM);
            return true;
        }
        // On stage 1 the centre exits only open once the key is collected
        if (gamecontrol.GameControl_IsEventCompleted(GameControl.EVENT_COLLECT_KEY) ||
                gamecontrol.stageNumber != 1)
        {
            Map_CheckCentreExits();
        }
        return false;
    }

    /**
     * Appends metaBlock unless it is among the first count entries and returns the new count;
     * slot count is read before the bound check, so it must exist.
     */
    public int Map_AddMetablock(short[] metaBlocks, short metaBlock, int count)
    {
        int j;
        for (j = 0; metaBlocks[j] != metaBlock && j < count; j += 1)
        {
        }
        if (j == count)
        {
            metaBlocks[j] = metaBlock;
            count += 1;
        }
        return count;
    }

    /**
     * The value must be present; nothing bounds the search.
     */
    public short Map_FindMetablock(short[] metaBlocks, short metaBlock)
    {
        short j;
        for (j = 0; metaBlocks[j] != metaBlock; j += 1)
        {
        }
        return j;
    }

    /**
     * Draws each slot's metablock into one byte-per-pixel bitmap and loads it as sprites of 56
     * metablocks. imageNumberOfMetaBlocks must be a multiple of 8 with that many entries in
     * metaBlocks.
     */
    public void Map_BuildMetaBlocks(short[] metaBlocks, int imageNumberOfMetaBlocks, int stage, int area)
    {
        int i;
        int j;
        String str;
        byte metablocks[];
        byte chars[];
        byte palette[];
        int paletteCount = 0;
        str = "" + (stage / 10) + (stage % 10);
        // Load the character graphics
        str += "_6x6.csr";
        int size = theApp.fileLoad(str, null, true, 0, 0);
        chars = new byte[size];
        theApp.fileLoad(str, chars, false, 0, 0);
        // Load the metablock definitions
        str = "" + (stage / 10) + (stage % 10);
        str += "_b3.mod";
        size = theApp.fileLoad(str, null, true, 0, 0);
        metablocks = new byte[size];
        theApp.fileLoad(str, metablocks, false, 0, 0);
        // Create the bitmap for blending metablocks into
        int isize = (imageNumberOfMetaBlocks * METABLOCK_PIXEL_SIZE);
        byte[] bgs = new byte[isize];
        // Draw each metablock into the image bitmap
        for (i = 0; i < imageNumberOfMetaBlocks; i++)
        {
            if (metaBlocks[i] != -1)
            {
                Map_DrawMetablock(
                        metablocks,
                        (metaBlocks[i] & 0x3fff),
                        chars,
                        bgs,
                        i,
                        (metaBlocks[i] & 0xc000));
            }
        }
        // Load in the palette
        palette = new byte[768];
        str = "pal_lib_v1.col";
        int tsize = theApp.fileLoad(str, null, true, 0, 0);
        byte[] tempfile = new byte[tsize];
        theApp.fileLoad(str, tempfile, false, 0, 0);
        int len = 0;
        // The file starts with a 2-byte big-endian offset to the palette entries, each 32 bytes
        // (16 colours of 2 bytes).
        int palettesPerMap = (tempfile[len + PALETTE_DATA_OFFSET] & 0xff);
        palettesPerMap = palettesPerMap << 8;
        palettesPerMap += (tempfile[len + PALETTE_DATA_OFFSET + 1] & 0xff);
        len += PALETTE_HEADER_SIZE;
        // The stage is matched against a 4-bit field, so 16 is looked up as 0.
        if (stage == 16)
        {
            stage = 0;
        }
        // Each list is a byte matched against area, a byte with the stage in its low 4 bits and
        // the list length in its high 4 bits, then that many palette numbers; adding the last
        // length skips them. The list must exist, as the loop has no other way out.
        int ofssize = 0;
        int listArea;
        int listStage;
        // Find the palette list for this area
        while (true)
        {
            len += ofssize;
            listArea = tempfile[len++] & 0x0ff;
            listStage = tempfile[len] & 0x00f;
            ofssize = (tempfile[len++] >> 4) & 0x00f;
            if (listArea == area && listStage == stage)
            {
                break;
            }
        }
        for (i = 0; i < ofssize; i++)
        {
            // Read the palette data
            int palNumber = tempfile[len++] & 0x0ff;
            // Slot i covers colours i*16 to i*16+15, matching the offset Map_DrawChar adds; 0xff
            // leaves its 16 colours at zero but keeps later slots in place.
            if (palNumber != 0x0ff)
            {
                int thisPalette = palNumber << 5;
                thisPalette += palettesPerMap;
                for (j = 0; j < 16; j++)
                {
                    int val1 = (tempfile[thisPalette++] & 0x0ff);
                    val1 = val1 << 8;
                    val1 += (tempfile[thisPalette++] & 0x0ff);
                    // 15-bit colour, red in bits 0-4, green 5-9, blue 10-14, widened with the low
                    // 3 bits clear: 0x7FFF gives 248, 248, 248 and 0x001F gives 248, 0, 0.
                    palette[paletteCount++] = (byte) ((val1 << 3) & 0x0F8);
                    palette[paletteCount++] = (byte) ((val1 >> 2) & 0x0F8);
                    palette[paletteCount++] = (byte) ((val1 >> 7) & 0x0F8);
                }
            }
            else
            {
                paletteCount += 16 * 3;
            }
        }
        // Stage 1 area 5 uses a different colour 158
        if (stage == 1 && area == 5)
        {
            palette[158 * 3 + 0] = 40;
            palette[158 * 3 + 1] = 40;
            palette[158 * 3 + 2] = 40;
        }
        j = 0;
        // Sprite j starts j * 192 * 168 bytes into bgs and any old handle is unloaded first. The
        // last sprite is only as tall as its rows: 16 remaining slots give 2 rows, 48 pixels.
        while (imageNumberOfMetaBlocks > 0)
        {
            if (blockSprites[j] != 0)
            {
                renderer.RFM_IUnload(blockSprites[j]);
            }
            int blockHeight;
            if (imageNumberOfMetaBlocks < METABLOCKS_PER_SCREEN)
            {
                // Only as many rows as the remaining metablocks need
                blockHeight = imageNumberOfMetaBlocks / BLOCKS_ACROSS_IMAGE;
                blockHeight *= PIXELS_ACROSS_METABLOCK;
            }
            else
            {
                blockHeight = PIXELS_DOWN_METABLOCK_IMAGE;
            }
            blockSprites[j] = renderer.RFM_ILoadRAW(
                    PIXELS_ACROSS_METABLOCK_IMAGE,
                    blockHeight,
                    256,
                    bgs,
                    palette,
                    255,
                    j * PIXELS_ACROSS_METABLOCK_IMAGE * PIXELS_DOWN_METABLOCK_IMAGE, 0);
            imageNumberOfMetaBlocks -= METABLOCKS_PER_SCREEN;
            j += 1;
        }
    }

    /**
     * Writes one 6x6 char into the 192-pixel-wide bitmap. Chars are 4 bits per pixel, 18 bytes
     * each, high nibble first. charPosition is the char's position 0..15, 4 per row; paletteSlot
     * is added times 16 so slots 0..15 reach indices 0..255.
     */
    public void Map_DrawChar(byte[] charData, int charToDraw, byte[] bitmap,
            int metaBlockOffset, int charPosition, int paletteSlot, int tilesToChars)
    {
        int j;
        int k;
        int offset = charToDraw * (PIXELS_ACROSS_CHAR * PIXELS_ACROSS_CHAR / 2);
        int currentcolumn;
        int finalcolumn;
        int colourOffset = paletteSlot << 4;
        int linewidth = metaBlockOffset + (charPosition % CHARS_ACROSS_METABLOCK) * (PIXELS_ACROSS_CHAR);
        charPosition /= CHARS_ACROSS_METABLOCK;
        charPosition *= (PIXELS_ACROSS_CHAR);
        // Position 6 is column 2, row 1, so the char starts at metaBlockOffset + 12 + 6 * 192.
        int startofline = linewidth + (charPosition * PIXELS_ACROSS_METABLOCK_IMAGE);
        int nextline;
        int currentLine = startofline;
        if ((tilesToChars & FLIP_V) != 0)
        {
            // Draw from the bottom line upwards
            nextline = -PIXELS_ACROSS_METABLOCK_IMAGE;
            currentLine += (PIXELS_ACROSS_CHAR - 1) * PIXELS_ACROSS_METABLOCK_IMAGE;
        }
        else
        {
            nextline = PIXELS_ACROSS_METABLOCK_IMAGE;
        }
        currentcolumn = 0;
        finalcolumn = PIXELS_ACROSS_CHAR;
        if ((tilesToChars & FLIP_H) != 0)
        {
            for (j = 0; j < PIXELS_ACROSS_CHAR; j++)
            {
                // Each byte holds two pixels, written from the right
                k = charData[offset++];
                bitmap[currentLine + (finalcolumn - 1)] = (byte) ((((k >> 4) & 0x00f) + colourOffset) & 0x0ff);
                bitmap[currentLine + (finalcolumn - 2)] = (byte) (((k & 0x00f) + colourOffset) & 0x0ff);
                k = charData[offset++];
                bitmap[currentLine + (finalcolumn - 3)] = (byte) ((((k >> 4) & 0x00f) + colourOffset) & 0x0ff);
                bitmap[currentLine + (finalcolumn - 4)] = (byte) (((k & 0x00f) + colourOffset) & 0x0ff);
                k = charData[offset++];
                bitmap[currentLine + (finalcolumn - 5)] = (byte) ((((k >> 4) & 0x00f) + colourOffset) & 0x0ff);
                bitmap[currentLine + (finalcolumn - 6)] = (byte) (((k & 0x00f) + colourOffset) & 0x0ff);
                currentLine += nextline;
            }
        }
        else
        {
            for (j = 0; j < PIXELS_ACROSS_CHAR; j++)
            {
                k = charData[offset++];
                bitmap[currentLine + (currentcolumn + 0)] = (byte) ((((k >> 4) & 0x00f) + colourOffset) & 0x0ff);
                bitmap[currentLine + (currentcolumn + 1)] = (byte) (((k & 0x00f) + colourOffset) & 0x0ff);
                k = charData[offset++];
                bitmap[currentLine + (currentcolumn + 2)] = (byte) ((((k >> 4) & 0x00f) + colourOffset) & 0x0ff);
                bitmap[currentLine + (currentcolumn + 3)] = (byte) (((k & 0x00f) + colourOffset) & 0x0ff);
                k = charData[offset++];
                bitmap[currentLine + (currentcolumn + 4)] = (byte) ((((k >> 4) & 0x00f) + colourOffset) & 0x0ff);
                bitmap[currentLine + (currentcolumn + 5)] = (byte) (((k & 0x00f) + colourOffset) & 0x0ff);
                currentLine += nextline;
            }
        }

    }

    /**
     * Slot 61 is in sprite 1, column 5, row 7 % 7 = 0, the same place as slot 5 in sprite 0.
     */
    public void Map_drawBlock(int screenX, int screenY, int blockIndex, int collisionType)
    {
        // Find the block within its sprite image
        int blockx = blockIndex & BLOCKS_ACROSS_IMAGE_MASK;
        int blocky = (blockIndex >> BLOCKS_ACROSS_IMAGE_SHIFT) % BLOCKS_DOWN_IMAGE;
        renderer.Renderer_DrawClippedIndexedBmp(
                blockSprites[blockIndex / METABLOCKS_PER_SCREEN],
                screenX,
                screenY,
                PIXELS_ACROSS_METABLOCK,
                PIXELS_ACROSS_METABLOCK,
                blockx * PIXELS_ACROSS_METABLOCK,
                blocky * PIXELS_ACROSS_METABLOCK,
                false);
    }

    public boolean Map_IsLevelSave(int whichStage)
    {
        return false;
    }

    /**
     * tilesToChar carries the flip bits in bits 14-15: 0x4000 flips vertically, 0x8000
     * horizontally. Metablock 0 leaves its slot at index 0.
     */
    public void Map_DrawMetablock(byte[] metaData, int metablock, byte[] charData, byte[] bitmap, int metaBlockOffset, int tilesToChar)
    {
        int offset, i, j, k, l;
        int temp;
        int flip;
        int charFlip;
        int currentcolumn;
        int colorOffset;
        int finalcolumn;
        if (metablock == 0)
        {
            // Empty metablock
            return;
        }
        // Determine whether we should flip the tiles.
        temp = tilesToChar >> METABLOCK_FLIP_SHIFT;
        flip = temp & 0x03;
        if ((flip & FLIP_H) != 0)
        {
            // Go backwards
            k = -1;
            currentcolumn = 3;
        }
        else
        {
            k = 1;
            currentcolumn = 0;
        }
        l = CHARS_ACROSS_METABLOCK;
        // A vertical flip walks the rows from the bottom one (positions 12..15) upwards.
        if ((flip & FLIP_V) != 0)
        {
            currentcolumn += (CHARS_ACROSS_METABLOCK * CHARS_ACROSS_METABLOCK) - CHARS_ACROSS_METABLOCK;
            l = -CHARS_ACROSS_METABLOCK;
        }
        // Slot 9 is column 1, row 1: 24 + 24 * 192 = 4632. Slot 56 lands at 192 * 168, the start
        // of the second sprite.
        metaBlockOffset = ((metaBlockOffset & BLOCKS_ACROSS_IMAGE_MASK) * PIXELS_ACROSS_METABLOCK) +
                ((metaBlockOffset >> BLOCKS_ACROSS_IMAGE_SHIFT) * PIXELS_ACROSS_METABLOCK * PIXELS_ACROSS_METABLOCK_IMAGE);
        // Definitions follow a 4-byte header, 48 bytes each: 16 chars of 3 bytes.
        offset = 4 + ((metablock) * (CHARS_ACROSS_METABLOCK * CHARS_ACROSS_METABLOCK * 3));
        for (i = 0; i < CHARS_ACROSS_METABLOCK; i++)
        {
            finalcolumn = currentcolumn;
            for (j = 0; j < CHARS_ACROSS_METABLOCK; j++)
            {
                // The top bits are the character flip, xored with the metablock flip
                temp = metaData[offset] >> 4;
                // XOR, so a flipped metablock also mirrors each char, and a char already flipped
                // the same way comes out plain.
                charFlip = temp ^ flip;
                // The bottom four bits are the colour offset
                colorOffset = (metaData[offset++] & 0x00f);
                // Now get the char index - the upper byte first.
                temp = metaData[offset++] & 0x0ff;
                temp = temp << 8;
                temp += (metaData[offset++] & 0x0ff);
                // Draw this character
                Map_DrawChar(
                        charData,
                        temp,
                        bitmap,
                        metaBlockOffset,
                        finalcolumn,
                        colorOffset,
                        charFlip);
                finalcolumn += k;
            }
            currentcolumn += l;
        }
    }

    public void Map_RenderLayer(int layer)
    {
        int x, y;
        // Draw the layer w/ the correct parallax effect on it
        short layerptr[] = layers[layer];
        int lw = layerWidth[layer];
        int lh = layerHeight[layer];
        int scroll = layerScroll[layer];
        int readIndex;
        int mapX = this.mapX;
        int mapY = this.mapY;
        int layerSize = this.layerSize[layer];
        // Store the index into the layer we are working with
        int startIndex;
        int blockBottom = layerBlockBottom[layer];
        int blockRight = layerBlockRight[layer];
        if (layerSize != 0)
        {
            switch (scroll)
            {
                case ROL_KIND_NOP:
                {
                    break;
                }
                case ROL_KIND_HALF_LR:
                {
                    mapX >>= 1;
                    break;
                }
                case ROL_KIND_OPTION_LR:
                {
                    // Needs layerBlockRight[0], and below layerBlockBottom[0], to be nonzero.
                    mapX *= blockRight;
                    mapX /= layerBlockRight[0];
                    break;
                }
                case ROL_KIND_OPTION_UD:
                {
                    mapY *= blockBottom;
                    mapY /= layerBlockBottom[0];
                    break;
                }
                case ROL_KIND_OPTION_LRUD:
                {
                    mapX *= blockRight;
                    mapX /= layerBlockRight[0];
                    mapY *= blockBottom;
                    mapY /= layerBlockBottom[0];
                    break;
                }
                case ROL_KIND_SPECIAL:
                case ROL_KIND_ICICLE:
                {
                    // Scale the scroll by the layer size relative to the level size
                    int virtualMapWidth = (layerWidth[layer] * blockWidth);
                    virtualMapWidth -= Renderer.V_W;
                    // Shifting both widths by 8 keeps their ratio but keeps mapX * virtualMapWidth
                    // 256 times smaller.
                    virtualMapWidth = virtualMapWidth >> 8;
                    int virtualLevelWidth = (maxMapVirtualWidth - Renderer.V_W);
                    virtualLevelWidth = virtualLevelWidth >> 8;
                    if (virtualLevelWidth > 0)
                    {
                        mapX *= virtualMapWidth;
                        mapX /= virtualLevelWidth;
                    }
                    int virtualMapHeight = (layerHeight[layer] * blockWidth);
                    virtualMapHeight -= Renderer.V_H;
                    virtualMapHeight = virtualMapHeight >> 8;
                    int virtualLevelHeight = (maxMapVirtualHeight - Renderer.V_H);
                    virtualLevelHeight = virtualLevelHeight >> 8;
                    if (virtualLevelHeight > 0)
                    {
                        mapY *= virtualMapHeight;
                        mapY /= virtualLevelHeight;
                    }
                    break;
                }
            }
            if ((readIndex = Map_GetBlockIndex(mapX, mapY, lw, lh)) > layerSize)
            {
                return;
            }
            // Get the offset to the screen
            int offX = (mapX % blockWidth);
            int offY = (mapY % blockWidth);
            offX = -offX;
            offY = -offY;
            // Convert the offsets to build and draw the rows and columns in to
            // the screen!
            int convertX = renderer.convertXToBuild(offX);
            int convertY = (renderer.convertYToBuild(offY));
            int virtualX = convertX;
            for (y = 0; y < screenBlockHeight; y++)
            {
                int tempvirtualx = virtualX;
                // Only draw one screen for the sub layers
                if (layer != 1 && y > layerHeight[1] - 2)
                {
                    return;
                }
                if (readIndex < 0)
                {
                    readIndex = 0;
                }
                // Draw a single row across the screen
                startIndex = readIndex;
                for (x = 0; x < screenBlockWidth; x++)
                {
                    // That's it if we reach the end of the layer.
                    if (startIndex >= layerSize)
                    {
                        return;
                    }
                    // Grab the blockID and draw it on the screen
                    short block = layerptr[startIndex++];
                    // Only draw this block if it isn't a transparent block.
                    if (block != 0x0000)
                    {
                        Map_drawBlock(
                                virtualX,
                                convertY,
                                block,
                                0);
                    }
                    virtualX += PIXELS_ACROSS_METABLOCK;
                }
                virtualX = tempvirtualx;
                convertY += PIXELS_ACROSS_METABLOCK;
                readIndex += lw;
            }
        }
    }

    /**
     * Fills the first free slot of five; with all in use the box is dropped, and a box of width 0
     * leaves the slot free.
     */
    public void Map_AddCollisionBox(int boxX, int boxY, int boxW, int boxH)
    {
        int i;
        for (i = 0; i < COLLISION_BOX_ARRAY_SIZE; i += COLLISION_BOX_VAR_SIZE)
        {
            // Find a box with a 0 w
            if (collisionBoxes[i + COLLISION_BOX_W] == 0)
            {
                collisionBoxes[i + COLLISION_BOX_X] = boxX;
                collisionBoxes[i + COLLISION_BOX_Y] = boxY;
                collisionBoxes[i + COLLISION_BOX_W] = boxW;
                collisionBoxes[i + COLLISION_BOX_H] = boxH;
                return;
            }
        }
    }

    public void Map_ClearCollisionBoxes()
    {
        // Clear out any collision boxes that have been added beforehand
        for (int i = COLLISION_BOX_W; i < COLLISION_BOX_ARRAY_SIZE; i += COLLISION_BOX_VAR_SIZE)
        {
            // A zero width alone marks the slot free.
            collisionBoxes[i] = 0;
        }
    }

    public int Map_FindAreaInOriginalMap(int whichStage, int whichArea)
    {
        return 0;
    }

    /**
     * True if the point lies inside any box, edges included.
     */
    public boolean Map_ScanBoxes(int playerWorldX, int playerWorldY)
    {
        int checkX;
        int checkY;
        int i;
        for (i = 0; i < COLLISION_BOX_ARRAY_SIZE; i += COLLISION_BOX_VAR_SIZE)
        {
            if (collisionBoxes[i + COLLISION_BOX_W] != 0)
            {
                checkX = collisionBoxes[i + COLLISION_BOX_X];
                checkX += collisionBoxes[i + COLLISION_BOX_W];
                checkY = collisionBoxes[i + COLLISION_BOX_Y];
                checkY += collisionBoxes[i + COLLISION_BOX_H];
                if (playerWorldX >= collisionBoxes[i + COLLISION_BOX_X] &&
                        playerWorldX <= checkX &&
                        playerWorldY <= checkY && playerWorldY >= collisionBoxes[i + COLLISION_BOX_Y])
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies big-endian 16-bit cells row by row; layers[layer] must hold layerSize cells. Returns
     * the furthest non-empty column and row, less 5 and clamped, as (x << 16) + y: cell (30, 12)
     * gives (25 << 16) + 7.
     */
    public int Map_CopySRNData(int layer, byte[] sourceData, int currentlocation)
    {
        short layerptr[] = layers[layer];
        int lw = layerWidth[layer];
        int lh = layerHeight[layer];
        int i;
        int marginX = 0;
        int marginY = 0;
        int x, y;
        short tileID;
        i = 0;
        for (y = 0; y < lh; y++)
        {
            for (x = 0; x < lw; x++)
            {
                tileID = (short) (((sourceData[currentlocation + (i << 1) + 0] & 0x0ff) << 8));
                tileID += (short) (sourceData[currentlocation + (i << 1) + 1] & 0x0ff);
                layerptr[i] = tileID;
                // Track the furthest non-empty tile
                if (tileID != 0)
                {
                    if (x > marginX)
                    {
                        marginX = x;
                    }
                    if (y > marginY)
                    {
                        marginY = y;
                    }
                }
                i++;
            }
        }
        // Take off a margin of 5 tiles
        marginX -= 5;
        marginX = theApp.limit(marginX, 0, lw);
        marginY -= 5;
        marginY = theApp.limit(marginY, 0, lh);
        return (marginX << 16) + marginY;
    }
}
