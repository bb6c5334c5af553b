/*
 * Runs the application lifecycle. On the first startApp it reads the upsell, demo and cheat
 * properties. It then creates the renderer, game, audio and menu objects, initialises them in a
 * fixed order, opens the game and starts a thread that calls Game_Update once per DELTA_TIME until
 * exit is set. pauseApp stops audio and, during normal play, opens the in-game menu. The class
 * also saves and loads one record-store record, reads resources into byte or short arrays, and
 * supplies array helpers, a four-byte pseudo-random generator and a 1024-entry sine table.
 */
import com.dalderel.j2j.Core;
import com.dalderel.j2j.javax.microedition.midlet.MIDlet;

import javax.microedition.rms.RecordStore;

public final class CompassMIDlet extends MIDlet implements Runnable
{
	public boolean exit;
	/**
	 * startApp can be called again after a pause, so this flag limits setup and thread creation to
	 * the first call.
	 */
	volatile public boolean firstStart=true; 

	public Thread t = null;


	public Renderer renderer;
	public AudioClass audio;
	public GameClass game;
	public Menu menu;
	
	public long timeToSleep;
	public long nextTime;

	public final void startApp()
	{
		if (firstStart)
		{
			firstStart=false;

			// Initialise upsell
			ms_upsell = 0;
			// getProperty returns "0" when the property is absent, so a missing property parses to
			// 0. Only non-numeric text reaches the catch.
			try {
				ms_upsell = Integer.parseInt(getProperty("ms-upSell"));
			} catch (NumberFormatException nfe) {
				ms_upsell = 0;
			}
			ms_upsellUrl = getProperty("ms-upSellUrl");

			// Values 1 and 2 both depend on the URL length; any other value leaves
			// getMoreGamesExist false.
			switch (ms_upsell) {
				case 1:
					// intentional drop through
				case 2: {
					getMoreGamesExist = (ms_upsellUrl.length() != 0);
				}
			}

			// Initialise demo mode
			ms_demoMode = 0;
			try {
				ms_demoMode = Integer.parseInt(getProperty("ms-demoMode"));
			} catch (NumberFormatException nfe) {
				ms_demoMode = 0;
			}
			ms_demoUrl = getProperty("ms-demoUrl");

			switch (ms_demoMode) {
				case 1:
					// intentional drop through
				case 2: {
					demoMode = (ms_demoUrl.length() != 0);
				}
			}

			//////////////////////////////////////////////////
			// Allow cheats
			cheats = (getProperty("CHEATS").toLowerCase().equals("true"));
			
			// Every object must exist before any init runs, because the inits read fields of this
			// MIDlet; for example, audio.InitClass takes game from here.
			createAllClasses();

			initAllClasses();

			game.Game_Open();

			exit=false;

			this.t = new Thread(this);
			this.t.setPriority(Thread.NORM_PRIORITY);
			this.t.start();
		}
	}

	public final void run()
	{
		try
		{
			// Any Throwable from Game_Update leaves the loop the same way as exit, so Game_Close
			// and quit still run.
			while(!exit)
			{
				try
				{
					// We sleep to give some CPU time to other threads
					Thread.sleep(10);
				}
				catch(Exception ex2){}

				game.Game_Update();
				
				//one tick every 58 millisecond, so ceiling on FPS is 17.241
				nextTime=lastTime+GameClass.DELTA_TIME;
				// Yields until the clock passes lastTime plus DELTA_TIME, then leaves lastTime at
				// the wake-up time, so each frame is timed from the end of the previous wait. On
				// the first pass lastTime is 0, so the wait ends at once.
				do
				{
					Thread.yield();
					lastTime=System.currentTimeMillis();
				}
				while (nextTime>=lastTime);
			}
		}
		catch (Throwable t){}
		
		game.Game_Close();
		quit();
	}

	public final void pauseApp()
	{
		// pauseApp can be called before startApp has created the objects, hence the null checks on
		// audio and game.
		if (audio!=null)
		{
			audio.stop();
		}

		if (game==null){return;}
		
		if (game.currentState==GameClass.eGameState_GameControl)
		{
			// The menu opens only during live play: not in the menu or continue states, not
			// heading to continue, not already paused and not loading. The early return keeps
			// catchedInPause unset in that case.
			if ((game.gamecontrol.currentGameControlState != GameControl.eGameControlState_Menu) &&
				(game.gamecontrol.currentGameControlState != GameControl.eGameControlState_Continue) &&
				(game.gamecontrol.nextGameControlState != GameControl.eGameControlState_Continue) &&
				(!game.gamecontrol.inPause))
			{
				if ((game.gamecontrol.loadingType==GameControl.NO_LOADING))
				{
					menu.Menu_Open();
					menu.Menu_SetMenu(Menu.Menu_Game_Menu);
					
					game.gamecontrol.inPause=true;
					return;
				}

			}

			// Keeps track of if a pause occured when something vital
			// was happening and doesnt then load a menu when the game
			// is restablished.
			if (game.gamecontrol.loadingType!=GameControl.NO_LOADING)
			{
				game.gamecontrol.catchedInPause=true;
			}
		}
	}

	public final void destroyApp(boolean unconditional)
	{
	}

	public final void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
	
	public final void createAllClasses()
	{
		renderer=new Renderer(false);
		game=new GameClass();
		audio=new AudioClass();
		menu=new Menu();		
	}

	public final void initAllClasses()
	{
		renderer.Renderer_initClass(this);
		Maths_initClass(this);
		audio.InitClass(this);
		game.Game_InitClass(this);
		menu.Menu_initClass(this);
	}

	/**
	 * Substituting "0" keeps callers from seeing null, so numeric properties fall back to 0 and
	 * the cheats test compares "0" with "true".
	 */
	public final String getProperty(String key)
	{
		String value = getAppProperty(key);
		if (value == null) {
			value = "0";
		}
		return value;
	}

	public final void zeroByteArray(byte[] a)
	{
		int s=a.length;
		for(int loop=0; loop<s; loop++)
		{
			a[loop]=0;
		}
	}
	
	public final void zeroShortArray(short[] a)
	{
		int s=a.length;
		for(int loop=0; loop<s; loop++)
		{
			a[loop]=0;
		}
	}
	
	public final void zeroIntArray(int[] a)
	{
		int s=a.length;
		for(int loop=0; loop<s; loop++)
		{
			a[loop]=0;
		}
	}

	public final void fillByteArray(byte[] a,byte value)
	{
		int s=a.length;
		for(int loop=0; loop<s; loop++)
		{
			a[loop]=value;
		}
	}
	
	public final void fillShortArray(short[] a,short value)
	{
		int s=a.length;
		for(int loop=0; loop<s; loop++)
		{
			a[loop]=value;
		}
	}

	/**
	 * There is no bounds check, so start+count past the array length throws
	 * ArrayIndexOutOfBoundsException after filling the valid part.
	 */
	public final void fillByteArraySection(byte[] a,byte value,int start,int count)
	{
		int end=start+count;
		for(int loop=start; loop<end; loop++)
		{
			a[loop]=value;
		}
	}
	
	public final void fillIntArray(int[] a,int value)
	{
		int s=a.length;
		for(int loop=0; loop<s; loop++)
		{
			a[loop]=value;
		}
	}
	
	/**
	 * Copies s.length elements, so d must be at least as long as s.
	 */
	public final void copyByteArray(byte[] d,byte[] s)
	{
		int size=s.length;
		for(int loop=0; loop<size; loop++)
		{
			d[loop]=s[loop];
		}
	}
	
	public final void copyIntArray(int[] d,int[] s)
	{
		int size=s.length;
		for(int loop=0; loop<size; loop++)
		{
			d[loop]=s[loop];
		}
	}

	//Record store routines
	
	public RecordStore rec = null;
	/**
	 * Name of the single record store that holds the save data.
	 */
	public static final String GAME_FILENAME = "cv";
	public int fileID = -1;

	public boolean getMoreGamesExist = false;	//Was a URL specified for 'Get More Games'?

	// Demo Mode
	public int ms_upsell = 0;
	public String ms_upsellUrl = "";
	public int ms_demoMode = 0;
	public String ms_demoUrl = "";
	public boolean demoMode = false;
	public boolean cheats = false;

	public long lastTime;
	public long FPStime=0;
	public static int FPS=0;
	public int FPScount=0;

	public final boolean openFile()
	{
		try
		{
			rec=RecordStore.openRecordStore(GAME_FILENAME,true);
		}
		catch(Exception e)
		{
			return false;
		}

		return true;
	}

	public final boolean closeFile()
	{
		try
		{
			rec.closeRecordStore();
			rec=null;
		}
		catch(Exception e)
		{
			return false;
		}

		return true;
	}
	
	public final boolean deleteFile()
	{
		if (RecordStore.listRecordStores() != null)
		{
			try
			{
				RecordStore.deleteRecordStore(GAME_FILENAME);
			}
			catch(Exception e)
			{
				return false;
			}
			
			return true;
		}
		return false;
	}

	//Opens the file, writes the data into the first record and closes it again
	public final boolean fileSave(byte[] data)
	{
		if (!openFile())
		{
			return false;
		}

		int id=-1;

		int number_of_recs=0;
		try
		{
			number_of_recs = rec.getNumRecords();
		}
		catch(Exception e)
		{
			return false;
		}
		
		// Record store ids start at 1, so the first addRecord is expected to create record 1,
		// which later saves overwrite with setRecord.
		if (number_of_recs==0)
		{
			// First record
			try
			{
				id = rec.addRecord(data, 0, data.length);
				fileID=id;
			}
			catch(Exception e2)
			{
				return false;
			}
		}
		else
		{
			// Already one exists
			try
			{
				rec.setRecord(1, data, 0, data.length);
			}
			catch(Exception e)
			{
				return false;
			}
		}

		// The result of a successful write is whatever closing the store returns.
		return closeFile();
	}

	//Opens the file, reads the first record into data and closes it again
	//Return TRUE = OK, False = error
	public final boolean fileLoad(byte[] data)
	{
		if (!openFile())
		{
			return false;
		}

		try
		{
			// data must be large enough for the stored record, or getRecord throws and false is
			// returned.
			rec.getRecord(1, data, 0);
		}
		catch(Exception e)
		{
			closeFile();
			return false;
		}

		return closeFile();
	}

	/**
	 * With fileLengthOnly set it returns the resource size and ignores buf. Otherwise it returns
	 * the length of the array that Core gives back.
	 */
	public final int fileLoad(String filename,byte[] buf,boolean fileLengthOnly,int length,int fileOffset)
	{
		 if (fileLengthOnly)
		 {
			return Core.getResourceSize(filename);	//run through stream to count size of data
		 }

		 return Core.getResourceAsByteArray(filename,fileOffset,buf).length;
	   
	}

	public final int fileLoadShort(String filename,short[] buf,boolean fileLengthOnly,int length,int fileOffset)
	{
		byte[] bufByte;
		if (fileLengthOnly)
		{
			return fileLoad(filename,null,true,length,fileOffset);
		}

		// Two bytes per short, so a 1024-entry table reads 2048 bytes.
		bufByte=new byte[buf.length<<1];
		fileLoad(filename,bufByte,false,length,fileOffset);

		convertByteArrayToShortArray(bufByte,buf);

		// The load path always returns 0, unlike the length-only path, which returns a byte count.
		return 0;
	}

	/**
	 * Writes big-endian, high byte first: 0x1234 becomes 0x12, 0x34. Only dataByte.length/2 shorts
	 * are written, and a final odd byte is left untouched.
	 */
	public final void convertShortArrayToByteArray(short[] dataShort,byte[] dataByte)
	{
		int cnt=0;
		int size=(dataByte.length>>1);

		for(int loop=0; loop<size; loop++)
		{
			dataByte[cnt++]=(byte)((dataShort[loop]>>8)&255);
			dataByte[cnt++]=(byte)(dataShort[loop]&255);
		}
	}

	public final void convertByteArrayToShortArray(byte[] dataByte,short[] dataShort)
	{
		int w;
		int cnt=0;
		
		// Reads two bytes per step, so an odd byte count throws on the last read and dataShort
		// needs at least dataByte.length/2 entries. Bytes 0xFF, 0xFF become 65535, which is -1
		// after the cast.
		for(int loop=0; loop<dataByte.length; cnt++)
		{
			w=dataByte[loop++]&255;
			w=(w<<8)+(dataByte[loop++]&255);
			
			dataShort[cnt]=(short)(w&65535);
		}
	}

	//***************************************************************************
	//Maths Functions and random generator
	//***************************************************************************	
	public static short[] sinTable=new short[1024];
	/**
	 * The state of the generator; randomNumber256 shifts and rewrites all four bytes on each call.
	 */
	public byte[] randomSeed=new byte[4];

	public final void Maths_initClass(CompassMIDlet theApp)
	{
		// The seed is reset here, so the random sequence repeats on every start. The sine table is
		// filled from a resource.
		initRandomSeed();
		initSinTable();
	}
	
	//This is the default randomSeed used when program starts
	public final void initRandomSeed()
	{
		randomSeed[0]=40;
		randomSeed[1]=-78;
		randomSeed[2]=61;
		randomSeed[3]=-7;
	}

	//Returns a random number between 0 and 255
	public final int randomNumber256()
	{
		int w;

		// Rotates the first byte right by one; a set low bit becomes the value 128 added to the
		// signed, shifted byte.
		if ((randomSeed[0]&1)!=0)
		{
			randomSeed[0]=(byte)(128+(randomSeed[0]>>1));
		}
		else
		{
			randomSeed[0]>>=1;
		}
		
		w=(randomSeed[0]<<8);
		w=w+(randomSeed[1]+(randomSeed[2]<<8))+randomSeed[3];
		
		// Shifts the state down two bytes and stores w in the top two. The returned value is the
		// new third byte masked to 0..255.
		randomSeed[0]=randomSeed[2];
		randomSeed[1]=randomSeed[3];
		randomSeed[2]=(byte)((w>>8)&255);
		randomSeed[3]=(byte)(w&255);
		
		return randomSeed[2]&255;
	}

	//Returns a random number between 0 and 65535
	public final int randomNumber65536()
	{
		// The first call supplies the high byte, so the result is 0..65535.
		return (randomNumber256()<<8)+randomNumber256();
	}

	public final int randomNumberLimit(int limit)
	{
		// Gives 0..limit-1 for a positive limit; a limit of 0 throws ArithmeticException.
		return randomNumber65536()%limit;
	}

	//Will return a number within +- half of limit
	public final int randomNumberLimitZeroCentred(int limit)
	{
		int w;
		// Example: limit 10 gives w in 0..4; even values are negated, so the results are -4, -2,
		// 0, 1 and 3. A limit below 2 divides by zero.
		w=randomNumber65536()%(limit>>1);
		if ((w&1)==0)
		{
			w=-w;
		}
		return w;
	}

	//Optimised routines so sin can be quickly retrieved
	public final void initSinTable()
	{
		int index=0;

		// All 1024 entries are filled from the file, but the loops below overwrite everything past
		// index 255, so only the first quarter wave is kept.
		fileLoadShort("sin.bin",sinTable,false,0,0);

		for (int loop=256; loop<512; loop++)
		{
			// Mirrors the first quarter: entry 256 copies 255 and entry 511 copies 0.
			sinTable[loop]=sinTable[511-loop];
		}
		for (int loop=512; loop<1024; loop++)
		{
			// The second half is the negated first half, completing one full turn.
			sinTable[loop]=(short)(-sinTable[loop-512]);
		}
	}
	
	public final int cmSin(int i)
	{
		// The top ten bits of i pick the entry, so the full int range is one turn. For example, i
		// = 1<<30 gives index 256, a quarter turn.
		return sinTable[(i>>22)&1023];
	}
	
	public final int cmCos(int i)
	{
		// Adding 1<<30 shifts the angle by 256 entries, a quarter turn; overflow wraps harmlessly
		// because of the mask.
		return cmSin (i+(1<<30));
	}

	public final int abs(int number)
	{
		if (number<0){return -number;}
		else return number;
	}
	
	public final int sgn(int number)
	{
		// Zero counts as positive and returns 1.
		if (number<0){return -1;}
		else return 1;
	}
	
	public final int limit(int number,int minimum,int maximum)
	{
		if (number>maximum) return maximum;
		else if (number<minimum) return minimum;
		return number;
	}
	
	//Linear move towards
	public final int moveTowards(int target,int value,int shift)
	{
		int w;

		do
		{
			// The shift drops by one until the step is non-zero, with 1 as the smallest shift
			// tried. For example, target=5, value=0, shift=4 returns 1 (5>>2). A gap that gives 0
			// even at shift 1 returns target.
			w=(target-value)>>shift;
			shift--;
		}
		while ((w==0)&&(shift>0));

		if (w==0)
		{		
			return target;
		}
		else
		{
			return (value+w);
		}
	}
	
	public final int divideWithRemainder(int value,int divisor)
	{
		int rem=value%divisor;
		int quotient=value/divisor;

		// Rounds up for positive values: 7 and 2 give 3 with remainder 1, so 4. A divisor of 0
		// throws.
		if (rem!=0){quotient++;}

		return quotient;
	}
}
