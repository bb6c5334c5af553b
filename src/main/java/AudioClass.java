/*
 * Plays short sound effects and MIDI tunes through the shared Manager, and does nothing while
 * game.music is 0. Each SFX constant packs a priority in the bits above the low five and a player
 * index in the low five bits. playSFX splits the two, stops any tune and starts the effect unless
 * it must yield to the effect still playing. InitClass must run first: it takes game from the
 * MIDlet and creates one player per entry in sfxNames, whose order matches those indices.
 */
import com.dalderel.j2j.javax.microedition.media.Player;
import com.dalderel.j2j.javax.microedition.media.mmapi.Manager;

public final class AudioClass
{
	private static GameClass game;

	/**
	 * Example: SFX_OPENDOOR is 97, so its priority is 97>>5 = 3 and its index is 97&31 = 1, the
	 * "open-door" entry; the trailing comments give each index.
	 */
	public static final int SFX_DEATHCHASM=(64);	//0
	public static final int SFX_OPENDOOR=(97);		//1
	public static final int SFX_PICKUP=(130);		//2
	public static final int SFX_PICKUP_KEY=(131);	//3
	public static final int SFX_VICTORY=(4);		//4
	public static final int SFX_CUT=(165);			//5
	public static final int SFX_LONGJUMP=(6);		//6
	public static final int SFX_LYRA_HURT=(7);		//7
	public static final int SFX_PULLUP=(72);		//8
	public static final int SFX_EFFORT=(73);		//9
	public static final int SFX_JUMP=(42);			//10
	public static final int SFX_MAN_CONFUSE=(43);	//11
	public static final int SFX_WOMAN_HURT=(44);	//12
	public static final int SFX_MAN_HURT=(45);		//13
	public static final int SFX_ENEMY_HURT=(46);	//14
	public static final int SFX_BIRD_HURT=(47);		//15
	public static final int SFX_COULTER=(208);
	public static final int SFX_OWL=(209);
	public static final int SFX_ALETHIO_CORRECT=(50);
	public static final int SFX_ALETHIO_WRONG=(51);
	public static final int SFX_SWITCH=(84);
	public static final int SFX_IOREK_ATTACK=(213);
	public static final int SFX_PAN_ATTACK=(214);
	public static final int SFX_ICEBEAR_ATTACK=(215);
	public static final int SFX_MONKEY_ATTACK=(216);
	public static final int SFX_LYRA_ATTACK=(185);
	private static final String[] sfxNames=
	{
		"deathchasm",	"open-door",	"pickup",		"pickup-key",	"victory",
		"cut",			"longjump",		"lyra-hurt",	"pullup",		"effort",
		"jump",			"man-confuse",	"woman-hurt",	"man-hurt",		"enemy-hurt",
		"bird-hurt",	"coulter",		"owl",			"alethio-correct","alethio-wrong",
		"switch",		"iorek-attack",	"pan-attack",	"icebear-attack","monkey-attack",
		"lyra-attack"
	};
	private final Player[] players=new Player[sfxNames.length];
	private Player musicPlayer;
	
	private String currentTune=null;
	private Player currentSfx=null;
	/**
	 * A lower number wins. The value 255 only stands at start or after stop, when currentSfx is
	 * also null and the check is skipped.
	 */
	private int currentSfxPriority=255;

	public final void InitClass(CompassMIDlet compassMIDlet)
	{
		game = compassMIDlet.game;

		for (int loop=0;loop<players.length;loop++)
		{
			players[loop]=Manager.createPlayer(sfxNames[loop]+".amr","audio/amr");
			Manager.setRestore(players[loop],false);
		}
	}

	public final void startTune()
	{
		startTune("t",false);
	}
	public final void startTune(String tune,boolean loop)
	{
		if (game.music==0)
		{
			return;
		}

		// Tune names are compared by reference, so passing the string that is already current does
		// not restart the tune.
		if (currentTune!=tune)
		{
			Manager.stop();
			currentTune=tune;
			musicPlayer=Manager.createPlayer(tune+".mid","audio/midi");
			Manager.play(musicPlayer,loop);
		}
	}

	public final void playSFX(int id)
	{
		if (game.music==0)
		{
			return;
		}

		//delete any music
		if (currentTune!=null)
		{
			Manager.stop();
			currentTune=null;
			musicPlayer=null;
		}
		
		int priority=(id>>5);

		if (currentSfx!=null)
		{
			// A new effect with a larger priority number is dropped only while something is still
			// playing. An equal or smaller number, such as SFX_VICTORY with priority 0, always
			// interrupts.
			if (priority > currentSfxPriority)
			{
				if (isPlaying())
				{
					return;
				}
			}
		}

		id&=31;
		currentSfx=players[id];
		currentSfxPriority=priority;
		Manager.play(currentSfx,false);
	}

	public final boolean isPlaying()
	{
		if (Manager.getState()==1)
		{
			return true;
		}
		return false;
	}
	public final boolean isOpenDoorPlaying()
	{
		if (isPlaying())
		{
			// Compares against the player of the most recently started effect, so this is true
			// only if that effect was open-door.
			if (currentSfx==players[SFX_OPENDOOR&31])
			{
				return true;
			}
		}
		return false;
	}

	public final void stop()
	{
		Manager.stop();
		currentTune=null;
		currentSfx=null;
		currentSfxPriority=255;
		musicPlayer=null;
	}
}
