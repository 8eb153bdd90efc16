/*
 * Drives a game MIDlet: start shows the canvas and launches a thread whose loop passes collected
 * key actions to onAction, calls update, and requests a repaint only when dirty is set, sleeping
 * so each frame lasts about frameDelay milliseconds. Key callbacks on the UI thread write
 * pressedAction, releasedAction and heldAction, which the loop reads and clears. paint sets
 * painting so the loop can wait briefly for a frame to finish drawing. Screens change through
 * setScreen, which calls onLeave and then onEnter around the new screenId. Static helpers keep one
 * MIDI Player for music, and the record helpers load and save byte-array records, falling back to
 * defaults set through setRecords.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas
extends FullCanvas
implements Runnable
{

	private MIDlet midlet;
	public long frameDelay;

	private long frameTime;
	private boolean running = false;
	private boolean paused, painting;

	public int width;
	public int height;
	public boolean dirty;
	public boolean needsUpdate;

	public Font font;
	public int fontHeight;

	public int pressedAction;
	public int releasedAction;
	public int heldAction;
	private boolean actionHeld;
	private int lastAction;
	private int savedAction;
	public int lastKeyCode;
	
	public int screenId;
	public int currentScreen;

	private byte[][] defaultRecords;
	public final MIDlet getMidlet() {
		return midlet;
	}
	/**
	 * On the first call it stores the MIDlet and runs init before showing the canvas, so size,
	 * font and actions are ready, then starts the loop thread. Later calls only reset input and
	 * pause state, and the running thread stays in place.
	 */
	public void start(final MIDlet parent) {
		try {
			if (!running) {
				midlet = parent;
				init();
				Display.getDisplay(midlet).setCurrent(this);
				running = true;
				paused = false;
				painting = false;
				new Thread(this).start();
			} else {
				reset();
			}
		} catch (RuntimeException e) { logError(e); }
	}
	public void pause() { paused = true; }
	/**
	 * Drops pending actions and forces a redraw; showNotify calls it, so input from before the
	 * canvas was hidden is discarded.
	 */
	public void reset() {
		dirty = true;
		needsUpdate = true;
		pressedAction = -1;
		releasedAction = -1;
		heldAction = -1;
		actionHeld = false;
		paused = false;
		painting = false;
	}
	/**
	 * The loop sees the cleared flag at the top of its next pass, leaves, and then calls
	 * notifyDestroyed.
	 */
	public void stop() { running = false; }
	public final void hideNotify() { pause(); }
	public final void showNotify() { reset(); }
	public final void run() {
		// Counts consecutive passes skipped while a paint runs. After three skips the loop goes on
		// anyway, so with frameDelay 100 a slow paint delays a frame by at most three 50 ms
		// sleeps.
		int skipped = 0;
		while (running) {
			try {
				if (paused) {
					Thread.sleep(frameDelay);
					continue;
				} else if (painting && skipped < 3) {
					++skipped;
					Thread.sleep(frameDelay / 2);
					continue;
				} else skipped = 0;
				if (heldAction == -1) actionHeld = false;
				// A fresh press or release fires onAction once. On the next pass a still-held key
				// only sets actionHeld, and from then on onAction repeats every frame until the
				// release sets heldAction to -1.
				if ((actionHeld && (heldAction != -1)) ||
					(pressedAction != -1) ||
					(releasedAction != -1)) {
					onAction();
					pressedAction = -1;
					releasedAction = -1;
				} else if (heldAction != -1) actionHeld = true;
				// Only update is timed, so its cost comes off the sleep. With frameDelay 100 and
				// update taking 30 ms the loop sleeps 70 ms, and never less than 10 ms when update
				// overruns.
				frameTime = System.currentTimeMillis();
				update();
				frameTime = System.currentTimeMillis() - frameTime;
				if (dirty) {
					dirty = false;
					repaint();
				}
				long sleepTime = frameDelay - frameTime;
				if (sleepTime < 10) sleepTime = 10;
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) { logError(e); } catch (RuntimeException e) { logError(e); }
		}
		midlet.notifyDestroyed();
	}

	/**
	 * A 100 ms frame gives about ten updates a second. Screen -1 is left on the first update,
	 * which moves to screen 0.
	 */
	public void init() {
		frameDelay = 100;
		width = getWidth();
		height = getHeight();
		dirty = true;
		needsUpdate = true;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		pressedAction = -1;
		releasedAction = -1;
		heldAction = -1;
		actionHeld = false;
		lastAction = -1;
		savedAction = -1;
		setScreen(-1);
	}

	/**
	 * The clip is reset after render so a screen that narrows it does not affect the next paint.
	 * finally clears painting even when render throws, so the loop does not keep waiting on a
	 * paint that has ended.
	 */
	public final void paint(Graphics g) {
		try {
			painting = true;
			g.setClip(0, 0, width, height);
			g.setFont(font);
			render(g);
			g.setClip(0, 0, width, height);
		} catch (RuntimeException e) { logError(e); } finally { painting = false; }
	}

	// Progress through the key sequence * # 0 0 8, which flips the cheatMode flag.
	public static int keySequence = 0;
	public static boolean cheatMode = false;

	public final void keyPressed(int keyCode) {
		// A star always restarts the match at step 1, and any key out of order sets it back to 0.
		// Reaching step 5 toggles the flag and starts the match over.
		if (keyCode == Canvas.KEY_STAR) keySequence = 1;
		else if (keyCode == Canvas.KEY_POUND && keySequence == 1) keySequence = 2;
		else if (keyCode == Canvas.KEY_NUM0 && keySequence == 2) keySequence = 3;
		else if (keyCode == Canvas.KEY_NUM0 && keySequence == 3) keySequence = 4;
		else if (keyCode == Canvas.KEY_NUM8 && keySequence == 4) keySequence = 5;
		else keySequence = 0;
		if (keySequence == 5) {
			cheatMode = !cheatMode;
			keySequence = 0;
		}
		try {
			lastKeyCode = keyCode;
			final int action = toGameAction(keyCode);
			// An unmapped key (action 0) replaces a pending press only if none is waiting, so it
			// cannot hide a mapped press that the loop has not yet read.
			if ((pressedAction == -1) || (action != 0)) {
				pressedAction = action;
				heldAction = action;
			}
		} catch (RuntimeException e) { logError(e); }
	}
	public final void keyReleased(int keyCode) {
		try {
			lastKeyCode = keyCode;
			final int action = toGameAction(keyCode);
			// heldAction is cleared only when the released key matches it, so releasing one key
			// while another stays down keeps the other key repeating.
			if ((releasedAction == -1) || (action != 0)) {
				releasedAction = action;
				if (heldAction == action) heldAction = -1;
			}
		} catch (RuntimeException e) { logError(e); }
	}
	// Maps a key code to the game's own action code, 0 when the key is unused.
	private int toGameAction(int keyCode) {
		// Codes -6 and -7 give 1 and 2. Digits are matched before getGameAction, so a digit that
		// the device also maps to a direction, such as 2 for UP, yields 12 and not 3.
		final int lsoftkey = -6;
		final int rsoftkey = -7;
		if (keyCode == lsoftkey) return 1;
		else if (keyCode == rsoftkey) return 2;
		switch (keyCode) {
			case Canvas.KEY_STAR:  return 8;
			case Canvas.KEY_POUND: return 9;
			case Canvas.KEY_NUM0:  return 10;
			case Canvas.KEY_NUM1:  return 11;
			case Canvas.KEY_NUM2:  return 12;
			case Canvas.KEY_NUM3:  return 13;
			case Canvas.KEY_NUM4:  return 14;
			case Canvas.KEY_NUM5:  return 15;
			case Canvas.KEY_NUM6:  return 16;
			case Canvas.KEY_NUM7:  return 17;
			case Canvas.KEY_NUM8:  return 18;
			case Canvas.KEY_NUM9:  return 19;
		}
		// Only keys not matched above reach getGameAction: directions and fire map to 3 to 7, and
		// everything else gives 0.
		keyCode = getGameAction(keyCode);
		switch (keyCode) {
			case Canvas.UP:    return 3;
			case Canvas.DOWN:  return 4;
			case Canvas.LEFT:  return 5;
			case Canvas.RIGHT: return 6;
			case Canvas.FIRE:  return 7;
		}
		return 0;
	}

	public final void setScreen(int id) {
		// While onLeave and onEnter run, currentScreen is -2, so a render during the change sees
		// neither the old id nor the new one. screenId already holds the new id when onEnter runs.
		// gc runs after onLeave, so what the old screen dropped can be reclaimed before the new
		// screen loads.
		currentScreen = -2;
		onLeave();
		System.gc();
		this.screenId = id;
		onEnter();
		currentScreen = id;
		dirty = true;
		needsUpdate = true;
	}
	public void onEnter() {}
	public void onLeave() {}
	public void onAction() {}
	public void update() {
		switch (screenId) {
			case -1:
				setScreen(0);
				break;
		}
	}
	public void render(Graphics g) {
		switch (currentScreen) {
			case -1:
				g.setColor(0xffffff);
				g.fillRect(0, 0, width, height);
				break;
		}
	}

	public final void logError(Exception e) {
	}

    public static final GameScreen getState()
    {
        // The instance is created on first use and shared afterwards; state is public, so it can
        // also be replaced directly.
        if(state == null) {
            state = new GameScreen();
        }
        return state;
    }

    public static GameScreen state;


    /**
     * Only one Player exists at a time, and musicId and loopCount keep the last request so
     * restartMusic can rebuild it.
     */
    private static Player musicPlayer = null;
    private static int musicId = -1;
    private static int loopCount = 0;

    public static void playMusic(byte id, int loop)
    {
        //Check if the settings in the game allow sounds to be played
        if(!TennisScreen.soundOn)
        {
            return;
        }
        
        //Don't play the song again if it's already playing
        if(musicId == id && loop == -1 && musicPlayer != null)
        {
            return;
        }

        musicId = id;
        loopCount = loop;

        //Close our music player
        if(musicPlayer != null)
        {
            try
            {
                // stop is called only on a started player; deallocate and close then run in either
                // case.
                if(Player.STARTED == musicPlayer.getState())
                {
                    musicPlayer.stop();
                }
            }
            catch(Exception e)
            {

            }
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        }

        //Open our music player
        try
        {
            // The byte id forms the resource name, so id 3 loads "/3.mid". setLoopCount(-1) makes
            // the song repeat without end.
            musicPlayer = Manager.createPlayer(new String().getClass().getResourceAsStream("/" + id + ".mid"), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(loop);
            musicPlayer.start();
        }
        catch (Exception e)
        {

        }
    }

    public static void stopMusic()
    {
        //Close our music player
        if(musicPlayer != null)
        {
            try
            {
                if(Player.STARTED == musicPlayer.getState())
                {
                    musicPlayer.stop();
                }
            }
            catch(Exception e)
            {

            }
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        }

        // Clearing musicId means a later restartMusic does nothing.
        musicId = -1;
        loopCount = 0;
    }

    public static void playMusicLoop(byte id)
    {
        //Check if the settings in the game allow sounds to be played
        if(!TennisScreen.soundOn)
        {
            return;
        }

        // Passing -1 makes the song loop, and a repeat call for the same song is ignored.
        playMusic(id, -1);
    }

    public static void stopMusicOnce()
    {
        //Close our music player
        if(musicPlayer != null)
        {
            try
            {
                if(Player.STARTED == musicPlayer.getState())
                {
                    musicPlayer.stop();
                }
            }
            catch(Exception e)
            {

            }
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        }

        // A looping song (loopCount -1) keeps its id so restartMusic can bring it back, while a
        // one-shot song is forgotten.
        if(loopCount != -1)
        {
            musicId = -1;
        }
    }

    public static void restartMusic()
    {
        //Check if the settings in the game allow sounds to be played
        if(!TennisScreen.soundOn)
        {
            return;
        }

        //Nothing to restart if no song has been set
        if(musicId == -1)
        {
            return;
        }

        //Close our music player
        if(musicPlayer != null)
        {
            try
            {
                if(Player.STARTED == musicPlayer.getState())
                {
                    musicPlayer.stop();
                }
            }
            catch(Exception e)
            {

            }
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        }

        //Open our music player
        try
        {
            // The player is rebuilt from the remembered id and loop count, for example after
            // stopMusicOnce.
            musicPlayer = Manager.createPlayer(new String().getClass().getResourceAsStream("/" + musicId + ".mid"), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(loopCount);
            musicPlayer.start();
        }
        catch (Exception e)
        {

        }
    }

    //**************************************
    //Recordstore methods
    //**************************************

    public final void setRecords(byte[][] def ) {
      // The table is kept as given: saveRecords may write into it, and initRecordStore copies all
      // of it into a new store.
      defaultRecords = def ;
    }

    public final void loadRecords(byte[][] recs, int index ) {
      RecordStore rs = null ;
      try {
        rs = RecordStore.openRecordStore( "x" , false );
        for (int i = 0; i < recs.length; i++) {
        	// Record ids start at 1, so index 2 with three entries reads records 3, 4 and 5.
        	recs[i] = rs.getRecord(index + i + 1);
		}
      } catch( RecordStoreNotFoundException e ) {
        // If the store does not exist yet, values come from defaultRecords at index + i, and the
        // store is then created from the whole default table.
        for (int i = 0; i < recs.length; i++) recs[i] = defaultRecords[index + i];
        initRecordStore() ;
      } catch( RecordStoreException e ) {
        logError(e);
      } finally {
        try { if( rs != null ) rs.closeRecordStore(); } catch( Exception e ) { logError(e); }
      }
    }

    public final void saveRecords(byte[][] recs, int index) {
      RecordStore rs = null ;
      try {
        rs = RecordStore.openRecordStore( "x" , false );
        for (int i = 0; i < recs.length; i++) {
          rs.setRecord(index + i + 1, recs[i], 0, recs[i].length );
        }
      } catch( RecordStoreNotFoundException e ) {
        // When the store is missing, the values go into the default table first, so the new store
        // seeded from that table holds them.
        for (int i = 0; i < recs.length; i++) defaultRecords[index + i] = recs[i];
        initRecordStore() ;
      } catch( RecordStoreException e ) {
        logError(e);
      } finally {
        try { if( rs != null ) rs.closeRecordStore(); } catch( Exception e ) { logError(e); }
      }
    }

    private void initRecordStore() {
      RecordStore rs = null ;
      try {
        rs = RecordStore.openRecordStore( "x" , true );
        // Entries are added in order, so in the new store entry k gets record id k + 1, which is
        // the numbering that load and save use.
        for (int i = 0; i < defaultRecords.length; i++) {
          rs.addRecord( defaultRecords[i], 0, defaultRecords[i].length );
        }
      } catch( RecordStoreException e ) {
        logError(e);
      } finally {
        try { if( rs != null ) rs.closeRecordStore(); } catch( Exception e ) { logError(e); }
      }
    }

    public final void writeInt( int i , byte[] b , int o ) {
      // Stores i big-endian in b[o] to b[o+3]; for example, 0x01020304 gives bytes 1, 2, 3, 4.
      b[ o + 0 ] = (byte)( ( 0xff000000 & i ) >> 24 );
      b[ o + 1 ] = (byte)( ( 0x00ff0000 & i ) >> 16 );
      b[ o + 2 ] = (byte)( ( 0x0000ff00 & i ) >> 8 );
      b[ o + 3 ] = (byte)( ( 0x000000ff & i ) );
    }
    /**
     * Inverse of writeInt. Masking with 0xff stops sign extension, so a stored byte of -1 adds 255
     * and does not set all the high bits.
     */
    public final int readInt ( byte[] b , int o ) { return ( 0xff & b[ o + 0 ] ) << 24 | ( 0xff & b[ o + 1 ] ) << 16 | ( 0xff & b[ o + 2 ] ) << 8 | ( 0xff & b[ o + 3 ] ); }


}
