import com.dalderel.j2j.Core;
import com.dalderel.j2j.javax.microedition.lcdui.Font;
import com.dalderel.j2j.javax.microedition.lcdui.Graphics;
import com.dalderel.j2j.javax.microedition.lcdui.game.GameCanvas;

import javax.microedition.lcdui.Image;

public final class Renderer extends GameCanvas   {
	
	public static final int MEDIUM_FONT = 0;
	public static final int SMALL_FONT = 1;
	public static final int NUM_FONTS = 2;
	
	// Indices into the colour table
	public static final int WHITE = 0;
	public static final int RED = 1;
	public static final int BLUE = 2;
	public static final int GREEN = 3;
	public static final int GRAY = 4;
	public static final int BROWN = 5;
	public static final int YELLOW = 6;
	public static final int BLACK = 7;
		
	public static final int NUM_COLOURS = 8;
	/**
	 * Entries follow the index constants above, and NUM_COLOURS must match the table's length.
	 */
	public static final int[] colorTable = { 0xFFFFFF, 0xFF0000, 0x0000FF, 0x00FF00, 0x7F7F7F, 0x9F9F00, 0xFFFF00, 0x000000 };								




	// Interface to get hold of the MIDlet
	public CompassMIDlet theApp;
	public GameClass game;

	// Graphics object for rendering.
	public Graphics gameCanvasGraphics;
	
	public Font[] fonts = new Font[NUM_FONTS];
	public int bgColor = 0;
	
	// Loaded sprite
	public Image loadedSprite;
	private final static int MAX_STRING_COUNT = 20;
	public String[] outputStrings = new String[MAX_STRING_COUNT];
	
	public Image pImage;
	
	
	// Defs for coordinates.
	public static final int B_W = 176;		// Width of build-time screen
	public static final int B_H = 208;		// Height of build-time screen

	public static final int V_W = 65536;	// Width of virtual screen
	public static final int V_SHIFT = 16; 	// 16-bit shift
	public static final int V_H = 77451;	// Height of virtual screen

	public static final int BORDER = 4;
	/**
	 * Evaluates to 1489. virtualPixelWidth is 372, truncated.
	 */
	public static final int virtualBorder = (BORDER)*V_W/B_W; // back to virtual border.
	public static final int virtualPixelWidth = (V_W/B_W);
	
	public static final int virtualScreenWidth = V_W;
	public static final int virtualScreenHeight = V_H;
	
	public int physicalScreenWidth;
    
    public static final int RTA_X = 0x0;
    public static final int RTA_XC = 0x1;
    public static final int RTA_XR = 0x2;

    public static final int RTA_Y = 0x0;
    public static final int RTA_YC = 0x4;
    public static final int RTA_YB = 0x8;
    public static final int RTA_YSB = 0x10;
    
    
    // Maximum number of sprites that can be loaded into RAM.
    public static final int RF_IMAX = 64;
    
    public Image RFIimage[] = new Image [RF_IMAX];

    public static final int RF_IIMAGE = 0x0;
    public static final int RF_RESID = 0x1;
    
    public int LoadedNotification;
    
    // Boolean denoting if any key was pressed.
    public boolean anyKeyPressed = false;
	
    
    public Renderer(boolean platformGameUI) 	{
		super(platformGameUI);
    }

	
	public final void Renderer_initClass(CompassMIDlet theApp) 	{
		
		// Set up any variables
		this.theApp = theApp;
		game = theApp.game;
		
		// theApp must be set first because setDisplay passes it to Core.
		setDisplay();
		gameCanvasGraphics = getGraphics();
		
		game = theApp.game;
	}
	
	public final void setDisplay()	{
		Core.getDisplay(theApp);
		Core.setCurrent(this);
		setFullScreenMode(true);
		
		// Stall this thread until we start rendering graphics
		while (!isShown()) { 
			try {
				Thread.sleep(50); 		
			}
			catch (Throwable t) {				
			}
		}			
	}
		
	
	//------------------------------------------------------------------------
	// Function:		Renderer_DrawClippedIndexedBmp
	// 
	// Description:		Versatile bitblt function.
	//					Draw sprites (or part of) within clipping area
	// 
	// Input Args:		sprite number, Coords, offset and size to load,
	//					use regions.
	// 
	// Output Args:		none
	// 
	// Return Value:	None
	//------------------------------------------------------------------------
	public final void Renderer_DrawClippedIndexedBmp (int imageHandle, int x, int y, int bpw, int bph, int lox, int loy, boolean usesRegions) {

		// Early out, imageHandle should never be 0 (which indicates we havn't loaded an image file)
		if (imageHandle == 0) return;
		
		Graphics g = gameCanvasGraphics;

		// Clipping
		if (   x + bpw < 0 || x >= B_W 
            || y + bph < 0 || y >= B_H           ) {
            return;
		}
		
		// Actual drawing.
		if (usesRegions)	{
			// Region is drawn mirrored (transform 2)
			g.drawRegion(RFIimage[imageHandle], lox, loy, bpw, bph, 2, x, y, 0);
		}
		else	{
			// Clip to the destination rectangle and shift the image so the source offset (lox,
			// loy) lands at (x, y).
			g.setClip(x, y, bpw, bph);
			g.drawImage(RFIimage[imageHandle], x - lox, y - loy, 0);
			// Every routine shares this Graphics, so the clip is restored to full screen.
			g.setClip(0, 0, B_W, B_H);
		}	
	} // Renderer_DrawClippedIndexedBmp
	
	
	public final void Renderer_DrawBmp(int imageHandle, int x, int y)	{
		
		Graphics g = gameCanvasGraphics;
		// Resets any clip left by earlier drawing.
		g.setClip(0, 0, B_W, B_H);
		g.drawImage(RFIimage[imageHandle], x, y, 0);		
	}
	
	
	public final void Renderer_DrawBmpVirtual(int spr, int x, int y)	{

		Renderer_DrawBmp(spr, convertXToBuild(x), convertYToBuild(y));
	}
	
	
	/**
	 * col is a colorTable index here, unlike the fill, rect and line routines, which take raw RGB.
	 */
	public final void Renderer_DrawText(String text, int font, int relToAnchor, int col, int x, int y)	{
		
		int width;

		width = Renderer_GetStringWidth(text, font);
				
		Graphics g = gameCanvasGraphics;

		// top, bottom, left, right etc.
        if ((relToAnchor & RTA_XR) != 0) {
            x = B_W - (Renderer_GetStringWidth(text, font));
        }
        // Checked after RTA_XR, so centring wins when both bits are set.
        if ((relToAnchor & RTA_XC) != 0) { 
            x = -1;
        }
        if ((relToAnchor & RTA_YC) != 0) { 
            // For example, y = 20 gives 94.
            y = (B_H - y) >> 1;
        }
        if ((relToAnchor & RTA_YB) != 0) { 
            // With a 16-pixel font this is 184. RTA_YSB below gives 176 and overrides it.
            y = B_H - (Renderer_GetFontHeight(font) * 3 / 2);
		}
        if ((relToAnchor & RTA_YSB) != 0) { 
            y = B_H - (Renderer_GetFontHeight(font) << 1);
        }
        
        
        drawStringWithOutline(text, x, y, g, font, col);
        
	} // Renderer_DrawText

	
	
	public final void Renderer_DrawTextVirtual(String text, int font, int relToAnchor, int col, int x, int y)
	{
		Renderer_DrawText(text, font, relToAnchor, col, convertXToBuild(x), convertYToBuild(y));
	}
	
	
	public final int Renderer_CalcTextWH(String text, int font, int wrapWidth)	{

		int h, w;
		int numLines;
		int realWidth;

		h = Renderer_GetFontHeightVirtual(font);


		// Do we need to split?
		if ((numLines = createSplitStrings (text, outputStrings, font, wrapWidth)) > 1)	{
			h = h * numLines;
			w = wrapWidth;
		}
		else	{
			// Only one way, want real width really!
			realWidth = Renderer_GetStringWidth(text, font);
			w = convertCoordToVirtual(realWidth);
		}

		// Packs the width into the top 16 bits and the height into the bottom 16, so each must be
		// below 65536. For example, a 20-pixel one-line string yields w = 7447.
		w = w << 16;
		w = w & 0xFFFF0000;
		h = h & 0x0000FFFF;
		
		return h | w;
	}
	
	
	public final int Renderer_GetSpriteWidthVirtual(int spr)
	{
		return convertCoordToVirtual(RFIimage[spr].getWidth());
	}
	

	public final int Renderer_GetSpriteHeightVirtual(int spr)
	{
		return convertCoordToVirtual(RFIimage[spr].getHeight());
	}


	public final int Renderer_GetSpriteWidth(int spr)
	{
		return RFIimage[spr].getWidth();
	}
	

	public final int Renderer_GetSpriteHeight(int spr)
	{
		return RFIimage[spr].getHeight();
	}


	public final void RFM_Open()
	{
		// Clears every slot, so handles issued earlier no longer refer to images.
		RFM_IEmptyLib();
		Renderer_FontOpen();
	}


	//------------------------------------------------------------------------
	// Function:		RFM_ILoad
	//
	// Description:		load the sprite, save bandwidth by loading from PNG
	// 
	// Input Args:		sprite filename.
	// 
	// Output Args:		none
	// 
	// Return Value:	None
	//------------------------------------------------------------------------
	public final int RFM_ILoad(String filename) {
	
		int spriteHandle;

		Image tempImage;

        // Load bitmap.
        tempImage = loadImage(filename);
		
        spriteHandle = RFM_IFindSlot();
        // Store in service image bank.
        RFIimage[spriteHandle] = tempImage;
    
        // Return image handle
        return spriteHandle;
        
    } // RFM_ILoad.


	public final int RFM_ILoadRAW(int w, int h, int numentries, byte[] data, byte[] pal, int datalen, int dataOffset, int palOffset) {
	
		int spriteHandle;

		// Uncompressed.
		create(w, h, numentries, data, pal, datalen, dataOffset, palOffset);
		spriteHandle = RFM_IFindSlot();
		RFIimage[spriteHandle] = loadedSprite;
		// create leaves its result in loadedSprite, and clearing it leaves the slot as the only
		// holder.
		loadedSprite = null;
    
        // Return image handle
        return spriteHandle;
        
    } // RFM_ILoadRAW.
	
    public final void RFM_IUnload(int spr)
	{
		if (RFIimage[spr] == null)
			return;

		// Clear this sprite (handle) from the array.
		RFIimage[spr] = null;
		return;
	}


    public final int RFM_IFindSlot()
	{
		int index;
		// The search starts at 1 because handle 0 means no image, and the clipped draw routine
		// skips it.
		for (index = 1; index < RF_IMAX; index++)
		{
			if (RFIimage[index] == null)
			{
				return index;
			}
		}
		// Returned when slots 1..63 are all taken. It is not a valid RFIimage index.
		return 65535;
	}

	
	public final void RFM_IEmptyLib()
	{
		int count;
		for (count = RF_IMAX; count != 0; count--)
			RFIimage[count - 1] = null;
		return;
	}


	// Conversion functions.
	public final int convertXToBuild(int virtualX)
	{
		int returnVal;
		// Rounds to nearest: when bit 15 of the fraction is set, adding 65536 carries one whole
		// pixel before the shift. For example, 600 virtual gives 105600 with fraction 0x9C80, so 2
		// pixels rather than 1.
		returnVal = virtualX * B_W;
		
		if ((returnVal & 0x8000) != 0)
			returnVal += 65536;
		
		returnVal = returnVal >> V_SHIFT;
		
		return returnVal;
	}
	
	
	public final int convertYToBuild(int virtualY)
	{
		int returnVal;
		// Y also scales by B_W because both axes share one unit of 65536/176, about 372.4. V_H
		// (77451) therefore rounds to 208 pixels.
		returnVal = virtualY * B_W;
		
		if ((returnVal & 0x8000) != 0)
			returnVal += 65536;
		 
		returnVal = returnVal >> V_SHIFT;
		
		return returnVal;
	}
	
	
	public final int convertCoordToBuild(int virtualCoord)	{
		int returnVal;
		returnVal = virtualCoord * B_W;
		
		if ((returnVal & 0x8000) != 0)
			returnVal += 65536;
		
		returnVal = returnVal >> V_SHIFT;
		
		return returnVal;
	}
	

	public final void keyPressed(int keycode)	{		
		// Key events can arrive before Renderer_initClass sets game.
		if (game != null)	{
			game.keyPressed(keycode);
		}
	}


	public final void keyReleased(int keycode)	{
		if (game != null)
			game.keyReleased(keycode);
	}


	public final Image loadImage(String filename) {
		
		Image image = null;

		// Callers pass the name without ".png".
		filename = new StringBuffer().append(filename).append(".png").toString();

		// Load the sprite
		int filesize;
		byte[] data;

		// The return value of the first call, with no buffer, is used as the file size for the
		// second.
		filesize = theApp.fileLoad(filename, null, true, 0, 0);
		data = new byte[filesize];
		theApp.fileLoad(filename, data, false, filesize, 0);

		image = Image.createImage(data, 0, data.length);		
	  	return image;
    } // loadImage end

    
    public final boolean isGameScreenShown()	{
    	return isShown();
    }

    
    public final int convertXToVirtual(int pos)
	{
    	return convertCoordToVirtual(pos);
	}


    public final int convertCoordToVirtual(int v)
	{
		int r;
		// Truncating division: 1 pixel gives 372 and 176 gives 65536. Converting back with
		// convertXToBuild returns the same pixel.
		r = (v << V_SHIFT) / B_W; 
		return r;
	}
	
	
    public final int convertVirtualToCoord(int v)
	{
		int r;
		r = (v * B_W);
		
		if ((r & 0xFFFF) > 0x7FFF)		// if the fractional > 0.5
			r += 0x10000;
		
		return r >> V_SHIFT;
	}
	

    public final int convertYToVirtual(int pos)
	{
    	return convertCoordToVirtual(pos);
	}
	
	
    public final void Renderer_ClearScreen()
    {
		Graphics g = gameCanvasGraphics;
		
		g.setColor(bgColor);
		g.fillRect(0, 0, B_W, B_H);
    }
   	

    
    /** Reads a little-endian 32 bit number from a byte array */
    public final int readIntFromByteArray(byte[] bytes, int offset)
    {
        return (bytes[offset + 0] & 0xff) + ((bytes[offset + 1] & 0xff) << 8) + ((bytes[offset + 2] & 0xff) << 16) + ((bytes[offset + 3] & 0xff) << 24);
    }
	
    
    public final short readShortFromByteArray(byte[] data, int offset)
    {
    	// Little-endian. Values of 0x8000 and above come back negative.
    	return  (short)((data[offset + 0] & 0xff) + ((data[offset + 1] & 0xff) << 8));
    }
    
    //
    // Function:		create
    // Description:		Creates a PNG as specified by the parameters,
    //					then creates a MIDP Image from it.
    public final void create(int width, int height, int colors, byte[] data, byte[] palette, int palverflag, int dataOffset, int palOffset)
    {
    	int i, j;

		byte finalpalette[] = new byte [256];	// Transparent handling
	
		// Header, palette, image data and trailer
		pngsize = 3 * 256 + (width + 1) * height + 80;
		if (palverflag > (-1)) {
			// Transparency chunk
			pngsize += 13 + palverflag;
		}
		
		this.data = new byte[pngsize];
		
		for (i=0; i < PNG_header.length; i++) {		
			this.data[i] = PNG_header[i];
		}
	
		// Write width and height in data buffer //
		this.data[18] = (byte)((width >> 8) & 0xFF);
		this.data[19] = (byte)((width) & 0xFF);
	
		this.data[22] = (byte)((height >> 8) & 0xFF);
		this.data[23] = (byte)((height) & 0xFF);
	
		// The 29-byte header ends after the IHDR data. Its CRC covers the 17 bytes from the chunk
		// type at offset 12.
		dataptr = 29;
		int crc;
		
		// Finish with writing of CRC
		crc = Core.crc32(this.data, dataptr - 17, 17);
		writeInt(crc);
		
		// Write PLTE length
		writeInt(3*256);
		
		// crcfrom marks the chunk type, so each CRC covers type plus data but not the length
		// field.
		crcfrom = dataptr;
		writeInt(0x504C5445);  // write PLTE
	
		// Write PLTE chunk.
		int pall = palOffset + colors * 3;
		int cnt = 0;
		byte r,g,b;
		// Source triples are written in reverse byte order. As signed bytes, the test means first
		// and third bytes 248..255 and middle byte 0..8. finalpalette gets alpha 0 for those
		// entries and 255 for all others.
		for (i=palOffset; i < pall; i += 3) { 
			b = palette[i+2];
			g = palette[i+1];
			r = palette[i+0];
			// Magenta marks a transparent entry
			if ( (b >= -8) && (b <= - 1) && (g >= 0) && (g <= 8) && (r >= -8) && (r <= -1) ) 
				finalpalette[cnt] = 0;
			else
				finalpalette[cnt] = -1;
			this.data[dataptr++] = b;
			this.data[dataptr++] = g;
			this.data[dataptr++] = r;
			cnt++;
		}
		
		// Skip the unused palette entries
		dataptr += 3 * 256 - 3 * colors;
		
		// Write CRC
		crc = Core.crc32(this.data, crcfrom, dataptr - crcfrom);
		writeInt(crc);
		
		if (palverflag > -1) {
			writeInt(palverflag+1);
			crcfrom  = dataptr;
			
			// Write if we do have a transparency index			
			writeInt(0x74524E53);  // write tRNS
			
			// Write the other transparent index.
			for (i=0; i < (palverflag+1); i++) 
				this.data[dataptr++] = finalpalette[i];
	
			// Write CRC
			crc = Core.crc32(this.data, crcfrom, dataptr - crcfrom);
			writeInt(crc);

		}
				
		/////////////////////////////////////
		// Write IDAT chunk header	
		/////////////////////////////////////
		int zlib_size = (width + 1) * height;		
		writeInt(11+zlib_size);  //11 bytes of zlib header, block header and checksum

		crcfrom = dataptr;

		//write IDAT data
		writeInt(0x49444154);
	
		//next byte has CINFO=32k  CM=8		
		this.data[dataptr++] = 0x78;
		this.data[dataptr++] = (byte)0xDA;
		//final stored block, followed by its length and one's complement
		this.data[dataptr++] = 0x01;
		this.data[dataptr++] = (byte)((zlib_size >>> (0*8)) & 0xFF);
		this.data[dataptr++] = (byte)((zlib_size >>> (1*8)) & 0xFF);
		// NLEN is the one's complement of LEN, so each byte is the inverse of the LEN byte written
		// two positions earlier.
		this.data[dataptr] = (byte)~this.data[dataptr-2];
		dataptr++;
		this.data[dataptr] = (byte)~this.data[dataptr-2];
		dataptr++;

		// Raw scanlines, each preceded by filter type 0
		int rawStart = dataptr;
		j = width * height;
		int s1, s2;
		int src = dataOffset;
		for (i = 0; i < height; i++) {
			this.data[dataptr++] = 0;
			for (int k = 0; k < width; k++) {
				this.data[dataptr++] = data[src++];
			}
		}
		
		// Adler-32 of the raw scanlines
		s1 = 1;	//32-bit
		s2 = 0;
		// Adler-32 runs over all width*height+height bytes, filter bytes included. Reducing mod
		// 65521 at every step keeps s2 from overflowing.
		for (i = 0; i < j + height; i++) {
			s1 += this.data[rawStart + i] & 0xFF;
			s1 %= 65521;
			s2 += s1;
			s2 %= 65521;
		}
		s1 = (s2 << 16) | s1;
		writeInt(s1);
	
		// Write CRC
		crc = Core.crc32(this.data, crcfrom, dataptr - crcfrom);
		writeInt(crc);
	
		// Write IEND
		for (i=0; i < PNG_End.length; i++) {
			this.data[dataptr++] = PNG_End[i];
		}
		// The PNG is built in the static buffer, so create must not run twice at once. The result
		// is handed over through loadedSprite.
		loadedSprite = Image.createImage(this.data, 0, pngsize);

		this.data = null;
    }
    
	public static byte[] PNG_header =
		{ (byte)0x89, (byte)0x50, (byte)0x4E, (byte)0x47, (byte)0x0D, (byte)0x0A, (byte)0x1A, (byte)0x0A, // PNG signature
		  (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0D, (byte)0x49, (byte)0x48, (byte)0x44, (byte)0x52, // IHDR length and type
		  (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, // width and height, filled in later
		  (byte)0x08, (byte)0x03, (byte)0x00, (byte)0x00, (byte)0x00										  // 8 bit indexed colour, default compression, filter and interlace
		};						

    /**
     * Scratch state shared by create and writeInt. data is null outside create.
     */
    public static int dataptr, crcfrom, pngsize;
    public static byte[] data; 
    
	/**
	 * Appends i big-endian at dataptr and advances dataptr by 4.
	 */
	public static void writeInt(int i) {
	
			// PNG integers are big-endian
			data[dataptr++] = (byte)((i >>> ((4-1)*8)) & 0xFF);
			data[dataptr++] = (byte)((i >>> ((3-1)*8)) & 0xFF);
			data[dataptr++] = (byte)((i >>> ((2-1)*8)) & 0xFF);
			data[dataptr++] = (byte)((i >>> ((1-1)*8)) & 0xFF);
	}
	
	public static byte[] PNG_End =
		{
		  (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		  (byte)0x49, (byte)0x45, (byte)0x4E, (byte)0x44,
		  (byte)0xAE, (byte)0x42, (byte)0x60, (byte)0x82  
		};  // 12 uint8s...

	
	public final void Renderer_DrawClippedIndexedBmpVirtual (int imageHandle, int x, int y, int bpw, int bph, int lox, int loy, boolean usesRegions)
	{
		Renderer_DrawClippedIndexedBmp(imageHandle, 
			convertXToBuild(x), 
			convertYToBuild(y), 
			convertCoordToBuild(bpw), 
			convertCoordToBuild(bph), 
			convertCoordToBuild(lox), 
			convertCoordToBuild(loy), 
			usesRegions);
	}
	
	
	public final void Renderer_FillRect(int X1, int Y1, int bpw, int bph, int col)	{
		
		Graphics g = gameCanvasGraphics;
		
		g.setColor(col);

		g.fillRect(X1, Y1, bpw, bph); 	
	}

	public final void Renderer_FillTri(int rA, int rB, int rC, int rD, int rE, int rF, int col)	{

		Graphics g = gameCanvasGraphics;
		
		g.setColor(col);
		
		g.fillTriangle(rA, rB, rC, rD, rE, rF); 	
	}

	
	public final void Renderer_DrawLine(int x1, int y1, int x2, int y2, int col)	{	
		
		Graphics g = gameCanvasGraphics;
		
		g.setColor(col);

		g.drawLine(x1, y1, x2, y2); 	
	}
	
	public final void Renderer_DrawLineVirtual(int x1, int y1, int x2, int y2, int col)	{	
		
		x1 = convertXToBuild(x1); y1 = convertYToBuild(y1);
		x2 = convertXToBuild(x2); y2 = convertYToBuild(y2);
		Renderer_DrawLine(x1, y1, x2, y2, col); 	
	}


	public final void Renderer_DrawRect(int X1, int Y1, int bpw, int bph, int col)	{
		
		Graphics g = gameCanvasGraphics;
		
		g.setColor(col);

		g.drawRect(X1, Y1, bpw, bph); 	
	}

	
	public final void Renderer_FillRectVirtual(int X1, int Y1, int bpw, int bph, int col)	{
		Renderer_FillRect(convertXToBuild(X1), convertYToBuild(Y1), convertCoordToBuild(bpw), convertCoordToBuild(bph), col);
	}


	public final void Renderer_FillTriVirtual(int rA, int rB, int rC, int rD, int rE, int rF, int col)	{
		Renderer_FillTri(convertXToBuild(rA), convertYToBuild(rB), convertXToBuild(rC), convertYToBuild(rD), convertXToBuild(rE), convertYToBuild(rF), col);
	}

	
	public final void Renderer_DrawRectVirtual(int X1, int Y1, int bpw, int bph, int col)	{
		Renderer_DrawRect(convertXToBuild(X1), convertYToBuild(Y1), convertCoordToBuild(bpw), convertCoordToBuild(bph), col);
	}


	public final int Renderer_GetStringLength(String string, int fontIndex)
	{
		return convertCoordToVirtual(Renderer_GetStringWidth(string, fontIndex));
	}

	public final int Renderer_GetFontHeightVirtual(int font) {

		return convertCoordToVirtual(Renderer_GetFontHeight(font));
		
	}
	

	public final int Renderer_GetFontHeight(int font) {
	
		return fonts[font].getHeight();
		
	}
	
	
	public final void Renderer_FontOpen() {
	
		fonts[MEDIUM_FONT] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fonts[SMALL_FONT] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
	}
	
	
	public final int Renderer_GetStringWidth(String string, int fontIndex)	{
		
		return fonts[fontIndex].stringWidth(string);
	}

	
	public final void Renderer_DrawChar(int x, int y, int font, int c, int colour, Graphics g) {
		
		g.setFont(fonts[font]);
		g.setColor(colorTable[colour]);
		g.drawChar((char)c, x, y, Graphics.TOP|Graphics.LEFT);
	}

	
	
	//------------------------------------------------------------------------		
	public boolean outline = false;
	public boolean flash = false;
	
	public final void drawStringWithOutline (String string, int x, int y, Graphics g, int fontIndex, int colIndex) {
	
		if (flash) {
			// Flashing text is drawn only while bit 3 of frameCounter is set: 8 frames on, 8 off.
			if ((game.frameCounter & 0x8) == 0)	{
				return;
			}		
		}
			
		// Out-of-range colour indices fall back to WHITE.
		if (colIndex >= NUM_COLOURS || colIndex < 0) colIndex = WHITE;
		
		int col = colorTable[colIndex];		
		
		// -1 is the centring sentinel, whether RTA_XC set it or a caller passed it.
		if (x == -1)	{
			x = B_W - (Renderer_GetStringWidth(string, fontIndex));
			x = x >> 1;
		}

		g.setFont(fonts[fontIndex]);

		// Assume may have to draw into dialogue box.
		// Remove any % marks from the dialogue string.
		// createSplitStrings breaks lines on ':' before this runs, so a '%' lets text show a colon
		// without splitting.
		if (string.indexOf('%') >= 0)
			string = string.replace('%', ':');
		
		
		if (outline)	{
			g.setColor(0x550000);
			
			for (int xnudge = -1; xnudge <= 1; xnudge++)	{
				for (int ynudge = -1; ynudge <= 1; ynudge++)	{
					// Only the four diagonal offsets are drawn here; the straight offsets follow
					// below.
					if (xnudge == 0 || ynudge == 0) continue;
					g.drawString(string, x + xnudge, y + ynudge, Graphics.TOP|Graphics.LEFT);
				}
			}
		
			g.drawString(string, x, y-1, Graphics.TOP|Graphics.LEFT);
			g.drawString(string, x+1, y, Graphics.TOP|Graphics.LEFT);
			g.drawString(string, x, y+1, Graphics.TOP|Graphics.LEFT);
			g.drawString(string, x-1, y, Graphics.TOP|Graphics.LEFT);
			g.drawString(string, x-2, y, Graphics.TOP|Graphics.LEFT);
			g.drawString(string, x, y-2, Graphics.TOP|Graphics.LEFT);
			g.drawString(string, x+2, y, Graphics.TOP|Graphics.LEFT);
			g.drawString(string, x, y+2, Graphics.TOP|Graphics.LEFT);
		}
		
		g.setColor(col);
		g.drawString(string, x, y, Graphics.TOP|Graphics.LEFT);
	} // drawStringWithOutline

	
	
	//------------------------------------------------------------------------		
	public final int Renderer_GetCharWidth(int c, int font) {
		
		return (fonts[font].charWidth((char)c));
	}
	
	
	public final void Renderer_SetClipFullScreen() {
		gameCanvasGraphics.setClip(0, 0, B_W, B_H);
	}

	
	public final int Renderer_DrawTextMultipleVirtual(String text, int font, int relToAnchor, int col, int x, int y, int width)	{
		x = convertXToBuild(x);
		y = convertYToBuild(y);
		width = convertCoordToBuild(width);
		y = Renderer_DrawTextMultiple(text, font, relToAnchor, col, x, y, width);
		y = convertYToVirtual(y);
		return y;
	}
	

	
	//------------------------------------------------------------------------
	// Function: Renderer_DrawTextMultiple
	//		draw text, made up of "s1:s2:s3:" etc,
	//		breaking the text into lines of n pixels wide
	//------------------------------------------------------------------------
	public final int Renderer_DrawTextMultiple(String text, int font, int anchor, int col, int x, int y, int WrapWidth)	{
		
		int h;
		h = Renderer_GetFontHeight(font);

		// Do we have to split?
		int noLines;
		// A local array, so outputStrings filled by Renderer_CalcTextWH is left alone.
		String[] Strings = new String [MAX_STRING_COUNT];
		noLines = createSplitStrings (text, Strings, font, WrapWidth);

		
		// Then draw.
        for (int cpt = 0; cpt < noLines; cpt++) {
			Renderer_DrawText(Strings[cpt], font, anchor, col, x, y);
			y += h + 1;
		}

		return y;
	} // Renderer_DrawTextMultiple
	


	//------------------------------------------------------------------------
	// Function: createSplitStrings
	//		DRAW THE STRING PROPERLY, INTEGER NUMBER OF WORDS PER LINE
	// Action: Split up a returned string at the specified max length
	//------------------------------------------------------------------------
	public final int createSplitStrings(String Str, String[]Strings, int font, int WrapWidth)	{

		int noLines = 0;
		int done=0;

		// Clears every entry so lines from an earlier call do not remain.
		for (int i = Strings.length; i != 0; i--)
			Strings[i - 1] = null;

		// 0 means the full 176-pixel width. Widths are compared in pixels.
		if (WrapWidth==0) {
			WrapWidth = B_W;
		}
	
		while(done == 0) {
			  
			int pos;
	
			int WrapPos=0;
			String temp = "";
			int lineEnd = 0;	// set when a split character ends the line
	
			pos=0;
	
			// Characters are added until the line reaches WrapWidth, the text ends or a ':' is
			// taken. The line can pass WrapWidth by one character before it is cut at the last
			// space or colon.
			while ( (Renderer_GetStringWidth(temp,font) < WrapWidth) && (pos<Str.length()) && (lineEnd == 0))	{
		 
				char someChar = Str.charAt(pos);
				char spaceChar = ' ';
				char splitChar = ':';
				temp = new StringBuffer().append(temp).append(someChar).toString(); 

				if ((someChar == spaceChar) || (someChar == splitChar)) {
					WrapPos=pos;
				} 
				
				if (someChar == splitChar)	{
					lineEnd=1;
				}

				pos++;
			}
			
			if (WrapPos == 0)	{
				
				int found = 0;
				for (int i = 0; i < temp.length() && found == 0; i++)	{
				 
					char someChar = temp.charAt(i);
					char splitChar = ':';

					if (someChar == splitChar)	{
						WrapPos=i;
						found = 1;
					}
				}
			}

			if (pos >= Str.length())	{
				WrapPos=Str.length();
				done=1;
			}
			
			// The break character is dropped from both the line and the rest. For example,
			// "Hi:there" yields "Hi" and "there".
			String line = temp.substring(0, WrapPos);
			if (done == 0)	{
				Str = Str.substring(WrapPos+1, Str.length());	
			}
			Strings[noLines++]=line;
		} // Loop until done formatting for this string.
		
		return noLines;
	} // createSplitStrings


	public static final int FADE_NONE = 0;
    public static final int FADE_IN = 1;
    public static final int FADE_OUT = 2;
    
    public int fadeCount;			// used to denote fade position. 
    public int fadeType;	
    
	public final static int FADE_STAGES = 8;
	
	public final void Renderer_FadeScreen() {
		
		if (fadeType == FADE_NONE)
			return;
		
		// Draw the fade [8->1]
		int x = ((V_W / 2)*fadeCount/FADE_STAGES);
		int y = ((V_H / 2)*fadeCount/FADE_STAGES);
		
		// Perform fade
		Renderer_FillRectVirtual(0, 0, virtualScreenWidth, y, 0x000000);
		Renderer_FillRectVirtual(0, virtualScreenHeight - y, virtualScreenWidth, y, 0x000000);
		Renderer_FillRectVirtual(0, 0, x, virtualScreenHeight, 0x000000);
		Renderer_FillRectVirtual(virtualScreenWidth - x, 0, x, virtualScreenHeight, 0x000000);
		
		// Fade in draws stages 8 down to 1 and fade out draws 0 up to 8. After the last stage
		// fadeType returns to FADE_NONE and nothing more is drawn.
		if (fadeType == FADE_IN) {
			fadeCount--;
			if (fadeCount == 0) {
				fadeType = FADE_NONE;
			}
		}
		else {
			fadeCount++;
 			if (fadeCount > FADE_STAGES) {
 				fadeType = FADE_NONE;
 			}		
		}			
	}


	public final void Renderer_StartFade(int type) {
		
		fadeType = type;
		fadeCount = (type == FADE_IN) ? FADE_STAGES : 0;
		
		// clear the keys
		game.KeyMan_Open();
		game.clearStoredKeyCodes();
	}
	

	
	
	public final void Renderer_Render() {	
		
		Graphics g = gameCanvasGraphics;
		g.setClip(0, 0, B_W, B_H);
		g.setColor(0x000000);

		// Fade bars go on top of everything drawn this frame, just before flushGraphics.
		Renderer_FadeScreen();			
		
		flushGraphics();
		return;
	}
	
	
	public final void Renderer_DrawSoftKeys(int softKeys)	{	

		int drawFlags;					
		int id;
		theApp.menu.Menu_SetupSoftKeys(softKeys);
		
		for (id = Menu.eMenu_SoftKeyLeft; id <= Menu.eMenu_SoftKeyRight; id++)	{
			if (theApp.menu.Menu_Strings[id] != null)
			{
				drawFlags = Renderer.RTA_X;
				// IIF_TEXT_RIGHT right-aligns the label and ignores x; otherwise it is placed at x.
				if ((theApp.menu.Menu_flags[id] & Menu.IIF_TEXT_LEFT) != 0)		{
					drawFlags = Renderer.RTA_X;
				}
				if ((theApp.menu.Menu_flags[id] & Menu.IIF_TEXT_RIGHT) != 0)		{
					drawFlags = Renderer.RTA_XR;
				}
				Renderer_DrawTextVirtual(theApp.menu.Menu_Strings[id], SMALL_FONT, drawFlags, WHITE, theApp.menu.Menu_x[id], theApp.menu.Menu_y[id]);				
			}
		}

	} // Renderer_DrawSoftKeys
}
