/*
 * Keeps one static array of media players: load fills the WAV slots first and the MIDI slots after
 * them, and playWav and playMidi map their own index ranges onto that array. play starts a sound
 * only when the last started sound is no longer running, and records it so stopCurrent can stop
 * it; release stops and closes every player. The constructor must set the MIDlet before load, and
 * load must run before play or release, since those index the array.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

class SoundManager
{
	private static MIDlet midlet;
	private static Player[] players; 
	private static int currentIndex;
	private static int wavCount;
	private static int midiCount;
	private static boolean enabled;
	private static boolean loaded;
	
	public SoundManager(MIDlet mid)
	{
		midlet = mid;
		currentIndex = -1;
		wavCount = 0;
		midiCount = 0;
		enabled = true;
		loaded = false;
		
	}
	
	public static void setEnabled(boolean en)
	{
		enabled = en;
	}
	
	public static void load(String[] wav, int w, String[] midi, int m)
	{
	
		int i;
		try
		{
			players = new Player[w + m];

			for(i=0; i<w; i++)
			{
				try
				{
					// A missing or unreadable WAV leaves only its own slot null, and play skips
					// null slots.
					players[i] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/" + wav[i] + ".wav"), "audio/x-wav");
				}
				catch(Exception e)
				{
					players[i] = null;
				}
			}
			// One failing MIDI track drops all MIDI: midiCount becomes 0, so playMidi rejects
			// every index, but the slots filled before the failure keep their players.
			try
			{
				for(i=0; i<m; i++)
				{
					players[w + i] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/" + midi[i] + ".mid"), "audio/midi");
				}
			}
			catch(Exception e2)
			{
				m = 0;
			}
			
			for(i=0; i<w + m; i++)
			{
				try
				{
					// A null slot throws here, and the empty catch skips it.
					players[i].prefetch();
				}
				catch(Exception ex)
				{
					
				}
			}
			wavCount = w;
			midiCount = m;
		}
		catch(Exception e)
		{
		}
		loaded = true;
	}
	
	public static boolean hasMidi()
	{
		if(midiCount > 0)
			return true;
		return false;
	}
	
	private static void play(int i, boolean loop)
	{
		if(!enabled)
			return;
		if(players[i] != null)
		{
			try
			{
				// While the last started sound is still playing, a new request is dropped, not
				// queued or mixed.
				if(currentIndex >= 0 && players[currentIndex].getState() == Player.STARTED)
				{
					System.out.println("started");
				}
				else
				{
					if(players[i].getState() != Player.PREFETCHED)
					{
						players[i].prefetch();
					}
					// MIDI tracks restart from the beginning
					if(i >= wavCount && players[i].getState() == Player.PREFETCHED)
					{
						players[i].setMediaTime(0);
					}
					
					if(loop)
					{
						players[i].setLoopCount(-1);
					}
					else
					{
						players[i].setLoopCount(1);
					}	
					
					players[i].start();
					// Only a sound that started becomes the one stopCurrent stops.
					currentIndex = i;
				}
			}
			catch(Exception e)
			{ 
                            System.out.println("ex: " + e);
			}
		}
	}
		
	public static void playWav(int i, boolean loop)
	{
		if(i >= 0 && i < wavCount) play(i, loop);
	}
	
	public static void playMidi(int i, boolean loop)
	{
		// With 3 WAVs, playMidi(1) plays slot 4.
		if(i >= 0 && i < midiCount) play(i + wavCount, loop);
	}

	public static void stopCurrent()
	{
		try
		{
			if(currentIndex >= 0) players[currentIndex].stop();
			// Cleared after stopping, so a second stopCurrent does not stop that player again.
			currentIndex = -1;
		}
		catch(Exception e)
		{
		}
	}

	public static void release()
	{
		try
		{
                        // Every slot, so MIDI players made before a failed track are closed too.
                        for(int i=0; i<players.length; i++)
                       {
                               if(players[i] == null)
                                       continue;
                               players[i].stop();
                               players[i].close();
                               players[i] = null;
                       }
		}
		catch(Exception e)
		{
		}
		loaded = false;
	}

}
