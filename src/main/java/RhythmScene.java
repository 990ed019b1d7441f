/*
 * Runs a small rhythm game as a state machine with three screens: a menu (12), a game screen (41)
 * and a result screen (46). enterState initialises a screen only when nextState differs from
 * currentState, while updateState, render and keyPressed dispatch on currentState and, inside the
 * game, on stage: 30 rising taps, 32 a scrolling grid swept by a cursor, 35 notes converging on a
 * target. Each mode turns elapsed milliseconds since startTime into a beat number by dividing by
 * the track's tempo, spawns or checks notes from the chart or grid at that beat, and moves notes
 * by interpolating over trackDuration. Hits and misses feed shared counters, the streak, the score
 * and the fever gauge. pause and resume shift all stored timestamps so timing continues across a
 * pause.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RhythmScene
{	
	/**
	 * Owning canvas; the scene reads and writes its shared state directly (bubbles, menu, music
	 * player arguments, stage and music indices).
	 */
	public GameCanvas game;
	
    /**
     * Static, so any code can request a screen; it only takes effect at the next enterState call.
     */
    public static int nextState;
    /**
     * Setting this to -1 forces the next enterState to re-run initialisation even when the same
     * state is requested again.
     */
    public static int currentState;
    /**
     * pause sets it and initGame clears it; while it is true updateGame returns before any timing
     * or note work.
     */
    private static boolean paused = false;
    
    /**
     * Copied from game.stageId in initGame; 30, 32 and 35 select the tap, slide and fall modes,
     * and other values leave the game screen with no mode logic.
     */
    public byte stage;	
    public Image backgrounds[];
    public Image sprites[];
	public Image thumbnails[];
	public Image noteImages[];
	
	/**
	 * Advanced once per unpaused game update and wrapped to 0 past 65534; it times the start-up
	 * text, sprite animation frames and blinking.
	 */
	private int frameCounter;
	/**
	 * Zeroed by enterState and advanced by every updateState whatever the screen; the menu's retry
	 * load steps and the finishing animation count on it starting from 0.
	 */
	private int tick;
    private int menuCount;
    /**
     * Kept at 0 or above by addScore.
     */
    public int score;

    /**
     * Last beat the tap or fall mode acted on; notes spawn only when the newly computed beat
     * differs from it.
     */
    private int beatIndex;


    private int noteWidth;
    private int noteHeight;
    private int buttonWidth;
    private int buttonHeight;

    /**
     * Set when menu item 1 is confirmed; it switches paintMenu to the retry text and makes
     * updateMenu run its load sequence.
     */
    private boolean retrying;
    /**
     * Set by resetRound and cleared by paintGame once frameCounter passes 30.
     */
    private boolean showGo;
    /**
     * While true, updateGame does nothing and paintGame raises sprites[2] and, once tick exceeds
     * 25, requests canvas state 42.
     */
    private boolean finishing;
    private Random random;

    // score values used for hits, misses and held notes
    private int hitPoints[] = { 20, 50, 100, 5 };

    // beat length in ms for each music track
    private static int tempos[] = { 250, 234, 125, 250, 200, 166 };
    
    /**
     * One byte per beat: 0 means no note, 1 to 4 a tap note, 5 or more a hold whose run of equal
     * bytes gives its length. Spawning zeroes the rest of a hold's run, so the array is changed
     * during play.
     */
    public byte chart[];        
    /**
     * Pixel travel distance: 130 for tap notes rising from the bottom, trackBase + 20 = 104 in
     * fall mode as the gap between the target and the side lanes.
     */
    private int trackLength;

    // note time
    public long startTime;
    /**
     * Holds the clock value taken by pause until resume turns it into the paused duration.
     */
    public long pauseTime;
    /**
     * True for exactly one fall update on each even beat change; paintFall uses it to pick the
     * note sprite's alternate frame.
     */
    private boolean swapFlag;

    // note generation and movement
    private int laneY;
    /**
     * Milliseconds a note takes to cover its track: 3500 in tap, 3000 in fall, and tempo * 8 in
     * slide, where it is the time to scroll one 8-beat column.
     */
    private int trackDuration;
    /**
     * Number of beats in one tap trackDuration, e.g. 3500 / 250 = 14; it scales how far past the
     * top a hold tail may go before it is removed.
     */
    private int stepMs;
    /**
     * Spawn times parallel to notes, same indices; positions are derived from them every update,
     * and resume shifts them by the paused duration.
     */
    private long noteStartTimes[];

    // notes[] fields:
    // [0]=lane  [1]=type  [2]=startX  [3]=startY
    // [4]=currentX(fall)  [5]=currentY  [6]=hold length  [7]=held flag


    public static boolean noteHeld; // whether currently holding the note
    /**
     * Frames of shake left; the hit methods return 5 on a press that took no note and 0 otherwise,
     * and updates count it down.
     */
    private byte shakeTimer;
    /**
     * Pressed tap lane plus one, so 0 means no button is down; paintTap shakes that button.
     */
    private byte activeButton;
    /**
     * Tap lane whose hold note is currently held; only a release on this lane resolves the hold.
     */
    private byte heldLane;
    /**
     * In slide mode this is a grid row (beat number) rather than a notes index.
     */
    private int heldNoteIndex; // index of note being held
    private long holdStartTime; // hold start timestamp

    private int gauge; // fever gauge, 0..100
    public static int targetX = 64; // target point X
    public static int targetY = 92; // target point Y
    private int trackBase = 84;

    /**
     * Fixed pool of note slots; null marks a free slot, so a full pool drops new notes.
     */
    private int notes[][];

    /**
     * Slide beat number, elapsed milliseconds divided by tempo; it indexes grid rows directly.
     */
    private int beatCount;
    
    /**
     * Clock value when the boost began, adjusted for pauses; 0 means no boost is running.
     */
    private long gaugeTimer;
	/**
	 * While true, positive score gains are doubled and addGauge outside stage 31 adds nothing.
	 */
	private boolean boosted;
	/**
	 * Length of a boost in milliseconds; the gauge drains linearly to 0 over it.
	 */
	private static int gaugeDecayMs = 15000;
	public int hitCount;  // hit notes count
	public int spawnCount; // spawned notes count
	public int goodCount; // good hit count
	public int perfectCount; // perfect hit count
	public int missCount; // missed notes count
	public int bonusCount; // bonus count
	private int streak; // current hit streak
	public int bestStreak; // max hit streak
	/**
	 * Indexes the level name shown in the HUD and filters chart notes: a byte spawns only when its
	 * value modulo 4 is at most level + 1.
	 */
	public int level;    
    /**
     * How far the character sprite is slid in from the right edge, in pixels.
     */
    private int slideX;
    private boolean girlVisible;
    private int girlFrame;
    private byte girlAct;
    private byte girlFace;

    /**
     * Counts up to 3 after each menu move; cursor moves reset it to 0.
     */
    private int menuOffset;    
    private int menuY;
    /**
     * Reused per screen: 18 as menu row spacing, 60 as the horizontal gap between the two result
     * options.
     */
    public int rowHeight = 20;
    /**
     * Sprite-sheet row for each tap lane, used to pick the lane's note and tail graphics.
     */
    private byte laneOffsets[] = { 1, 0, 2 };

    /**
     * Added to elapsed time in tap mode, so a chart beat is acted on this many milliseconds before
     * the music reaches it, giving the note time to travel.
     */
    private int levelOffset;
    /**
     * Lead time per music track, indexed by game.musicIndex like tempos.
     */
    private int levelDelays[] = { 3300, 3400, 3300, 3300, 3450, 3400 };    
    /**
     * Beats per slide column.
     */
    private static byte gridRows = 8;
    /**
     * Pixel width of one slide column; the grid scrolls one column every trackDuration.
     */
    private static byte columnWidth = 38;
    /**
     * X of the visible slide grid, moving left from 12 as the grid scrolls.
     */
    private int gridLeft;
    /**
     * Total slide scroll in pixels since startTime.
     */
    private int scrollPos;
    /**
     * Pixels scrolled during the last update; paintGame shifts effect bubbles by it so they move
     * with the grid.
     */
    private int scrollDelta;
    /**
     * Y of the slide cursor, which sweeps down the column once per trackDuration.
     */
    private int cursorY; 
    /**
     * Slide notes, one row per beat: [0] sprite variant, [1] type (0 none, 5 or more hold), [2]
     * hold length in beats, [3] state (0 pending, 1 done, 2 held, 3 good, 4 perfect), [4] frames
     * left to show a result.
     */
    public byte grid[][];    
    /**
     * Used two ways: in slide mode the index of the current column, elsewhere the bubble slot of
     * the running hold effect, or -1 after resolveHold.
     */
    private int activeSlot;      
    private int tileSpan = 23;
    private int tileHeight = 13;
    private int tileWidth = 6;
    /**
     * Centres a tileWidth strip inside a tileSpan tile: (23 - 6 + 1) >> 1 = 9.
     */
    private int tileOffset = (tileSpan - tileWidth + 1) >> 1;

	/**
	 * Rating text drawn beside the matching bubble effect; set by placeHit and cleared when that
	 * bubble ends.
	 */
	private String effectText;
    private int effectX;
    private int effectY;    
    
    /**
     * Returns a fall-mode start x for lane 0 (centre), 1 (left) or 2 (right); any other lane gives
     * 0. Mode 1 adds jitter, anything else gives the exact lane position, which paintFallNote
     * needs to recognise a hold's direction.
     */
    private int laneX(int lane, int mode)
	{
    	int x = 0;
		if (mode == 1)
        {
            if (lane == 0)
            {
                // Java's remainder keeps the sign, so this spreads lane 0 over targetX - 19 to
                // targetX + 19.
                x = targetX + random.nextInt() % 20;
            }
            else if (lane == 1)
            {
                // Jitter only pulls a left start inward: with trackLength 104 the x lies between
                // -40 and -31.
                x = targetX - trackLength + Math.abs(random.nextInt() % 10);
            }
            else if (lane == 2)
            {
                x = targetX + trackLength - Math.abs(random.nextInt() % 10);
            }
        }
        else
        {
            // Exact positions; paintFallNote compares a hold's start x against exactly these
            // values.
            if (lane == 0)
                x = targetX;
            else if (lane == 1)
            {
                x = targetX - trackLength;
            }
            else if (lane == 2)
            {
                x = targetX + trackLength;
            }
        }
        return x;
	}  
    
    /**
     * Drops images and closes the music. stop runs before close only when the volume is above 0.
     */
    public void release()
	{
        System.out.println("game close =====");
	    backgrounds = null;
		
	    noteImages = null;
		thumbnails = null;
		sprites = null;
		
	    // Clears the canvas's background image and releases and drops its board, since this scene
	    // owns them while it runs.
	    game.backgroundImage = null;
	    
	    if (game.board != null)
	    {
	        game.board.release();
	        game.board = null;
	    }

	    // Player shutdown as in initMenu: set the music argument, stop only with volume above 0,
	    // close, and drop the reference.
	    game.musicArgs[0] = 1;
	    if (GameCanvas.bgmPlayer != null)
	    {
	        if (game.volume > 0)
	        {
	            GameCanvas.bgmPlayer.stop();
	        }
	        GameCanvas.bgmPlayer.close();
	        GameCanvas.bgmPlayer = null;
	    }
	    // Requests collection now that images and the player are unreferenced.
	    System.gc();
	}
    
    /**
     * currentState -1 with nextState 41 makes the first enterState call run initGame.
     */
    public RhythmScene(GameCanvas game)
    {
    	this.game = game;
        this.random = new Random();        
        currentState = -1;
        setNextState(41); 
    }
    
    /**
     * Only records the request; enterState applies it.
     */
    public static void setNextState(int nextState)
	{
	    RhythmScene.nextState = nextState;
	}

	/**
	 * Runs a screen's init only on a change of state, then records it; currentState is set after
	 * the init, so init code still sees the previous screen. Unknown states are recorded without
	 * any init.
	 */
	public final void enterState()
	{	
		if (nextState == currentState)
	    {
	        return;
	    }
	    
	    // Zeroed before init so menu and finishing sequences that count ticks start from the first
	    // update.
	    tick = 0;
	    
	    switch (nextState)
        {
	    case 12: // menu
            initMenu();            
            break;

        case 46: // result
            initResult();
            break;

        case 41: // game
            initGame();
            break;

        default:
        }        
        currentState = nextState;		
	}

	/**
	 * Advances tick, then runs the per-frame logic; the result screen has no update step and only
	 * reacts to keys and painting.
	 */
	public final void updateState()
	{	
		tick++;
	
	    // Wraps so tick stays small; frame timings using it restart after 65535 updates.
	    if (tick > 65534)
	    {
	        tick = 0;
	    }
	
	    switch (currentState)
	    {	        
        case 12: 
            updateMenu();
            break;

        case 41: 
        	updateGame();
            return;
	    }
	}

	/**
	 * Menu and result share a full 128 x 160 fill before their own drawing; the game screen paints
	 * everything itself.
	 */
	public final void render(Graphics g)
	{
	    switch (currentState)
	    {	
	    case 12: case 46: 
	        g.setColor(0xE292FF);
	        g.fillRect(0, 0, 128, 160);
	        if (currentState == 12)
	        {
	            paintMenu(g);
	            return;
	        }
	        if (currentState == 46)
	        {
	            paintResult(g);
	            
	        }
	        break;

        case 41:
        	paintGame(g);
            return;

	    default:
	    }	
	}

	/**
	 * In the game the mode handler sees the key first, then the two global keys are checked, so a
	 * boost key also reaches the mode handler.
	 */
	public final void keyPressed(int code)
	{
		switch (currentState)
        {
		case 12: 
			handleMenuKey(code);
			return;

        case 41:
            switch (stage)
            {
            case 30:
            	onTapKey(code);
                break;

            case 32:
            	onSlideKey(code);
                break;

            case 35:
            	onFallKey(code);
                break;

            default:
               
            }

            // Starts a boost only with a full gauge; updateGauge then drains the gauge over
            // gaugeDecayMs.
            if ((code == 10) && (gauge >= 100))
            {
                gaugeTimer = System.currentTimeMillis();
                boosted = true;
            }

            // Leaves to the menu, whose init pauses timing and closes the music.
            if (code == 7)
            {
                setNextState(12);
                return;
            }
            break;
        case 46: 
            handleResultKey(code);
            break;

        default:
    	}	
	}

	/**
	 * Dispatches on game.stageId, while keyPressed dispatches on stage, the copy taken in
	 * initGame.
	 */
	public final void keyReleased(int code)
	{
		 switch (currentState)
		 {
		 case 41:
		        switch (game.stageId)
		        {
		        case 30:
		        	onTapRelease(code);
		            return;

		        case 31:
		        	return;

		        case 32:
		        	onSlideRelease(code);
		            return;

		        case 33:
		        	return;

		        case 34:
		        	return;

		        case 35:
		        	onFallRelease(code);
		        	return;

		        default:
		        	return;
		        }

		    default:
		    }

	}
	
	/**
	 * Resets score, gauge, boost and pause state, clears effect bubbles and round counters, then
	 * runs the mode's own init. initFall sets startTime itself; tap and slide use the startTime
	 * already stored, as set by resetStartTime.
	 */
	private void initGame()
    {
	    frameCounter = 0;	    

        game.clearFlags();
        game.setFlag(3);

        // Fixes the mode for the whole round; later changes to game.stageId do not alter update or
        // paint dispatch.
        stage = game.stageId;
        
        paused = false;
        swapFlag = false;
        boosted = false;
        gaugeTimer = 0L;
        gauge = 0;
        score = 0;
        beatIndex = 0;
        activeSlot = 0;
        girlVisible = false;

        resetBubbles();
        resetRound();

        switch (stage)
        {
        case 30: 
            initTapLevel();
            break;

        case 31:
            break;

        case 32: 
            initSlide();
            break;

        case 33:
            break;

        case 34:
            break;

        case 35:
        	initFall(); 
            break;
            }
    }
	
	/**
	 * Tap and slide measure every beat from this instant, so it has to be taken when the music
	 * starts.
	 */
	public final void resetStartTime()
    {
	    this.startTime = System.currentTimeMillis();
    }
	
	/**
	 * Runs one game frame: gauge drain and character timer, then the mode update. Nothing moves
	 * while paused or finishing, frameCounter included.
	 */
	private void updateGame()
    {
        if (paused)
        {
            return;
        }
       
        if (finishing)
        {
        	return;
        }

        frameCounter++;

        if (frameCounter > 65534)
        {
            frameCounter = 0;
        }

        updateGauge();
        updateGirl();

        switch (stage)
        {
        case 30: 
            updateTap();
            break;

        case 31: 
            break;

        case 32:
            updateSlide();
            break;

        case 33:
            break;

        case 34:
            break;

        case 35:
        	updateFall();
            break;
        }
    }
	
	
	  /**
	   * Restarts the character's 50-frame appearance, cutting short any one already showing.
	   */
	  private void spawnGirl(int act, int face)
      {   System.out.println("add girl act : "+act);	
    	slideX = 0;
        girlVisible = true;
        girlFrame = 0;
        girlAct = (byte)act;
        girlFace = (byte)face;
      }
	
	  /**
	   * Keeps the character for 50 update frames, then hides it.
	   */
	  private void updateGirl()
      {
          if (girlVisible)
          {
              if (girlFrame < 50)
              {
                  girlFrame++;
                  return;
              }
              girlVisible = false;
          }
      }
	  
	  /**
	   * slideX is set after drawing, so each frame uses the previous frame's value. Frames 0 to 7
	   * slide in at 5 px a frame, reaching 35 at frame 7, the offset stays there until frame 42,
	   * and frames 43 to 49 slide out, e.g. frame 45 gives (50 - 45) * 5 = 25.
	   */
	  private void paintGirl(Graphics g)
      {
          if (girlVisible)
          {
              game.paintCharacter(g, 128 - slideX, 95, girlFace, girlAct);
              // Lines are drawn only in the middle frames for acts 3 and 4, the streak milestones.
              if (girlFrame < 8)
              {
                  slideX = girlFrame * 5;
                  return;
              }
              if (girlFrame > 42)
              {
                  slideX = (50 - girlFrame) * 5;
                  return;
              }
              if ((girlAct == 3) || (girlAct == 4))
              {
                  g.setClip(0, 0, 128, 160);
                  TextDrawer.drawText(g, Strings.girlLines[GameCanvas.regionIndex], 50, 130, 0, 16716032);
              }
          }
      }
	  
	  /**
	   * Drains the gauge only during a boost; when the boost runs out the gauge keeps its last
	   * value and boosting ends.
	   */
	  private void updateGauge()
      {
          if (gaugeTimer == 0L)
          {
              return;
          }
          if ((System.currentTimeMillis() - gaugeTimer) > gaugeDecayMs)
          {
              gaugeTimer = 0L;
              boosted = false;
              return;
          }
          // Linear drain: 7500 ms into a 15000 ms boost gives 100 - 750000 / 15000 = 50.
          gauge = 100 - ((int)(System.currentTimeMillis() - gaugeTimer) * 100 / gaugeDecayMs);
      }
	  
	  /**
	   * Paints the mode's scene, then effect bubbles with their rating text on top, then the
	   * start-up text and the finishing animation last.
	   */
	  private void paintGame(Graphics g)
    {
	    int i;
	    
        switch (stage)
        {
        case 30:
            paintTap(g);
            break;

        case 32:
            paintSlide(g);
            break;

        case 35:
        	paintFall(g);
            break;
        }

        for (i = 0; i < game.bubbles.length; i++)
        {
            if (game.bubbles[i].state != 0)
            {
            	// In slide mode bubbles are moved with the grid's scroll so effects stay on their
            	// notes.
            	if(stage == 32)
            		game.bubbles[i].shift(-scrollDelta, 0);
                game.bubbles[i].update();
                game.bubbles[i].paint(g, 0, 0);
                
                // Rating bubbles (codes 87 to 89) in phase 0 carry effectText; it is dropped once
                // update has ended that bubble.
                if ((game.bubbles[i].phase == 0) && ((game.bubbles[i].code >= 87) && (game.bubbles[i].code <= 89)))
                {
                    if (game.bubbles[i].state == 0)
                    {                       
                        effectText = null;
                    }
                    else
                    {
                        if (effectText != null)
                        {
                            g.setClip(0, 0, 128, 160);
                            TextDrawer.drawText(g, effectText, effectX, effectY, 17, 0xFF0000);
                        }
                    }
                }
            }
        }
        
        // frameCounter 4 to 19 shows the localised text, 21 onward shows "GO", and the flag clears
        // after drawing at 31, so "GO" lasts frames 21 to 31.
        if (showGo)
        {
            g.setClip(0, 0, 128, 160);
            if ((frameCounter > 3) && (frameCounter < 20))
            {
                TextDrawer.drawText(g, Strings.goText[GameCanvas.regionIndex], 64, 90, 17, 0xFF);
            }            
            if ((frameCounter > 20) && (frameCounter < 40))
            {
                TextDrawer.drawText(g, "GO", 64, 90, 17, 0xFF);
            }            
            if (frameCounter > 30)
            {
                showGo = false;
            }
        }
        // Uses tick rather than frameCounter because updateGame stops advancing frameCounter while
        // finishing is set.
        if (finishing)
        {
            g.setClip(0, 120, 128, 50);
            // Rises 5 px a tick from y = 180 and settles at 130 from tick 10 on.
            g.drawImage(sprites[2], 64, 180 - ((tick < 10) ? (tick * 5) : 50), 17);
            if (tick > 25)
            {
                finishing = false;
                GameCanvas.gameStarted = false;
                GameCanvas.requestState(42);
            }
        }
    }
	
	 /**
	  * Starts an effect in the first free bubble; if none is free nothing is shown. Only the first
	  * free slot is used and the method returns after it.
	  */
	 private void placeHit(byte state, int code, int x, int y)
     {
	      int i = 0;
	      while (i < game.bubbles.length)
	      {
	          if (game.bubbles[i].state != 0)
	          {
	              i++;
	              continue;
	          }
	          // Effect states 7 to 22 and 24 allow one instance at a time: the previous one at
	          // activeSlot is reset and the new slot recorded.
	          if (((state >= 7) && (state <= 22)) || (state == 24))
	          {
	              game.bubbles[activeSlot].reset();
	              activeSlot = i;
	          }
	          // Hold-start effects (code 92) are recorded so the hold's release or replacement can
	          // reset them.
	          if (code == 92)
	          {
	              activeSlot = i;
	          }
	          game.bubbles[i].spawn(state, code, x, y);
	          // Only slide effects carry rating text; codes 87, 88 and 89 pick perfect, good or
	          // miss wording at the effect's position.
	          if (state == EffectIds.slideEffects[0])
	          {
	              if (code == 87)
	              {
	                  effectText = Strings.perfectText[GameCanvas.regionIndex];
	              }
	              else if (code == 88)
	              {
	                  effectText = Strings.goodText[GameCanvas.regionIndex];
	              }
	              else if (code == 89)
	              {
	                  effectText = Strings.missHitText[GameCanvas.regionIndex];
	              }
	              effectX = x;
	              effectY = y;
	              return;
	          }
	          return;
	      }
     }

    /**
     * Each bubble is reset so no effect from a previous round carries over.
     */
    private void resetBubbles()
    {
        for (int i=0; i < game.bubbles.length; i++)
        {
            game.bubbles[i].reset();
        }
    }
	
	/**
	 * Sets the canvas music and stage flags, then requests the game screen, whose initGame
	 * rebuilds the round.
	 */
	private void restartGame()
    {
	    game.musicPhase = 2;
	    game.musicArgs[0] = 0;
	    game.musicArgs[1] = 1;
	    game.stageReady = true;
	    setNextState(41); 
    }
	
	
    /**
     * Records the time only on the first call, so repeated pauses do not shorten the measured
     * duration.
     */
    public final void pause()
    {
        if (!paused)
        {
            pauseTime = System.currentTimeMillis();
            paused = true;
        }
    }

    /**
     * Turns the stored pause time into a duration and adds it to every timestamp the running mode
     * reads, e.g. paused at 10000 and resumed at 12500 shifts all of them by 2500 ms.
     */
    public final void resume()
    {
        pauseTime = System.currentTimeMillis() - pauseTime;
        System.out.println("set pause time===" + pauseTime);
        // Every mode computes beats from startTime, so this shift is what keeps the beat count
        // from jumping after a pause.
        startTime = startTime + pauseTime;
        if (boosted)
        {
        	gaugeTimer+=pauseTime;
        }
        // Tap and fall shift every note's spawn time so positions continue; slide derives
        // everything from startTime and needs nothing more.
        switch (stage)
        {
        case 30:
        case 35:
        	for (int i=0; i < noteStartTimes.length; i++)
            {
                noteStartTimes[i] = noteStartTimes[i] + pauseTime;
            }
            holdStartTime = holdStartTime + pauseTime;
            break;

        case 31:
        	holdStartTime+=pauseTime;
            break;

        case 32:
          
            break;

        case 33:
        	holdStartTime+=pauseTime;
            break;

        case 34:
        	
            break;
        }
    }

    /**
     * Loads menu images, pauses game timing and shuts down the music player the same way release
     * does, then resets selection, layout and the item list.
     */
    private void initMenu()
	{
	    game.dialogImages[0] = GameCanvas.resourceLoader.loadImage("dialog");	
	    game.barImage = GameCanvas.resourceLoader.loadImage("bar");	    
	    
	    pause();
	    game.musicArgs[0] = 1;	    
	    
	    if (GameCanvas.bgmPlayer != null)
	    {
	        if (game.volume > 0)
	        {
	            GameCanvas.bgmPlayer.stop();
	        }
	        GameCanvas.bgmPlayer.close();
	        GameCanvas.bgmPlayer = null;
	    }
	    game.clearFlags();
        game.setFlag(1);
        retrying = false;
	    GameCanvas.selectedIndex = 1;
	    menuY = 50;
	    rowHeight = 18;
	    game.viewWidth = 0;
	    game.viewHeight = 0;
	    game.transitionActive = true;	    
	    game.menuItems = Strings.stageNames[GameCanvas.regionIndex];
        menuCount = game.menuItems.length;
	}
	
	/**
	 * Each frame sets menu sizing and music phase; when retrying, ticks 1 to 4 spread the reload
	 * over four frames: parse the chart, prepare slide notes, open the player, then restart the
	 * game.
	 */
	private void updateMenu()
    {
        game.musicPhase = 1;        
        game.setMenuSize(100, 100, 6, tick);       
        
        if (menuOffset < 3)
        {
            menuOffset++;
           
        }

        // handleMenuKey zeroes tick on retry, so the next updateState makes tick 1 and the steps
        // run in order once each.
        if (retrying)
        {
            if (tick == 4)
            {
                restartGame();
                return;
            }
            if (tick == 1)
            {
                chart = GameCanvas.parseDigits(game.readIniText(1));
                return;
            }
            else  if (tick == 2)
            {
            	if(stage == 32) 
            		GameCanvas.prepareNotes();
            	return;
            }
            else if (tick == 3)
            {            	            
            	GameCanvas.bgmPlayer = new AudioPlayer("m", game.musicIndex, 1);
            	GameCanvas.bgmPlayer.setVolume(game.volume);            	
            }    
        }
    }
	
	/**
	 * Draws the panel and one bar per item, with the selected one (1-based selectedIndex) raised
	 * and marked by an arrow; while retrying only the retry text is shown.
	 */
	private void paintMenu(Graphics g)
    {
		int i;
		g.setClip(0, 0, 128, 160);	    
	   	    
	    if (!retrying)
	    {	
	        int iy = menuY;	       
	        // Panel height grows with the list: 10 + 18 * menuCount, e.g. 100 for five items.
	        GameCanvas.paintTiledPanel(g, game.dialogImages[0], 24, menuY-10, 10+rowHeight*menuCount, 17);
	        for (i = 0; i < menuCount; i++)
	        {	        	
	        	g.setClip(0, menuY+(i*rowHeight), 128, 10);	        	           
	            g.drawImage(game.barImage, 64, iy + (i * rowHeight), 17);	          	
	        	if(i == GameCanvas.selectedIndex - 1)
	        	{
	        		g.setClip(0, menuY+(i*rowHeight), 128, 10);
	        		g.drawImage(game.barImage, 66, iy + (i * rowHeight)-10, 17);
	        		// The arrow bobs by the frameAnim offsets, one step every 3 ticks, wrapping
	        		// over the table.
	        		int selectedY = menuY-8 +i*rowHeight +game.frameAnim[(tick / 3) % game.frameAnim.length];
	                game.paintArrow(g, 10, selectedY, 0);
	        	}
	        	
	        	
	        	g.setClip(0, menuY-3+i*rowHeight, 128, 20);
	        	TextDrawer.drawText(g, game.menuItems[i], 64, menuY-3+i*rowHeight, 17, 0); 
	           	        	            	       
	        }
	        
	    }
	    else
	    {
	    	g.setColor(0x0);
	    	g.drawString(Strings.retryText[GameCanvas.regionIndex], 64, 120, 17);
	    }
    }
	
	/**
	 * Ignores keys during a transition. Confirm keys act on the 1-based selection, up and down
	 * move it with wrap-around, e.g. up from item 1 goes to the last item.
	 */
	private void handleMenuKey(int code)
    {
        if (game.transitionActive)
        {
            return;
        }
        switch (code)
        {
        case 5: case 7: case 15: 
            switch (GameCanvas.selectedIndex)
            {
            // Images are dropped here since the retry path leaves the menu; updateMenu then
            // reloads the game data.
            case 1: 
            	retrying = true;
                // tick restarts so updateMenu runs its load sequence from step 1.
                tick = 0;
                game.dialogImages[0] = null;                
                game.barImage = null;
                return;

            case 2:
            	// Forgetting the current state makes a later return to the menu re-run initMenu.
            	currentState = -1;
                GameCanvas.requestState(2);
                return;

            case 3:
            	currentState = -1;
                GameCanvas.requestState(4);
                return;

            case 4: 
            	setNextState(46);
                return;
           }
            return;

        // Moving the cursor restarts the menuOffset count.
        case 2: case 12: 
            if (GameCanvas.selectedIndex > 1)
            {            	
                GameCanvas.selectedIndex--;
                
            }
            else
            {
            	GameCanvas.selectedIndex = menuCount;
                
            }
            menuOffset = 0;
            return;

        case 8: case 18: 
            if (GameCanvas.selectedIndex < menuCount)
            {            	
                GameCanvas.selectedIndex++;	               
            }
            else
            {                               
            	GameCanvas.selectedIndex = 1;
            }
            menuOffset = 0;
            return;
        }        
    }

    /**
     * Sets up the scrolling text menu and two side-by-side options; rowHeight 60 is the horizontal
     * gap between them.
     */
    private void initResult()
    {        
    	GameCanvas.selectedIndex = 1;
    	game.clearFlags();
        game.setFlag(1);
        game.viewWidth = 88;
        game.viewHeight = GameCanvas.lineHeight*6;
        // paintResult places the second label and the arrow's second position 60 px right of the
        // first.
        rowHeight = 60;
        game.menu.setSize(108,GameCanvas.lineHeight*3);
        game.menu.setText(Strings.menuItems[GameCanvas.regionIndex]);
    }
    
    /**
     * Draws the paged text, the two options below whichever is taller of the menu or its text, an
     * arrow under the selection and, for more than one page, a scrollbar.
     */
    private void paintResult(Graphics g)
    {		
        g.setClip(0, 0, 128, 160);
        GameCanvas.paintTiledPanel(g, game.dialogImages[0], 0, 20, game.viewHeight, 17);
        game.menu.paintPage(g,  64, 25, 17, 0, false);
        
        // Both labels and the arrow share this baseline so the options line up under the text.
        FontHelper.drawString(g, Strings.hitLabelA[GameCanvas.regionIndex], 30, 20+GameCanvas.lineHeight+Math.max(game.menu.getHeight(),game.menu.textHeight), 0, 0xFFFFFF);
        FontHelper.drawString(g, Strings.hitLabelB[GameCanvas.regionIndex], 30+rowHeight, 20+GameCanvas.lineHeight+Math.max(game.menu.getHeight(),game.menu.textHeight), 0, 0xFFFFFF);
        game.paintArrow(g, 5+(GameCanvas.selectedIndex-1)*rowHeight, 20+GameCanvas.lineHeight+Math.max(game.menu.getHeight(),game.menu.textHeight)-5, 0);
        
        if (game.menu.pageCount() > 1)
        {              	
        	g.setClip(0, 0, 128, 160);        	
	        g.setColor(0x0);	       
	        g.fillRect(118, 30, 3, 30);
	        g.setColor(0xFFFFFF);
	        g.fillRect(118, 30+(30*game.menu.scrollLine)/(game.menu.totalLines-game.menu.visibleLines), 3, 20);        	
        }
    }
    
    /**
     * Up and down scroll the text, left and right pick option 1 or 2, and confirm acts on the
     * pick.
     */
    private void handleResultKey(int code)
    {               
    	
        switch (code)
        {
        // Scrolling does not change which option is selected.
        case 2: case 12: 
        	game.menu.scrollUp();
            return;

        case 8: case 18: 
        	game.menu.scrollDown();
            return;

        case 5: case 7: case 15: 
            if (GameCanvas.selectedIndex == 1)
            {                
                currentState = -1;
                GameCanvas.gameStarted = false;
                GameCanvas.requestState(-4);
                return;
            }
            setNextState(12); 
            return;

        // Left and right set the selection directly rather than stepping it.
        case 4: case 14:
            GameCanvas.selectedIndex = 1;            
            return;

        case 6: case 16:
            GameCanvas.selectedIndex = 2;
            return;
        
        default:
            return;
        }
       
    }
    
    /**
     * Draws mode-specific HUD: score and level, the streak counter with its sprite, and in fall
     * mode the target, gauge and combo text.
     */
    private void paintStage(Graphics g)
    {    	
    	g.setClip(0, 0, 128, 160);
        switch (stage)
        {
        case 30:
        	paintHud(g, 0);
        	if (streak > 0)
            {
				g.setClip(95, 75, 40, 12);
				g.drawImage(sprites[1], 95, 75, 0);
                GameCanvas.paintDigits(g, game.numberImages[0], 113, 60, 8, 11, streak, 1);
            }

            break;

        case 31:
            break;

        case 32:
        	paintHud(g, 0xFFFFFF);
        	if (streak > 0)
            {               
                g.setClip(0, 16, 128, 20);
                g.drawImage(sprites[1], 40, 16, 0);
                GameCanvas.paintDigits(g, game.numberImages[0], 78, 15, 8, 11, streak, 0);
            }                      
            break;

        case 33:
            break;

        case 34:
        	
            break;

        case 35:
        	paintHud(g, 0);
        	int hitX = 0;
        	int hitY = 0;
        	// random.nextInt() % 2 gives -1, 0 or 1, so the target jitters by at most one pixel
        	// per axis while shaking.
        	if (shakeTimer > 0)
        	{
        		hitX = (random.nextInt() % 2);
        		hitY = (random.nextInt() % 2);
        	}
        	
        	g.setClip(targetX-12+hitX+2, targetY-12+hitY+2, 24, 24);
        	g.drawImage(sprites[7], targetX+hitX+2, targetY+hitY+2, 3);
        	
        	
        	paintGauge(g, 128+26);
            if (streak > 0)
            {              	
            	g.setClip(90, 128, 33, 10);
                g.drawImage(sprites[1], 90, 128, 0);
                GameCanvas.paintDigits(g, game.numberImages[0], 105, 116, 8, 11, streak, 0);
            }                      
            
            if (gauge >= 100)
            {            	
            	g.setClip(0, 0, 128, 160);
                FontHelper.drawString(g, Strings.comboText[GameCanvas.regionIndex], 64, 128+32-GameCanvas.lineHeight-(frameCounter%3), 17, 0xFFFFFF);
            }
            break;
        }
    }

    /**
     * Uses the main font; anchor 24 is Graphics.RIGHT | Graphics.TOP, so the score's right edge
     * sits at x 124.
     */
    private void paintHud(Graphics g, int color)
    {
        String scoreText = String.valueOf(score);
        g.setClip(0, 1, 128, 20);
       
        g.setFont(GameCanvas.mainFont);
        FontHelper.drawString(g,Strings.levelNames[GameCanvas.regionIndex][level], 0, 1, 0, color);
		// Converting before the clip change keeps the text as the value at entry.
		FontHelper.drawString(g, scoreText, 124, 1, 24, color);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Draws the empty bar from one frame of sprites[5], then clips the filled frame to the gauge
     * share of 92 px.
     */
    private void paintGauge(Graphics g, int y)
    {
        g.setClip(19, y, 120, 6);
        g.drawImage(sprites[5], 19, y - 6, 0);
        // Fill width is 92 * gauge / 100, e.g. gauge 50 shows 46 px.
        g.setClip(21, y, (92 * gauge) / 100, 6);
        g.drawImage(sprites[5], 19, y, 20);
        // While boosted the bar flashes white, switching every 3 ticks.
        if (boosted && (((tick / 3) % 2) == 0))
        {
            g.setClip(21, y + 1, 92, 4);
            g.setColor(0xFFFFFF);
            g.fillRect(21, y + 1, 92, 4);
        }
        
        if (gauge >= 100)
        {
        	g.setClip(0, 0, 128, 160);
            FontHelper.drawString(g, Strings.comboText[GameCanvas.regionIndex], 64, 128+32-GameCanvas.lineHeight-(frameCounter%3), 17, 0xFF0000);
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Doubles only gains during a boost and clamps at 0, e.g. score 5 with a 10-point penalty
     * becomes 0.
     */
    private void addScore(int delta)
    {
        if ((delta > 0) && boosted)
        {
            delta += delta;
        }
        score = score + delta;
        if (score < 0)
        {
            score = 0;
        }
    }

    /**
     * Zeroes the round's counters, sets the start-up text and clears finishing.
     */
    private void resetRound()
    {
        showGo = true;
        hitCount = 0;
        // Slide mode keeps its existing spawnCount, which this class never raises for that mode.
        if (stage != 32) 
	        spawnCount = 0;
        boosted = false;
        goodCount = 0;
        perfectCount = 0;
        missCount = 0;
        streak = 0;
        bonusCount = 0;
        bestStreak = 0;
        finishing = false;
    }

    private void endGame()
    {
        GameCanvas.gameStarted = false;
        GameCanvas.requestState(42);
    }

    /**
     * Tap geometry and timing: notes rise 130 px in 3500 ms into a 16-slot pool, and the chart is
     * read levelDelays ms ahead of the music.
     */
    private void initTapLevel()
    {      
        buttonWidth = 19;
        buttonHeight = 18;
        noteWidth = 16;
        noteHeight = 16;
        trackLength = 130;
        trackDuration = 3500;
        levelOffset = levelDelays[game.musicIndex];
        // Integer division gives beats per track length, e.g. 3500 / 250 = 14 or 3500 / 166 = 21.
        stepMs = trackDuration / tempos[game.musicIndex];
        laneY = 30;
        notes = new int[16][];
        noteStartTimes = new long[notes.length];
        activeButton = 0;
        noteHeld = false;
    }

    /**
     * Takes the first free slot and gives the note a random lane; holds also store their length in
     * beats. Start x is 37 + lane * 20 + 8, i.e. 45, 65 or 85, and start y is laneY + trackLength
     * = 160, the bottom edge.
     */
    private void spawnNote(int key, int param)
    {
        int i = 0;
        while (i < notes.length) {
            if (notes[i] == null)
            {
                notes[i] = new int[8];
                break;
            }
            i++;
        }
        // With every slot taken the note is dropped.
        if (i == notes.length)
        {
            return;
        }
        int r = random.nextInt();
        notes[i][0] = Math.abs(r % 3);
        notes[i][1] = key;
        notes[i][2] = (37 + (notes[i][0] * 20)) + (noteWidth / 2);
        notes[i][3] = laneY + trackLength;
        // Tap notes keep [6] and [7] at 0 from the fresh array.
        if (key >= 5)
        {
            notes[i][6] = param;
            notes[i][7] = 0;
        }
        noteStartTimes[i] = System.currentTimeMillis();
    }

    /**
     * Rates a press by the signed offset d = noteY - laneY of the first matching note: d from -2
     * to 7 perfect, -4 to 9 good, -7 to 11 miss. Holds score nothing here but start being held.
     * Returns 0 when a note was taken, 5 (shake frames) otherwise.
     */
    private byte tryHit(int key)
    {     
        int i;
        // The first note in array order that is in the pressed lane and inside the widest window,
        // and not already held, wins, not the nearest one.
        for (i = 0; i < notes.length; i++)
        {
            if ((notes[i] == null) || (notes[i][0] != key) || (notes[i][7] == 1))
            {
                continue;
            }
            // Windows are nested, so the first true test is the tightest; holds fall through the
            // ratings with no score and are handled below.
            if ((((notes[i][5] - laneY) > -3) && ((notes[i][5] - laneY) < 8)))
            {
                if (notes[i][1] < 5)
                {
                    perfectCount++;
                    hitCount++;
                    addScore(hitPoints[2]);
                    placeHit(EffectIds.tapEffects[0], 87, notes[i][2], laneY); // perfect
                    addGauge(5);
                    onHit();
                }
            }
            else if ((((notes[i][5] - laneY) > -5) && ((notes[i][5] - laneY) < 10)))
            {
                if (notes[i][1] < 5)
                {
                    goodCount++;
                    hitCount++;
                    addScore(hitPoints[1]);
                    placeHit(EffectIds.tapEffects[0], 88, notes[i][2], laneY); // good
                    addGauge(2);
                    onHit();
                }
            }
            else if ((((notes[i][5] - laneY) > -8) && ((notes[i][5] - laneY) < 12)))
            {
                missCount++;
                streak = 0;
                if (notes[i][1] < 5)
                {
                    placeHit(EffectIds.tapEffects[0], 89, notes[i][2], laneY); // miss
                }
            }

            // Any note within the widest window is used up: tap notes are removed, holds become
            // the held note.
            if ((((notes[i][5] - laneY) > -8) && ((notes[i][5] - laneY) < 12)))
            {
                if (notes[i][1] < 5)
                {
                    notes[i] = null;
                }
                else
                {
                    heldLane = (byte)key;
                    // A second hold replaces the first: its effect is reset and it is resolved by
                    // its held time before the new one starts.
                    if (noteHeld)
                    {
                        if (activeSlot >= 0)
                        {
                            game.bubbles[activeSlot].reset();
                        }
                        resolveHold();
                    }
                    noteHeld = true;
                    heldNoteIndex = i;
                    notes[i][7] = 1;
                    placeHit(EffectIds.tapEffects[1], 92, notes[i][2], laneY); // hold start
                    holdStartTime = System.currentTimeMillis(); // hold start timestamp
                }
                return 0;
            }
        }
        // No note in range in this lane: the streak breaks and hitPoints[0] >> 1 = 10 points are
        // lost.
        streak = 0;
        addScore(-(hitPoints[0] >> 1)); // miss penalty
        return 5;
    }

    /**
     * Per frame: counts down shake, scores an active hold, spawns the note for a newly reached
     * beat, ends the round 30 beats after the chart, then moves notes and removes those that
     * passed the top.
     */
    private void updateTap()
    {
        long now = System.currentTimeMillis();
        // Beat is elapsed time plus lead over tempo, e.g. 700 ms in with lead 3300 and tempo 250
        // gives 16. The first update lands on about levelOffset / tempo, so chart entries before
        // it are passed over.
        int beat = (int)(now - startTime + levelOffset) / tempos[game.musicIndex];
               
        if (shakeTimer > 0)
        {
            shakeTimer--;
        }
        
        // A held note earns 5 points every frame and completes by itself after length * tempo ms.
        if (noteHeld)
        {
            addScore(hitPoints[3]);
            if ((now - holdStartTime) > (notes[heldNoteIndex][6] * tempos[game.musicIndex]))
            {
                noteHeld = false;
                notes[heldNoteIndex] = null;
                heldNoteIndex = 0;

                perfectCount++;
                hitCount++;
                onHit();
                addGauge(10);
            }
        }
        
        // Reacts only on a change of beat; if frames are slow the beat can jump and the chart
        // entries in between are not spawned.
        if (beatIndex < chart.length)
        {
            if (beatIndex != beat)
            {
                beatIndex = beat;
                if (chart[beatIndex % chart.length] != 0)
                {
                    if ((chart[beatIndex % chart.length] % 4) <= (level + 1))
                    {
                        spawnCount++;
                        int param = 0;
                        // Measures the hold's run of equal bytes and zeroes it so it spawns once,
                        // e.g. three 6s in a row give param 3; a single byte gives param 0.
                        if (chart[beatIndex % chart.length] >= 5)
                        {
                            int i = 1;
                            while (chart[(beatIndex + i) % chart.length] == chart[beatIndex % chart.length])
                            {
                                chart[(beatIndex + i) % chart.length] = 0;
                                param = i + 1;
                                i++;
                            }
                        }

                        spawnNote(chart[beatIndex % chart.length], param);
                    }
                    
                }
            }
        }
        else
        {
            // Past the chart, beats keep counting so the round ends 30 beats later.
            if (beatIndex != beat)
            {
                beatIndex = beat;
            }
            if (beatIndex > (chart.length + 30))
            {
                endGame();
                return;
            }
        }
        
        /** Move all active notes along the lane; remove expired notes */
       
        int i;
        for (i = 0; i < notes.length; i++)
        {
            if (notes[i] == null)
            {
                continue;
            }

            // Elapsed ms since spawn drives position; y falls by 130 px over 3500 ms, e.g. 1000 ms
            // gives 160 - 37 = 123, and y reaches laneY at 3500 ms.
            int deltaTime = (int)(now - noteStartTimes[i]);
            // move from spawn Y toward the lane based on elapsed time
            notes[i][5] = notes[i][3] - (trackLength * deltaTime) / trackDuration;
            // Tap notes miss once above y = -13. Holds miss once above -(130 * length) / stepMs,
            // e.g. length 3 and stepMs 14 gives -27, so the whole tail has cleared the top.
            if (notes[i][1] < 5)
            {
                if (notes[i][5] < -13)
                {
                    notes[i] = null;
                    missCount++;
                    streak = 0;
                }
            }
            else if (notes[i][5] < (-(trackLength * notes[i][6]) / stepMs))
            {
               
                notes[i] = null;
                missCount++;
                streak = 0;
            }
        }
    }

    /**
     * Draws a hold's tail below its head, in 4 px slices from the bottom up. Tail height is the
     * distance travelled in length beats, e.g. 130 * 3 * 250 / 3500 = 27, i.e. 7 slices with a 3
     * px last slice.
     */
    private void paintNote(Graphics gr, int i)
    {
        int heightActual = (trackLength * notes[i][6]) * tempos[game.musicIndex] / trackDuration;
        int segmentCount = (heightActual % 4 == 0) ? heightActual / 4 : heightActual / 4 + 1;
        // A held tail is clipped at laneY so it disappears into the button; otherwise only at the
        // screen top.
        int y = (notes[i][7] == 1) ? laneY : 0;
        for (int idx = 0; idx < segmentCount; idx++) 
        {
        	if(notes[i][5] + heightActual - idx * 4 > y)
        	{
        		int sliceHeight = (idx+1)*4 <heightActual?4:heightActual%4;
        	
	        	if(notes[i][5] + heightActual - idx * 4 - sliceHeight > y)
	        	gr.setClip(notes[i][2] - 5, notes[i][5] + heightActual - idx * 4 - sliceHeight, 10, sliceHeight);
	        	else
	        	gr.setClip(notes[i][2] - 5, y, 10, notes[i][5] + heightActual - idx * 4 - y);
	        	gr.drawImage(sprites[10], notes[i][2] - 5 - laneOffsets[notes[i][0]] * 10, notes[i][5] + heightActual - (idx + 1) * 4, 20);
        	}
        	
        }
    }

    /**
     * Order matters for overlap: background, button tops, notes and tails, HUD, then button faces
     * over the notes, the held-note icon, the character and the gauge.
     */
    private void paintTap(Graphics g)
    {
        g.drawImage(backgrounds[0], 0, 0, 0);
        for (int i = 0; i < 3; i++)
        {
        	g.setClip(35+i*20, laneY-9, buttonWidth, buttonHeight);
            g.drawImage(sprites[7 + i], 35+i*20, laneY-9, 20);
        }

        for (int i = 0; i < notes.length; i++)
        {
            if (notes[i] == null)
            {
            	continue;
            }
            if (notes[i][1] >= 5)
            {
            	 paintNote(g, i);
            }
            
            if (notes[i][7] == 0)
            {
                g.setClip(notes[i][2] - noteHeight / 2, notes[i][5] - noteWidth / 2, noteWidth, noteHeight);
                g.drawImage(noteImages[0], notes[i][2] + (noteWidth / 2), notes[i][5] - laneOffsets[notes[i][0]] * noteHeight + (noteHeight + (noteHeight / 2)), 3);
            }
        }
        
        g.setClip(0, 0, 128, 16);        
        paintStage(g);
        // A pressed button jolts 2 px left or right on alternate frames while shake frames remain.
        int shakeY = 0;
        if (shakeTimer > 0)
        {
            shakeY = ((frameCounter % 2) == 0) ? 2 : -2;
        }
        for (int i = 0; i < 3; i++)
        { 
        	if (activeButton == (i+1))
        	{
        		g.setClip(35+i*20+shakeY, laneY-9, buttonWidth, buttonHeight);
        		g.drawImage(sprites[7 + i], 35+i*20-buttonWidth+shakeY-buttonWidth, laneY, 6);
        	}
        	else
        	{
        		g.setClip(35+i*20, laneY-9, buttonWidth, buttonHeight);
        		g.drawImage(sprites[7 + i], 35+i*20-buttonWidth, laneY, 6);
        	}        	     
        }

        // The held note is drawn at the button instead of its own moving position.
        if (noteHeld)
        {
            g.setClip(targetX - noteWidth / 2, targetY - noteHeight / 2, noteWidth, noteHeight);
            g.drawImage(noteImages[0], (20 * notes[heldNoteIndex][0]) - noteWidth / 2 - noteWidth, laneY - noteHeight / 2- noteHeight*notes[heldNoteIndex][0], 20);
        }
        
        paintGirl(g);
        paintGauge(g, 128+22);
    }

    

    /**
     * Ends the current hold by time held: at least length * tempo - 300 ms counts as a full hold,
     * e.g. length 3 at tempo 250 needs 450 ms; shorter is a miss with 5 shake frames.
     */
    private void resolveHold()
    {
        if (noteHeld)
        {
            long now = System.currentTimeMillis();
            // Only the held time decides; the note's position is not checked.
            if ((now - holdStartTime) > (notes[heldNoteIndex][6] * tempos[game.musicIndex] - 300))
            {
                perfectCount++;
                hitCount++;
                onHit();                
                addGauge(10);
            }            
            else
            {
            	streak = 0;
                shakeTimer = 5;                
                missCount++;
            }
            notes[heldNoteIndex] = null;
            heldNoteIndex = 0;        
            noteHeld = false;
            activeSlot = -1;
        }
    }
    
    /**
     * Keys 14, 15 and 16 are lanes 0, 1 and 2; activeButton stores the lane plus one.
     */
    private void onTapKey(int key)
    {	
        switch (key)
        {
        case 14: case 15: case 16: 
        	shakeTimer = tryHit(key-14);
        	activeButton = (byte)(key-14+1);
            break;

        default:
        }
    }
    
    /**
     * Any lane key lifts the button graphic, but a hold only resolves when the released key is its
     * lane.
     */
    private void onTapRelease(int key)
    {
        switch (key)
        {
        case 14: case 15: case 16: 
        	activeButton = 0;
        	// Compares as bytes, matching how heldLane is stored.
        	if(heldLane == (byte)(key - 14))
        	{
	            resolveHold();
	            heldLane = 0;
	        }
            break;

        default:
        	
        }
    }

    /**
     * Slide timing: one column of 8 beats scrolls past in tempo * 8 ms and the cursor sweeps the
     * column in that time.
     */
    private void initSlide()
    {      	
    	noteWidth = 12;
    	noteHeight = 12;
    
        laneY = 36;
        cursorY = laneY;
        gridLeft = 12;
        scrollPos = 0;        
        noteHeld = false;
        heldNoteIndex = 0;
        // e.g. tempo 250 gives 2000 ms per column.
        trackDuration = tempos[game.musicIndex] * 8;

      }
    
    /**
     * Per frame: derives beat, scroll, column and cursor from elapsed time, counts the previous
     * beat's untouched note as a miss, advances an active hold, and ends the round 16 beats after
     * the grid.
     */
    private void updateSlide()
     { 		
        long now = System.currentTimeMillis();
        // e.g. 3000 ms at tempo 250 is beat 12.
        beatCount = (int)((now - startTime) / tempos[game.musicIndex]);
        scrollDelta = scrollPos;
        // e.g. 3000 ms with a 2000 ms column gives 3000 * 38 / 2000 = 57 px, so activeSlot 1 and
        // gridLeft 12 - 19 = -7.
        scrollPos = (int)((now - startTime) * columnWidth / trackDuration);
        scrollDelta = scrollPos - scrollDelta;
        activeSlot = Math.abs(scrollPos / columnWidth);
        gridLeft = 12 - scrollPos % columnWidth;        
        // Cursor spans 104 px per column: 3000 ms gives 32 + 1000 * 104 / 2000 = 84.
        cursorY = laneY - 4 + (int)((now - startTime) % trackDuration * 104L / trackDuration);
        
        // Checks the beat just passed: a note never pressed (state 0) becomes a miss once, then
        // state 1 stops a repeat.
        if( (beatCount>0) && (beatCount < grid.length) && grid[beatCount-1][1] != 0 && grid[beatCount-1][3] == 0)
        {
        	missCount++;
            streak = 0;
        	grid[beatCount-1][3] = 1;  
        	placeHit(EffectIds.slideEffects[0], 89, gridLeft + (beatCount % gridRows == 0 ? 0 : columnWidth)+11, (beatCount-1) % gridRows*tileHeight+10+laneY); // miss
        }
        
        // A held note earns 10 points per frame and completes once the beats since it started
        // reach its length.
        if(noteHeld) 
        {
        	addScore(hitPoints[0] >> 1);
			if(beatCount-heldNoteIndex>=grid[heldNoteIndex][2]) 
			{
				perfectCount++;
            	onHit();
				noteHeld = false;
				grid[heldNoteIndex][3] = 1;
				heldNoteIndex = 0;
			}
        }
        // Ends after 16 more beats, two columns, past the last grid row.
        if (beatCount > (grid.length + 16))
        { 			
			GameCanvas.gameStarted = false; 
			GameCanvas.requestState(42); 
        } 
     }
    
    /**
     * Draws the background, HUD, five columns of alternating tiles, the current beat highlight,
     * nearby notes and hold tails, then the cursor and held-note marker.
     */
    private void paintSlide(Graphics g)
    {	
    	int i;
        g.drawImage(backgrounds[0], 0, 0, 20);

        paintStage(g);              
        g.setClip(0, 0, 128, 160);
        
        // 20 tiles = 5 columns x 4 tile pairs; each pair is two 13 px rows, 26 px tall.
        for(i = 0; i < 20; i++) 
	    {	          
	        g.setColor(0xFFB6FF);        
	        g.fillRect(gridLeft+i/4*columnWidth, laneY + i%4*26, tileSpan, tileHeight);
	        g.setColor(0x674DFF);        
	        g.fillRect(gridLeft+i/4*columnWidth, laneY + i%4*26+tileHeight, tileSpan, tileHeight);
	    } 
        // The highlight sits in the second drawn column, the current one, on the tile pair holding
        // this beat's row.
        g.setClip(gridLeft+columnWidth, laneY + ((beatCount%gridRows)/2*26), 23, 26);         
        g.drawImage(sprites[5], gridLeft+columnWidth, laneY + ((beatCount%gridRows)/2*26), 20);
    	
    	// First grid row of the current column; rows from two columns back to four ahead are
    	// examined.
    	int index = activeSlot*gridRows;
    	
    	// With activeSlot 2 this visits rows 0 to 47.
    	for(i=index-gridRows*2;i<index+gridRows*4;i++)
    	{
    		if(i>=0) 
    		{	
    			if(i < grid.length && grid[i][1] != 0 && grid[i][3] != 1) 
	    		{	
	    			if(grid[i][1] >= 5) 
	        		{
	        			int j;
	        			// For the held note the tail starts at the beats already passed, so
	        			// consumed segments vanish.
	        			if(i == heldNoteIndex)
	        				j=1+(beatCount-heldNoteIndex);
	        			else
	        				j=1;
	        		// The last segment uses the sprite one tile higher, a different frame from the
	        		// middle segments.
	        		for(;j<grid[i][2];j++) 
	        		{
	        			int drawTop = laneY+((i+j)%gridRows)*tileHeight;
		        		g.setClip(gridLeft+tileOffset+((i+j)/gridRows+1-activeSlot)*columnWidth, drawTop, tileWidth, tileHeight);
		        		if(j<grid[i][2]-1)
		        		{
		        			g.drawImage(sprites[6], gridLeft+tileOffset+((i+j)/gridRows+1-activeSlot)*columnWidth-grid[i][0]*tileWidth, drawTop, 0);
		        		}
		        		else  
		        		{
		        			g.drawImage(sprites[6], gridLeft+tileOffset+((i+j)/gridRows+1-activeSlot)*columnWidth-grid[i][0]*tileWidth, drawTop - tileHeight, 0);
		        		}
		        	
	        		}
	        		}
	        		
	    		// State 2 (held) hides the head; states 3 and 4 pick the good or perfect sprite
	    		// row and 0 the plain one.
	    		if(grid[i][3] != 2)
	        		{
	        		
	        		int drawLeft = gridLeft+(i/gridRows+1-activeSlot)*columnWidth+6;
	        		int drawTop = laneY+(i%gridRows)*tileHeight+1;
		        	// frameCounter % 6 / 4 is 0 for 4 frames and 1 for 2, a two-frame blink.
		        	int drawY = drawTop - (frameCounter%6/4)*noteHeight - grid[i][3] * noteHeight;
	        		g.setClip(drawLeft, drawTop , noteWidth , noteHeight);			        	
	        		g.drawImage(noteImages[0], drawLeft - grid[i][0] * noteWidth, drawY , 0);
	        	        		
	        		// Result sprites show for 12 paints, then the note becomes done (state 1) and
	        		// stops drawing.
	        		if(grid[i][4] > 0) 
		        	{
		        		grid[i][4]--;
		
		        		if(grid[i][4] == 0) 
		        		{
		        			grid[i][3] = 1;	                		
		        		}
		        	}
	        		} 
	    	}
	    }
	}
   	    
    	// The cursor sprite alternates two 8 px frames every 2 frames.
    	g.setClip(gridLeft+columnWidth-6, cursorY, 35, 8);
    	g.drawImage(sprites[3], gridLeft+columnWidth-6, cursorY - (frameCounter/2)%2*8, 0);
    	
    	// While holding, a marker animates above the cursor and the held note's head rides on it.
    	if(noteHeld) 
        {
	    	g.setClip(gridLeft+columnWidth+6, cursorY-12, 12, 12);
	    	g.drawImage(sprites[7], gridLeft+columnWidth+6-(frameCounter%3*12), cursorY-12, 0);
	    	
	    	g.setClip(gridLeft+columnWidth+6, cursorY, noteWidth, noteHeight);
	    	g.drawImage(noteImages[0], gridLeft+columnWidth+6-(grid[heldNoteIndex][0]*12), cursorY-noteHeight, 0);
	     }    	   
    	
    	paintGirl(g);
    	
    }
    
    /**
     * Rates a press on the current beat by where the cursor is in that beat's row: with r = row *
     * 13 and y = cursorY + 4 - laneY, r + 2 < y < r + 10 is perfect and r to r + 13 is good.
     */
    private boolean trySlideHit() 
    { 		
		// A press with no pending note on this beat falls through to the penalty.
		if( (beatCount>0) && (beatCount < grid.length) && grid[beatCount][1] != 0 && grid[beatCount][3] == 0)
	    {	
			// e.g. row 3 (r = 39): y 42 to 48 is perfect, 39 to 41 and 49 to 52 good.
			if((cursorY + 4 - laneY)>(beatCount%gridRows)*tileHeight+2 &&  (cursorY + 4 - laneY)<(beatCount%gridRows)*tileHeight+10) 
			{
				if(grid[beatCount][1] < 5) 
				{
					perfectCount++;                
	            	onHit();
					addScore(hitPoints[1]);
					grid[beatCount][3] = 4;
					grid[beatCount][4] = 12;
					placeHit(EffectIds.slideEffects[0], 87, gridLeft+columnWidth+14, (beatCount%gridRows)*tileHeight+10+laneY); // perfect
				} else { 
					noteHeld = true;
					heldNoteIndex = beatCount;
					grid[beatCount][3] = 2;
					
				}
			}
			else if((cursorY + 4 - laneY)>=(beatCount%gridRows)*tileHeight && (cursorY+4-laneY)<=(beatCount%gridRows)*tileHeight + tileHeight)
			{	if(grid[beatCount][1] < 5) 
				{
					goodCount++;                
	            	onHit();
					addScore(hitPoints[0]);
					grid[beatCount][3] = 3;
					grid[beatCount][4] = 12;
					placeHit(EffectIds.slideEffects[0], 88, gridLeft+columnWidth+14, (beatCount%gridRows)*tileHeight+10+laneY); // good
				} else { 
					noteHeld = true;
					heldNoteIndex = beatCount;
					grid[beatCount][3] = 2;
					
				}
			}
			// Returns true for any pending note, even when the cursor is outside both bands; such
			// a press changes nothing.
			return true;
	    }
		 // hitPoints[0] >> 1 = 10 point penalty.
		 streak = 0;
        addScore(-(hitPoints[0] >> 1)); // miss
        return false;
    }
    
    /**
     * Keys 5 and 15 press; any other key is ignored.
     */
    private void onSlideKey(int key)
    {
    	 switch (key)
         {
         case 5:
         case 15:
           trySlideHit();
             break;

         default:
         }    
    }
    
    /**
     * Any key release other than -100 ends a slide hold; reaching length - 1 beats counts as
     * complete and earns 100.
     */
    private void onSlideRelease(int key)
    {
    	 if (key != -100) 
	    	  if(noteHeld)
	    	  {
	    		  noteHeld = false;
	    		  grid[heldNoteIndex][3] = 1;
				 
	    		  // e.g. a 4-beat hold started on beat 20 needs beatCount 23 or more.
	    		  if(beatCount-heldNoteIndex>=grid[heldNoteIndex][2]-1) 
				{	perfectCount++;                
	            	onHit();
	            	addScore(hitPoints[2]);
				}
				else 
				{
					streak = 0;
					missCount++;
				}
	    		  heldNoteIndex = 0;
	    	  }
    }

    

    /**
     * Fall geometry: side lanes start 104 px from the target and every note takes 3000 ms to
     * arrive; startTime is set here, unlike the other modes.
     */
    private void initFall()
    {    	
    	// trackBase + 20 = 104.
    	trackLength = trackBase+20;
        trackDuration = 3000;
        noteWidth = 12;
        noteHeight = 12;
        beatIndex = 0;       
        shakeTimer = 0;
        noteHeld = false;
        notes = new int[15][];
        noteStartTimes = new long[notes.length];
        startTime = System.currentTimeMillis(); 
    }
    
  
    
    /**
     * Fills the first free slot with a note whose sprite row and start lane are chosen separately
     * at random; when every slot is full the note is dropped.
     */
    private void spawnFall(int key, int param)
    {
    	int i = 0;
    	
        // With every slot taken the note is dropped.
        while (i < notes.length)
        {
            if (notes[i] == null)
            {
                notes[i] = new int[8];
                int r = random.nextInt();
                notes[i][0] = Math.abs(r % 3);
                notes[i][1] = key;
                // Tap notes get jittered starts; holds get exact lane positions so paintFallNote
                // can tell their direction.
                if (key < 5)
                {
                    notes[i][2] = laneX(Math.abs(random.nextInt() % 3), 1);
                }
                else
                {
                	notes[i][2] = laneX(Math.abs(random.nextInt() % 3), 2);
                    notes[i][6] = param/2;
                    notes[i][7] = 0;
                }
                // Start y is targetY less TextDrawer.computeOffset of target x, start x and track
                // length.
                notes[i][3] = targetY - TextDrawer.computeOffset(targetX, notes[i][2], trackLength);
                noteStartTimes[i] = System.currentTimeMillis();
                return;
            }
            i++;
        }
    }
	
    /**
     * Per frame: shake countdown, hold completion, beat spawn, round end 25 beats after the chart,
     * then movement toward the target and removal of late notes.
     */
    private void updateFall()
    {   
        // Adding trackDuration reads the chart 3000 ms early, exactly a note's travel time, so it
        // reaches the target on its beat. The first update lands on beat 3000 / tempo, e.g. 12 at
        // tempo 250, so earlier entries are passed over.
        int beat = (int)(System.currentTimeMillis() - startTime + trackDuration) / tempos[game.musicIndex];

        if (shakeTimer > 0)
        {
            shakeTimer--;
        }

        // Completes a hold held for length * tempo * 2 ms, e.g. length 2 at tempo 250 needs 1000
        // ms.
        if (noteHeld && ((System.currentTimeMillis() - holdStartTime) > (notes[heldNoteIndex][6] * tempos[game.musicIndex] * 2)))
        {
            perfectCount++;
            noteHeld = false;
            notes[heldNoteIndex] = null;
            heldNoteIndex = 0;
            onHit();
            addGauge(5);
        }
        // Cleared each frame so swapFlag is true only on the update where an even beat begins.
        swapFlag = false;
        if (beatIndex < chart.length)
        {
            if (beatIndex != beat)
            {
                beatIndex = beat;
                if (beatIndex % 2 == 0)
                {
                    swapFlag = true;
                }
                if (chart[beatIndex % chart.length] != 0)
                {
                    if ((chart[beatIndex % chart.length] % 4) <= (level + 1))
                    {
                    	spawnCount++;
                        int param = 0;
                        // Same run measurement as tap; spawnFall halves it, e.g. param 4 becomes
                        // length 2.
                        if (chart[beatIndex % chart.length] >= 5)
                        {
                            int i = 1;
                            while (chart[(beatIndex + i) % chart.length] == chart[beatIndex % chart.length])
                            {
                                chart[(beatIndex + i) % chart.length] = 0;
                                param = i + 1;
                                i++;
                            }
                        }

                        spawnFall(chart[beatIndex % chart.length], param);
                    }
                }
            }
        }
        else
        {
            if (beatIndex != beat)
            {                
                beatIndex = beat;
            }
            // Past the chart, beats keep counting and the round ends 25 beats after it.
            if (beatIndex > (chart.length + 25))
            {
                GameCanvas.gameStarted = false;
                GameCanvas.requestState(42);
                return;
            }
        }

        for (int i = 0; i < notes.length; i++)
        {
            if (notes[i] == null)
            {
            	continue;
            }

            // Linear interpolation from start to target over trackDuration, e.g. start x -40 after
            // 1500 ms gives -40 + 104 * 1500 / 3000 = 12.
            int deltaTime = (int)(System.currentTimeMillis() - noteStartTimes[i]);
            int distX = targetX - notes[i][2];
            int distY = targetY - notes[i][3];

            // Keep track of the note's current position
            notes[i][4] = notes[i][2] + ((distX * deltaTime) / trackDuration);
            notes[i][5] = notes[i][3] + ((distY * deltaTime) / trackDuration);
           
            // Tap notes stay pinned on the target once they arrive and are missed 100 ms later;
            // unheld holds get the same deadline, and a held hold is left to its own completion.
            if (notes[i][1] < 5)
            {
                if (deltaTime > trackDuration)
                {
                    notes[i][4] = targetX;
                    notes[i][5] = targetY;
                }

                if (deltaTime > trackDuration + 100)
                {
                    missCount++;
                    placeHit(EffectIds.fallEffects[0], 89, targetX, targetY); // miss
                    streak = 0;
                    notes[i] = null;
                }
            }
            else if (notes[i][7] == 0)
            {
                if (deltaTime > trackDuration + 100)
                {                
                    missCount++;
                    placeHit(EffectIds.fallEffects[0], 89, targetX, targetY); // miss
                    streak = 0;
                    notes[i] = null;
                }
            }
        }
    
    }
    

    /**
     * Draws background and HUD first, then hold tails and unheld heads, the held head on the
     * target, and the character last.
     */
    private void paintFall(Graphics g)
    {    
    	int i;
    	g.drawImage(backgrounds[0], 0, 0, 0);
        
        paintStage(g);
        
        for (i = 0; i < notes.length; i++)
        {
            if (notes[i] == null)
            {
                continue;
            }
            
            
            if (notes[i][1] >= 5)
            {
            	paintFallNote(g, i);
            }
            
            
            if (notes[i][7] == 0)
            {
                g.setClip(notes[i][4] - noteWidth / 2, notes[i][5] - noteHeight / 2, noteWidth, noteHeight);
                // swapFlag shifts to the sprite's other column for that frame, and [0] picks the
                // row.
                g.drawImage(noteImages[0], notes[i][4] - noteWidth / 2 + (swapFlag ? -noteWidth : 0), notes[i][5] - noteHeight / 2 - notes[i][0] * noteHeight, 20);

            }
        }

        if (noteHeld)
        {
        	g.setClip(targetX - noteWidth / 2, targetY - noteHeight / 2, noteWidth, noteHeight);
        	g.drawImage(noteImages[0], targetX - noteWidth / 2 - noteWidth, targetY - noteHeight / 2 - notes[heldNoteIndex][0] * noteHeight, 20);
        }
        
        paintGirl(g);
    }
    
    /**
     * Draws a hold tail behind its moving head, in 4 px slices, clipped so nothing passes the
     * target. Direction comes from the exact start x: centre tails run up behind the head, left
     * tails extend left, right tails extend right.
     */
    private void paintFallNote(Graphics g, int i)
    {
    	int j;
    	// Tail length = 104 * length * 2 / (3000 / tempo), e.g. length 2 at tempo 250 gives 416 /
    	// 12 = 34 px, i.e. 9 slices.
    	int holdLength = (trackLength * notes[i][6]*2)/(trackDuration/ tempos[game.musicIndex]);
    	int holdSegments = (holdLength%4 == 0) ? holdLength/4:holdLength/4+1;
    	
    	// Centre lane moves vertically, so slices are stacked and clipped by y against targetY.
    	if(notes[i][2] == targetX) 
    	{   
	    	for(j=0;j < holdSegments;j++)
	    	{	
	    		if(notes[i][5] - holdLength + j*4 < targetY) 
	    		{
	    			int sliceHeight = (j+1)*4 <holdLength?4:holdLength%4;
		    	
		        	if(notes[i][5] - holdLength + j*4 + sliceHeight < targetY)
			    	g.setClip(notes[i][2]- 5, notes[i][5] - holdLength + j*4, 10, sliceHeight);
		        	else
		        	g.setClip(notes[i][2]- 5, notes[i][5] - holdLength + j*4, 10, targetY - (notes[i][5] - holdLength + j*4));
		        	g.drawImage(sprites[9], notes[i][2] - 5 - notes[i][0]*10, notes[i][5] - holdLength + j*4, 20);
		            
	    		}
	    	}
    	} 
    	else if (notes[i][2] == targetX - trackLength)
    	{    		
    		// Left lane moves horizontally, so slices lie along x and are clipped at targetX.
    		for(j=0;j < holdSegments;j++)
	    	{	
    			if(notes[i][4] - holdLength + j*4 < targetX) 
    			{   
    				int sliceHeight = (j+1)*4 <holdLength?4:holdLength%4;
	    		
		        	if(notes[i][4] - holdLength + j*4 + sliceHeight < targetX)
		        		g.setClip(notes[i][4] - holdLength + j*4, notes[i][3]- 5, sliceHeight, 10);
		        	else
		        		g.setClip(notes[i][4] - holdLength + j*4, notes[i][3]- 5, targetX - (notes[i][4] - holdLength + j*4), 10);
		        	g.drawImage(sprites[8], notes[i][4] - holdLength + j*4, notes[i][3]- 5 - notes[i][0]*10, 20);
    			}
	    	}
    	}  
    	else if (notes[i][2] == targetX + trackLength)
    	{
    		// Right-lane slices are clipped from targetX rightward, so the part past the target is
    		// hidden.
    		for(j=0;j < holdSegments;j++)
	    	{   
    			int sliceHeight = (j+1)*4 <holdLength?4:holdLength%4;
	    		if(notes[i][4] + j*4 + sliceHeight > targetX)
	    		{
		        	if(notes[i][4] + j*4 > targetX)
			    	g.setClip(notes[i][4] + j*4, notes[i][3]- 5, sliceHeight, 10);
		        	else
		        	g.setClip(targetX, notes[i][3]- 5, notes[i][4] + j*4 + sliceHeight - targetX, 10);
		            g.drawImage(sprites[8],notes[i][4] + j*4, notes[i][3]- 5 - notes[i][0]*10, 20);
	    		}
	    	}
    	}
    	
    }

   /**
    * Rates the first note whose sprite row matches the key by its squared distance from the
    * target: under 36 perfect, under 100 good, under 196 miss, and anything under 256 is used up.
    * Returns 0 when a note is used, 5 (shake frames) otherwise.
    */
   private byte tryFallHit(int key)
    { int i;
		  
	     for (i = 0; i < notes.length; i++)
	     {        	
	         if (notes[i] != null)
	         {            	
	             // Uses the current position ([4], [5]), not the start point.
	             int dx = notes[i][4] - targetX;
	             int dy = notes[i][5] - targetY;
	             int distSq = dx * dx + dy * dy;
             
	             // Key codes 12, 14 and 16 map to 0, 1 and 2 through (key - 12) >> 1. This is
	             // matched against the note's [0] value, not its direction. A note already held
	             // is not taken again.
	             if ((((key - 12) >> 1) != notes[i][0]) || (notes[i][7] == 1))
	             {
	                 continue;
	             }

	             // Hold notes also score perfect or good here, unlike tap mode, but get no effect,
	             // streak or gauge.
	             if (distSq < 6 * 6)
	             {
	                 perfectCount++;                    
	                 addScore(hitPoints[2]);
	                 if (notes[i][1] < 5)
	                 {
	                    placeHit(EffectIds.fallEffects[0], 87, targetX, targetY); // perfect
	                    onHit();
	                    addGauge(5);
	                 }
	             }
	             else if (distSq < 10 * 10)
	             {
	                 goodCount++;                 
	                 addScore(hitPoints[1]);
	                 if (notes[i][1] < 5)
	                 {
	                	 placeHit(EffectIds.fallEffects[0], 88, targetX, targetY); // good
	                	 onHit();
	                	 addGauge(2);
	                 }
	             }
	             else if (distSq < 14 * 14)
	             {
	                 // Only tap notes show a miss effect; any note in this band breaks the streak.
	                 if (notes[i][1] < 5)
	                 {
	                	 placeHit(EffectIds.fallEffects[0], 89, targetX, targetY); // miss
                     }
	                 streak = 0;	                 
	             }	         
	             // Beyond 16 px the search goes on to later notes.
	             if (distSq < 16 * 16)
	             {
	                 if (notes[i][1] < 5)
	                 {
	                     notes[i] = null;
	                 }
	                 else
	                 {
	                     // A hold already held is let go first, as its key's release would.
	                     onFallRelease(key);
	                     noteHeld = true;
	                     heldNoteIndex = i;
	                     notes[i][7] = 1; // mark as held
	                     placeHit(EffectIds.fallEffects[1], 92, targetX, targetY); // hold start
	                     holdStartTime = System.currentTimeMillis(); // hold start timestamp
	                 }
	                 return 0;
	             }
	         }
	     }
	        return 5;
    }
    
   /**
    * Keys 12, 14 and 16 try a hit; a press that takes nothing shakes for 5 frames.
    */
   private void onFallKey(int key)
   {
    	switch (key)
        {
    	case 12: case 14: case 16: 
    		shakeTimer = tryFallHit(key);
            break;
        
        default:
            break;
       	 }
   }
    
   /**
    * Any of the three fall keys ends the current hold, whichever key started it.
    */
   private void onFallRelease(int key)
   {
	   switch (key)
       {
	   case 12: case 14: case 16: 
           if (noteHeld)
           {
               long now = System.currentTimeMillis();          
               // Needs length * tempo * 2 - 100 ms, e.g. 900 ms for length 2 at tempo 250; shorter
               // breaks the streak and shakes for 4 frames with no miss counted.
               if ((now - holdStartTime) > (notes[heldNoteIndex][6] * tempos[game.musicIndex] * 2 - 100))
               {
                   perfectCount++;
                   onHit();
                   addGauge(10);
                  
               }
               else
               {
            	 streak = 0;
                 shakeTimer = 4;
               }
               
               notes[heldNoteIndex] = null;
               heldNoteIndex = 0;            
               noteHeld = false;
           }
           
           break;
       
       default:
           break;
       }
   }
    
    /**
     * Extends the streak, records the best, and calls the character at milestones.
     */
    private void onHit()
    {
        streak++;
        if (streak > bestStreak)
        {
            bestStreak = streak;
        }

        // Act 3 shows at 10, act 4 at 30, 50, 70 and on every 20 after 10.
        if ((streak % 10) == 0)
        {
            if (streak == 10)
            {
            	spawnGirl(3, 1);
            }
            else if (((streak - 10) % 20) == 0)
            {
            	spawnGirl(4, 1);
            }
        }
    }

    /**
     * Stage 31 adds without limit or condition. Other modes add only from a streak of 2 with no
     * boost running; crossing 100 calls the character.
     */
    private void addGauge(int amount)
    {
    	if(stage == 31)
    	{
    		gauge+=amount;
    		return ;
    	}
    	
        // The first hit of a streak never fills the gauge.
        if (streak < 2 || boosted)
        {
            return;
        }
        if (gauge < 100)
        {
            gauge = gauge + amount;
            // The total can overshoot, e.g. 98 + 5 = 103; the next call then sets it back to 100.
            if (gauge >= 100)
            {
            	spawnGirl(2, 0);
            }
        }
        else
        {
            gauge = 100;
        }
    }
    
}
