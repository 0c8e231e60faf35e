/*
 * Drives the whole game display as one full-screen canvas. The constructor loads images, sounds
 * and a refresh timer, then starts a thread whose run() dispatches on the static state byte: a
 * menu animation loop for 0, the board tick loop for 1, and repaint loops for the dialog (3) and
 * timer-bar (4) states. paint() and the key and pointer callbacks dispatch on the same byte, and
 * in state 0 also on screenId, which handlers rewrite to move between prompt, logo, story, menus,
 * settings and stage select. startGame builds the game objects and stopGame drops them; settings
 * and best score persist in one record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Because the class is its own Runnable, run() executes on the thread made in the constructor,
 * while paint and the key and pointer callbacks arrive on the platform's event thread. The two
 * sides coordinate only through static fields such as state, screenId, paused and the held-key
 * flags.
 */
public final class GameScreen2 extends Canvas implements GameAssets, Runnable{

	/**
	 * Loop guard for run() and for the state loops runScreenLoop, runWebWait and runLoadingWait.
	 * The constructor sets it true just before starting the thread, and while it stays true run()
	 * keeps re-dispatching on state.
	 */
	public static boolean running = false;
	/**
	 * Selects both the run() loop and the paint branch. 0 shows the menu screens chosen by
	 * screenId, 1 runs and paints the board, 3 shows the dialog from BattleScreen.paintDialog, and
	 * 4 draws BattleScreen's timer bar. As a static byte it starts at 0, so the thread begins in
	 * runScreenLoop.
	 */
	public static byte state;
	/**
	 * Splits gameLoop into two phases: while false the logic ticks, and while true only the banner
	 * slides and paintGame overlays it. stopGame clears it when it tears a game down.
	 */
	public static boolean paused = false;
	/**
	 * Held-direction and fire flags. handlePress sets one from either the numeric key (2, 4, 5, 6,
	 * 8) or the matching game action, and handleRelease clears it the same two ways. The flag
	 * therefore reads true from press to release, whichever mapping the device reports.
	 */
	public static boolean upHeld = false;
	public static boolean downHeld = false;
	public static boolean leftHeld = false;
	public static boolean rightHeld = false;
	public static boolean fireHeld = false;
	/**
	 * True once enterBoard has run and false after stopGame. Row 0 of the in-game menu uses it to
	 * choose between going back into the running board and returning to stage select.
	 */
	public static boolean boardStarted = false;
	/**
	 * Actual canvas size as cached by enterFullScreen. paintGame clips to it, unlike the menu
	 * code, which lays out against the fixed 360 x 360 canvasW and canvasH.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * Board frame rate: gameLoop sleeps 1000 / fps ms per frame, which is 50 ms at the 20 that
	 * startGame sets. It starts at 0, and dividing by 0 throws ArithmeticException, so startGame
	 * must run before state becomes 1.
	 */
	public static int fps = 0;
	/**
	 * Soft-key icons, loaded once in the constructor and drawn at the lower corners by
	 * paintSoftKeys and paintFooter.
	 */
	public static Image okImage;
	public static Image cancelImage;
	TGameMIDlet midlet;
	/**
	 * Strip height for paintStageSelect, read through getRowHeight and lowered one at a time by
	 * decrementRowHeight. Field initializers run before the constructor body, so this uses the
	 * height reported before setFullScreenMode(true) is applied. With a 360 px height it is 30.
	 */
	private int rowHeight = this.getHeight() / 12;
	public static Thread thread;
	/**
	 * Current page of Fonts.introTexts on the story screen. runScreenLoop advances it after each
	 * full fade, and onStoryKey, onMainMenuKey and confirmSelection put it back to 0.
	 */
	private int introIndex = 0;
	/**
	 * When true, paintStory draws the stage panel from paintStage over the story text.
	 */
	private boolean showHint = false;
	/**
	 * Three MIDI players built by loadMusic from fixed resources. Slot 0 is started for the menus,
	 * slot 1 for the story and the speed menu, and slot 2 is set to play once when started.
	 * releaseMusic and pauseMusic both close and null the slots, so loadMusic must refill them
	 * before anything plays again.
	 */
	static Player[] players = null;
	/**
	 * Set by hideNotify. While true, paint shows only the press-centre message, and the next key
	 * press or release goes to onHideResume, which clears it, instead of to the normal handlers.
	 */
	static boolean suspended = false;
	/**
	 * Game-session objects, created together by startGame and released together by stopGame.
	 * paintGame and the dialog code dereference scene and panel, so those paths rely on a session
	 * existing.
	 */
	GameScreen game;
	GameLogic logic;
	Scene scene;
	BattleScreen panel;
	/**
	 * keyPressed drops keys while this is false (after the suspended check). onMainMenuKey and
	 * onStageSelectKey clear it around their transition, and onSpeedMenuKey clears it before
	 * creating the GameLoopThread.
	 */
	boolean inputEnabled = true;
	/**
	 * Fixed 360 x 360 layout size set in the constructor. Menu, logo and overlay positions are
	 * computed from these, not from the real canvas size.
	 */
	static int canvasW;
	static int canvasH;
	/**
	 * Two lines of the bold font, added to every menu row's y so the list starts below that space.
	 * It is static and final, so Fonts.boldFont must be ready when this class initialises.
	 */
	static final int yShift = Fonts.boldFont.getHeight()*2;
	/**
	 * Current x centres of the five main/in-game menu rows and the four sub-menu rows.
	 * resetMenuPositions parks them off the left edge at staggered distances, and advanceMenu
	 * slides them right until each reaches canvasW / 2, which gives the rows a cascading slide-in.
	 */
	int[] menuXs = new int[5];
	int[] subMenuXs = new int[4];
	static Image[] ujImages;
	static Image[] manImages;
	static Image[] upImages;
	/**
	 * Grey level for the story and ending text, used as all three RGB components. runScreenLoop
	 * raises it by 4 every 20 ms and caps it at 245: 60, 64, ..., 244, then 245. A full fade
	 * therefore takes 47 steps, about a second.
	 */
	int fadeAlpha = 60;
	/**
	 * Which menu-side screen paintByScreen and handleKey serve while state is 0. It starts at 5,
	 * the music prompt; either answer there leads to 18, and a further key leads to the main menu,
	 * screen 6.
	 */
	static byte screenId = 5;
	/**
	 * Top of the menu block: (canvasH - 10 * height of cmdImages[1]) / 2. A 30 px button gives
	 * (360 - 300) / 2 = 30. Rows are then placed at this value plus i * canvasH / 7 plus yShift.
	 */
	static int menuOffsetY;
	/**
	 * Stage shown on the stage-select screen and passed to startGame. restoreState sets it to
	 * GameScreen.firstUnlocked, and paintStage and paintTileGrid draw only this stage's art.
	 */
	static int selectedStage;
	/**
	 * Cycles 0, 1, 2 every 100 ms while the stage-select screen is showing.
	 */
	static int blinkFrame;
	/**
	 * Highlighted row, 0 to 4, in both the main menu and the in-game menu. The up and down
	 * handlers wrap it, so moving up from 0 gives 4.
	 */
	static int menuIndex;
	/**
	 * Logo-sequence state for screen 15. Phases 0 to 2 slide three pieces down by logoOffset.
	 * Phase 3 spins three reels whose frames cycle 0 to 2 until their spin flag drops, after which
	 * each reel's y eases to 80. updateLogo advances these fields and paintLogo only reads them.
	 */
	private byte logoPhase;
	private short logoX;
	private short logoY;
	private short logoOffset;
	private boolean reel0Spin;
	private boolean reel1Spin;
	private boolean reel2Spin;
	private byte reel0Frame;
	private byte reel1Frame;
	private byte reel2Frame;
	private short animTick;
	/**
	 * Construction time. The logo phases compare elapsed time against 500, 1000 and 2000 ms from
	 * this moment, not from when screen 15 appears.
	 */
	private long startTime;
	private short reel0Y;
	private short reel1Y;
	private short reel2Y; 
	/**
	 * Origin and spacing of the stage tile chart. Tile i of row k is drawn at x 163 + 13 * i and y
	 * 236 + 17 * k, so the six rows sit at y 236 to 321 and a full ten-tile row starts its last
	 * tile at x 280.
	 */
	int gridX = 163;   
	int gridStepX = 13;
	int gridStepY = 17; 
	int gridY = 236;
	/**
	 * Highlighted sub-menu row, 0 to 3, wrapping like menuIndex.
	 */
	static int subMenuIndex;
	/**
	 * Speed-menu row: 0 for spawnSpeed, 1 for fallSpeed. paintSlotBar fills level markers only for
	 * this row.
	 */
	static int menuSel = 0;
	/**
	 * Speed levels 0 to 3, clamped by onSpeedMenuKey and persisted as single bytes by saveData.
	 */
	static int spawnSpeed = 0;
	static int fallSpeed = 0;
	/**
	 * 0 plays music and 1 silences it: playMusic checks this and stops every player instead of
	 * starting one. It is toggled on the sound screen and persisted with the speeds.
	 */
	static int soundMode = 0;	
	/**
	 * Last key code. keyPressed, handleKey and onAction store it here, and the per-screen
	 * handlers, which take no argument, switch on it.
	 */
	int keyCode;
	/**
	 * Where the sound and sub menus lead back to: 0 for the main menu (screen 6), 1 for the
	 * in-game menu (screen 10). Any other value leaves screenId unchanged on those back paths.
	 */
	static int returnTo;	
	/**
	 * Opened by openStore and closed by closeStore around each save or load.
	 */
	private RecordStore recordStore = null;
	/**
	 * Copies of the loaded settings and score, taken by restoreState.
	 */
	int savedSpawnSpeed;
	int savedFallSpeed;
	int savedMode;
	int savedScore;
	/**
	 * Best score kept in the record. saveState raises it to GameScreen.combo when that is higher,
	 * before writing.
	 */
	int score = 0;
	/**
	 * Set by hideNotify when a menu or play was interrupted. onHideResume consumes it to send the
	 * player to screen 12.
	 */
	boolean pausedFlag;
	/**
	 * Screen that was up when the app was hidden. Screen 12 paints it through paintSavedScreen,
	 * and resumeScreen jumps back to it.
	 */
	byte savedScreen;
	/**
	 * Cycles 0, 1, 2 every 200 ms while GameLoopThread.running is set.
	 */
	int animFrame;
	/**
	 * Image sets filled by loadImages from numbered PNGs in the /cmd, /back, /stone and /logo
	 * folders.
	 */
	Image[] cmdImages;
	Image[] backImages;
	Image[] stoneImages;
	Image[] logoImages;
	/**
	 * Six tile images, one per row of the stage chart in paintTileGrid.
	 */
	public Image tile1, tile2, tile3, tile4, tile5,tile6;
	
	/**
	 * Most recent instance, assigned first thing in the constructor.
	 */
	static GameScreen2 instance;
	
	
	/**
	 * Order matters here. Images load first because menuOffsetY and resetMenuPositions read
	 * cmdImages[1]. The thread is started last, after running is true and the menu indices are
	 * zeroed, so run() begins in state 0 with a finished layout.
	 */
	public GameScreen2(TGameMIDlet midlet){
		instance = this;
		setFullScreenMode(true);
		this.midlet = midlet;
		GameScreen.initUnlocks();
		ScoreBoard.resetScores( 5 );	
		
		// A fresh object's instance fields are null, so these instance-field checks pass and the
		// sets load on every construction.
		if ( this.logoImages == null )
            this.logoImages = this.loadImages( this.logoImages, 2, "/logo" ); 
		
		this.logoPhase = 0;
		// Subtraction binds tighter than >>, so this is (360 - width) / 2; a 170 px image gives x
		// 95. The y line centres vertically the same way.
		this.logoX = (short)(360 - this.logoImages[1].getWidth() >> 1);
		this.logoY = (short)(360 - this.logoImages[1].getHeight() >> 1);
		this.logoOffset = 0;
		// All three reels start spinning at frame 1 and y 10, the point from which updateLogo
		// later eases each stopped reel to 80.
		this.reel2Spin = true;
		this.reel1Spin = true;
		this.reel0Spin = true;
		this.reel2Frame = 1;
		this.reel1Frame = 1;
		this.reel0Frame = 1;
		this.animTick = 0;
		this.startTime = System.currentTimeMillis();
		this.reel2Y = 10;
		this.reel1Y = 10;
		this.reel0Y = 10;
		
		if ( this.backImages == null )
            this.backImages = this.loadImages( this.backImages, 3, "/back" ); 
        if ( this.cmdImages == null )
            this.cmdImages = this.loadImages( this.cmdImages, 20, "/cmd" );    
        if ( this.stoneImages == null )
            this.stoneImages = this.loadImages( this.stoneImages, 1, "/stone" );        
        // These three arrays are static, so images loaded by an earlier instance are kept and
        // loaded only once.
        if ( manImages == null )
            manImages = this.loadImages( manImages, 5, "/man" );
        if ( upImages == null )
            upImages = this.loadImages( upImages, 5, "/up" );
        if ( ujImages == null )
            ujImages = this.loadImages( ujImages, 5, "/uj" );
        // Each tile loads separately, so one failure prints its trace and leaves only that tile
        // null.
        if ( this.tile1 == null ) {
            try {
                this.tile1 = Image.createImage("/y1.png" );
            }
            catch ( IOException ioe ) {
                ioe.printStackTrace();
            }
        }        
        if ( this.tile2 == null ) {
            try {
                this.tile2 = Image.createImage("/y2.png" );
            }
            catch ( IOException ioe ) {
                ioe.printStackTrace();
            }
        }        
        if ( this.tile3 == null ) {
            try {
                this.tile3 = Image.createImage("/y3.png" );
            }
            catch ( IOException ioe ) {
                ioe.printStackTrace();
            }
        }        
        if ( this.tile4 == null ) {
            try {
                this.tile4 = Image.createImage("/y4.png" );
            }
            catch ( IOException ioe ) {
                ioe.printStackTrace();
            }
        }        
        if ( this.tile5 == null ) {
            try {
                this.tile5 = Image.createImage("/y5.png" );
            }
            catch ( IOException ioe ) {
                ioe.printStackTrace();
            }
        }        
        if ( this.tile6 == null ) {
            try {
                this.tile6 = Image.createImage("/y6.png" );
            }
            catch ( IOException ioe ) {
                ioe.printStackTrace();
            }
        }
        // Both soft-key icons share one try, so if the first load throws, the second is not
        // attempted.
        try {   
            GameScreen2.okImage = Image.createImage("/queding.png");
            GameScreen2.cancelImage = Image.createImage("/quxiao.png");
        }
        catch (IOException localIOException) {
            localIOException.printStackTrace();
        }
        // Builds the three music players before any handler can call playMusic.
        loadMusic();
        	
		// RefreshTask runs on the timer's own thread, first after 2 s and then every 100 ms.
		// getTimer exposes this timer.
		this.timer = new Timer();
		final RefreshTask task = new RefreshTask(this);
		this.timer.schedule( task, 2000L, 100L );
		
		canvasW = 360;
		canvasH = 360;
		// The two equal terms add up to ten button heights, the space reserved for the menu; the
		// next line centres that block vertically.
		menuOffsetY = this.cmdImages[1].getHeight() * 5 + this.cmdImages[1].getHeight() * 5;
		menuOffsetY = ( canvasH - menuOffsetY ) / 2;
		GameScreen2.running = true;
		GameScreen2.menuIndex = 0;
		GameScreen2.subMenuIndex = 0;
		// Both slide-in arrays start off-screen, so the first appearance of each menu animates in.
		this.resetMenuPositions( this.menuXs );
		this.resetMenuPositions( this.subMenuXs );
		GameScreen2.thread = new Thread( this );
		GameScreen2.thread.start();     	
		
		
	}
	
	
	/**
	 * n 5 maps selectedIndex to 4; any other n is used as is, so n 2 gives 2. The four session
	 * objects are built together, and fps is set to 20, which gameLoop divides by.
	 * onStageSelectKey calls this before enterDialog so the panel exists when state 3 paints.
	 */
	public final void startGame( int n ) {
		if ( n != 5 )
            GameScreen.selectedIndex = (byte)n;
        else
            GameScreen.selectedIndex = 4;
        this.panel = new BattleScreen();
        this.logic = new GameLogic();
        this.game = new GameScreen( n );
        this.scene = new Scene();
	    GameScreen2.fps = 20;
	}
	/**
	 * Re-applies full-screen mode and caches the resulting size in screenWidth and screenHeight
	 * for paintGame's clip. Every state switch below calls it.
	 */
	private void enterFullScreen() {
		this.setFullScreenMode( true );
		GameScreen2.screenWidth = this.getWidth();
		GameScreen2.screenHeight = this.getHeight();
	}
	
	/**
	 * Draws in layers: board, scene, panel, then the pause banner and the fps overlay. The clip is
	 * reset after GameScreen.paint so whatever clip it leaves does not cut off the later layers.
	 */
	private void paintGame(final Graphics graphics) {
		graphics.setClip( 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight );
		GameScreen.paint( graphics );
		graphics.setClip( 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight );
		// selectState 0 paints the scene normally and 1 paints it at the stored touch point; any
		// other value draws no scene layer.
		switch ( Scene.selectState ) {
			case 0: {
				this.scene.paint( graphics );
				break;
			}
			case 1: {
				this.scene.paintAt( graphics, Scene.touchX, Scene.touchY );
			}
		}
		this.panel.paint( graphics );
		if ( GameScreen2.paused )
            BattleScreen.drawBanner( graphics );
		if ( BattleScreen.showFps )
            BattleScreen.drawFpsOverlay( graphics );
	}
	
	/**
	 * Runs one stretch of play and then returns to run(). It ticks the logic while not paused,
	 * then only slides the banner while paused. When pause clears, the method returns and run()
	 * calls it again because state is still 1; a change of state ends both loops.
	 */
	private void gameLoop() {
		while ( !GameScreen2.paused && GameScreen2.state == 1 ) {
           GameLogic.tick();
           this.repaint();
           try{
        	   // At fps 20 this sleeps 50 ms, so one frame lasts 50 ms plus the time the tick
        	   // itself takes.
        	   Thread.sleep(1000/GameScreen2.fps);
           }
           catch(InterruptedException ex){
        	   ex.printStackTrace();
           }
		}
		while (GameScreen2.paused && GameScreen2.state == 1)
		{
			BattleScreen.slideBanner();
			this.repaint();
			try {
				Thread.sleep(1000/GameScreen2.fps);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Maps a pressed key to play actions. Number keys and game actions both set the held flags, so
	 * either kind of key delivery works.
	 */
	private void handlePress( final int keyCode ) {
        switch ( keyCode ) { 
            // -6, also sent by a tap on the lower-left area, ends a finished game or pauses a
            // running one. With outcome 1 or 2 it copies the combo into score slot 4 if higher and
            // re-sorts: scores[4] 120 with combo 150 becomes 150 before sorting, while combo 100
            // leaves the table alone. Outcome 2 then shows best scores (17) and outcome 1 runs
            // leaveClearedStage. Any other outcome opens the in-game menu and keeps the board.
            case -6: {
                if ( GameScreen.outcome == 1 || GameScreen.outcome == 2 ) {
                    if ( ScoreBoard.scores[4] < GameScreen.combo ) {
                    	ScoreBoard.scores[4] = GameScreen.combo;
                    	ScoreBoard.sortScores();
                    }
                    ScoreBoard.loadScoreImages();
                    BattleScreen.drawTitleText();
                    GameScreen2.state = 0;
                    if ( GameScreen.outcome == 2 ) {
                    	GameScreen2.screenId = 17;
                    }
                    else {
                    	this.leaveClearedStage();
                    }
                }
                else {
                	this.enterGameMenu();
                }
                break;
            }
            case KEY_NUM1: {
                // Number 1 fires the effect only when the gauge is at 0. It then flags effect A,
                // sets gauge state 2, applies modifier 6, clears effect B and starts a 150-count
                // blink timer.
                if ( BattleScreen.gaugeValue == 0 ) {
                	BattleScreen.showEffectA = true;
                	BattleScreen.gaugeState = 2;
                    GameScreen.applyStageModifier( 6 );
                	BattleScreen.showEffectB = false;
                	BattleScreen.blinkTimer = 150;
                }
                break;
            }
            case KEY_NUM2: {
            	GameScreen2.upHeld = true;
                break;
            }
            case KEY_NUM4: {
            	GameScreen2.leftHeld = true;
                break;
            }
            case KEY_NUM5: {
            	GameScreen2.fireHeld = true;
                break;
            }
            case KEY_NUM6: {
            	GameScreen2.rightHeld = true;
                break;
            }
            case KEY_NUM8: {
            	GameScreen2.downHeld = true;
                break;
            }
        }
        // The same code is also checked as a game action. getGameAction can throw
        // IllegalArgumentException for codes the device does not map, and the catch keeps such a
        // failure from escaping the key callback.
        final int gameAction = super.getGameAction( keyCode );
        try {
            switch (gameAction) {
                case UP: {
                	GameScreen2.upHeld = true;
                    break;
                }
                case DOWN: {
                	GameScreen2.downHeld = true;
                    break;
                }
                case LEFT: {
                	GameScreen2.leftHeld = true;
                    break;
                }
                case RIGHT: {
                	GameScreen2.rightHeld = true;
                    break;
                }
                case FIRE: {
                	GameScreen2.fireHeld = true;
                    break;
                }
            }
        }
        catch (Throwable t) {}
	}
	
	/**
	 * Any key release first resets GameLogic.moveCounter. It then clears the flag for the released
	 * number key or game action, with getGameAction wrapped in a catch as in handlePress.
	 */
	private void handleRelease(int paramInt)
	{
		GameLogic.moveCounter = 0;
		switch (paramInt)
		{
		case KEY_NUM2:
			GameScreen2.upHeld = false;
			break;
		case KEY_NUM8:
			GameScreen2.downHeld = false;
			break;
		case KEY_NUM4:
			GameScreen2.leftHeld = false;
			break;
		case KEY_NUM6:
			GameScreen2.rightHeld = false;
			break;
		case KEY_NUM5:
			GameScreen2.fireHeld = false;
		default: 
			break;
		}
		
		paramInt = super.getGameAction(paramInt);
		try
		{
			switch (paramInt)
			{
			case UP:
				GameScreen2.upHeld = false;
				return;
			case DOWN:
				GameScreen2.downHeld = false;
				break;
			case LEFT:
				GameScreen2.leftHeld = false;
				break;
			case RIGHT:
				GameScreen2.rightHeld = false;
	            break;
			case FIRE:
				GameScreen2.fireHeld = false;
			default: 
				break;
			}
		}
		catch (Throwable localThrowable)
		{
			
		}
	}
	
	/**
	 * Tears down a session. boardStarted is cleared on every call, but the object release runs
	 * only when a game exists, so a second call only clears the flag. It expects scene and panel
	 * to be non-null whenever game is, since startGame creates all of them together.
	 */
	private void stopGame()
	{
		GameScreen2.boardStarted = false;
		
		if (this.game != null)
		{
			this.logic = null;
			this.game.release();
			this.game = null;
			this.scene.dispose();
			this.scene = null;
			this.panel.release();
			this.panel = null;
			GameScreen2.paused = false;
		}
	}
	
	/**
	 * While suspended, only the resume prompt is drawn; while GameLoopThread.running is set,
	 * nothing is drawn at all. Otherwise state picks the view, and a state with no case leaves the
	 * canvas unpainted.
	 */
	public final void paint(Graphics g)
	{		
		if (GameScreen2.suspended)
		{
			paintPressCenter(g);
			return;
		}
		
		if (GameLoopThread.running)
		{
			return;
		}
		
		switch (GameScreen2.state)
		{
		case 0:
			paintByScreen( g );
			break;
		case 1:
			paintGame( g );
			break;
		case 3:
			panel.paintDialog(g,GameScreen.selectedIndex);
			break;
		case 4:
			BattleScreen.drawTimerBar( g );
			return;
		}
		
		return;
	}
	
	/**
	 * Each state loop runs until state changes and then returns here to be re-dispatched.
	 */
	public final void run()
	{
		while (GameScreen2.running) {
	         switch (GameScreen2.state) {
	         case 0:
	             this.runScreenLoop();
	             break;
	         case 1:
	             this.gameLoop();
	             break;
	         case 3:
	             this.runLoadingWait();
	             break; 
	         case 4:
	             this.runWebWait();
	             break;
	         }
		}
	}
	
	/**
	 * Turns taps into the key codes the handlers expect. Bounds are strict, so a tap at y 290 or x
	 * 60 misses. In state 1 the -7 box is tested before the KEY_NUM1 box that overlaps it: a tap
	 * at (200, 300) gives -7, while (160, 295) reaches KEY_NUM1. State 4 ignores taps.
	 */
	protected final void pointerPressed(final int x, final int y) {
        switch ( GameScreen2.state ) { 
            case 3: {
                if ( x > 0 && x < 60 && y < 320 && y > 290 ) {
                    this.onAction( -6 );
                    return;
                }
                if ( x > 170 && x < 240 && y < 320 && y > 290 ) {
                    this.onAction( -7 );
                    return;
                }
                break;
            }
            case 0: {
                if ( x > 0 && x < 60 && y < 320 && y > 290 ) {
                    this.handleKey( -6 );
                    return;
                }
                if ( x > 170 && x < 240 && y < 320 && y > 290 ) {
                    this.handleKey( -7 );
                    return;
                }
                break;
            }
            case 4: {
                return;
            }
            case 1: {
                if ( x > 0 && x < 60 && y < 320 && y > 290 ) {
                    this.handlePress( -6 );
                    return;
                }
                if ( x > 170 && x < 240 && y < 320 && y > 290 ) {
                    this.handlePress( -7 );
                    return;
                }
                if ( x > 157 && x < 234 && y < 306 && y > 286 ) {
                    this.handlePress( KEY_NUM1 );
                    break;
                }
                break;
            }
        }
	}
	/**
	 * Applies in every state. A release inside x 252 to 343, y 316 to 344 runs handleRelease with
	 * KEY_NUM1, which resets GameLogic.moveCounter; KEY_NUM1 matches none of that method's numeric
	 * cases.
	 */
	protected final void pointerReleased(final int x, final int y) {
        if ( x > 251 && x < 344 && y < 345 && y > 315 )
            this.handleRelease( KEY_NUM1 );
	}
	/**
	 * keyCode is stored first because onHideResume reads it. A suspended app uses the key only to
	 * resume; after that the inputEnabled gate applies, and then state routes the key.
	 */
	protected final void keyPressed(int n) {
		this.keyCode = n;
		if (GameScreen2.suspended) {
            this.onHideResume();
            return;
        }
        if ( !this.inputEnabled )
            return;
		 switch (GameScreen2.state) {
         case 0:
             this.handleKey( n );
             break;
         case 3:
             this.onAction( n );
             break;
         case 1:
             this.handlePress( n );
             break;    
         case 4:
             this.handlePress( n );
             break;             
		 }
	}
	/**
	 * Only state 1 forwards releases, so the held flags are cleared only during play. On resume,
	 * onHideResume reads keyCode, which holds the last pressed key, not the released one.
	 */
	protected final void keyReleased(int n) {
		if (GameScreen2.suspended) {
            this.onHideResume();
            return;
        }
        switch (GameScreen2.state) {
            case 0: {
            	return;
            }
            case 1: {
                this.handleRelease( n );
                break;
            }
            case 4: {
                return;
            }
            case 3: {
            	return;
            }
        }
	}
	
	// Menu-side loop: animates the current screen while no game is running.
	private void runScreenLoop() {
        // Exits as soon as state leaves 0, letting run() pick the next loop.
        while ( GameScreen2.running && GameScreen2.state == 0 ) {
            // While the GameLoopThread flag is set, the screen animations below are skipped and
            // only animFrame ticks, at 200 ms.
            if ( GameLoopThread.running ) {
                this.animFrame = ( this.animFrame + 1 ) % 3;
                try {
                    Thread.sleep( 200L );
                }
                catch ( InterruptedException ex ) {
                    ex.printStackTrace();
                }
                this.repaint();
                continue;
            }
            switch ( GameScreen2.screenId ) {
                case 0: {
                    try {
                        Thread.sleep( 100L );
                    }
                    catch ( InterruptedException ex ) {
                        ex.printStackTrace();
                    }
                    // Wraps 0, 1, 2, 0 on each 100 ms pass.
                    GameScreen2.blinkFrame = GameScreen2.blinkFrame + 1 > 2 ? 0 : GameScreen2.blinkFrame + 1;
                    break;
                }
                // Screen 3 slides its four rows in. Screens 6 and 10 share menuXs, so they also
                // share its slide position.
                case 3: {
                    try {
                        Thread.sleep( 10L );
                    }
                    catch ( InterruptedException ex ) {
                        ex.printStackTrace();
                    }
                    advanceMenu( this.subMenuXs );
                    break;
                }
                case 6:
                case 10: {
                    try {
                        Thread.sleep( 10L );
                    }
                    catch ( InterruptedException ex ) {
                        ex.printStackTrace();
                    }
                    advanceMenu( this.menuXs );
                    break;
                }
                // Story screen: the fade rises by 4 every 20 ms and is capped at 245.
                case 13: {
                    try {
                        Thread.sleep( 20L );
                    }
                    catch ( InterruptedException ex ) {
                        ex.printStackTrace();
                    }
                    if ( this.fadeAlpha <= 245 ) {
                        this.fadeAlpha = this.fadeAlpha + 4 > 245 ? 245 : this.fadeAlpha + 4;
                    }
                    // Text fully faded in: hold it, then move to the next intro page.
                    if ( this.fadeAlpha == 245 ) {
                        try {
                            Thread.sleep( 2000L );
                        }
                        catch ( InterruptedException ex ) {
                            ex.printStackTrace();
                        }
                        // Steps to the next page, capped at the array length. Past the last page,
                        // the index is held on the last text, the screen waits two more seconds
                        // and moves to stage select, leaving fadeAlpha at 245. With three texts:
                        // 0, 1, 2, then 3 is clamped back to 2 and screenId becomes 0.
                        this.introIndex = this.introIndex + 1 >= Fonts.introTexts.length ? Fonts.introTexts.length : this.introIndex + 1;
                        if ( this.introIndex > Fonts.introTexts.length - 1 ) {
                            this.introIndex = Fonts.introTexts.length - 1;
                            try {
                                Thread.sleep( 2000L );
                            }
                            catch ( InterruptedException ex ) {
                                ex.printStackTrace();
                            }
                            GameScreen2.screenId = 0;
                            break;
                        }
                        // Otherwise the next page fades in from the starting grey.
                        this.fadeAlpha = 60;
                    }
                    break;
                }
                // Logo screen: one updateLogo step every 40 ms.
                case 15: {
                    try {
                        Thread.sleep( 40L );
                    }
                    catch ( InterruptedException ex ) {
                        ex.printStackTrace();
                    }
                    this.updateLogo();
                    break;
                }
                // Ending screen: the same fade as the story, but it stays at 245 and never pages.
                // A key on screen 16 returns to the main menu.
                case 16: {
                    try {
                        Thread.sleep( 20L );
                    }
                    catch ( InterruptedException ex ) {
                        ex.printStackTrace();
                    }
                    if ( this.fadeAlpha <= 245 ) {
                        this.fadeAlpha = this.fadeAlpha + 4 > 245 ? 245 : this.fadeAlpha + 4;
                    }
                    break;
                }
            }
            this.repaint();
        }
    }
	
	/**
	 * Ignores the array passed in and returns a new one with n slots, filled from dir/0.png to
	 * dir/(n-1).png, e.g. /cmd/0.png to /cmd/19.png. A failed load prints its trace and leaves
	 * that slot null.
	 */
	private static Image[] loadImages( Image[] vector, final int n, final String s ) {
        vector = new Image[n];
        for ( int i = 0; i < n; ++i ) {
            try {
                vector[i] = Image.createImage( s + "/" + i + ".png" );
            }
            catch ( IOException ex ) {
                ex.printStackTrace();
            }
        }
        return vector;
    }
	
	/**
	 * Draws one cell of a sprite sheet. It clips to the n3 x n4 box at (n, n2) and draws the sheet
	 * shifted by (-n5, -n6) with anchor 20 (TOP | LEFT), so the sheet region starting at (n5, n6)
	 * lands in the box. For a sheet of five 30 px labels, n6 60 shows the third label. The clip is
	 * then reset to the full canvas.
	 */
	private static void drawClipped( final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final Image image, final Graphics graphics ) {
        graphics.setClip( n, n2, n3, n4 );
        graphics.drawImage( image, n - n5, n2 - n6, 20 );
        graphics.setClip( 0, 0, GameScreen2.canvasW, GameScreen2.canvasH );
    }
	
	/**
	 * Replaces the array without stopping the old players, so callers run releaseMusic first. If
	 * any resource fails, the exception stops the remaining slots from being filled and they stay
	 * null.
	 */
	private void loadMusic() {
		GameScreen2.players = new Player[3];
		try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/menu.mid");
            final InputStream resourceAsStream2 = this.getClass().getResourceAsStream("/music/2.mid");
            final InputStream resourceAsStream3 = this.getClass().getResourceAsStream("/joy_sound.mid");
            GameScreen2.players[0] = Manager.createPlayer(resourceAsStream, "audio/midi");
            GameScreen2.players[1] = Manager.createPlayer(resourceAsStream2, "audio/midi");
            GameScreen2.players[2] = Manager.createPlayer(resourceAsStream3, "audio/midi");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
	}
	
	/**
	 * Resets MusicState.status, then plays track n. If players is null or soundMode is 1, every
	 * player is stopped and closed instead.
	 */
	private void playMusic( final int n ) {
        MusicState.status = 0;
        if ( GameScreen2.players != null && GameScreen2.soundMode != 1 ) {
            playMusicTrack( n );
        }
        else {
            pauseMusic();
        }
    }
	
	/**
	 * Stops, deallocates and closes each player, nulls its slot, then requests garbage collection.
	 * A failure ends the loop with only a message printed.
	 */
	private static void releaseMusic() {
        try {
            for ( int i = 0; i < GameScreen2.players.length; ++i ) {
                if ( GameScreen2.players[i] != null ) {
                    GameScreen2.players[i].stop();
                    GameScreen2.players[i].deallocate();
                    GameScreen2.players[i].close();
                    GameScreen2.players[i] = null;
                }
            }
            System.gc();
        }
        catch (Exception ex) {
            System.out.println( "close music error!" );
        }
    }
	
	/**
	 * Stops every player so only one track sounds, then starts track n. Slot 2 plays once (loop
	 * count 1); the others loop indefinitely (-1). Every slot must hold a player, which is why
	 * callers run loadMusic right before; on an exception the trace is printed and nothing starts.
	 */
	private static void playMusicTrack( final int n ) {
        MusicState.status = 0;
        try {
            for ( int i = 0; i < GameScreen2.players.length; ++i ) {
                GameScreen2.players[i].stop();
            }
            if ( n == 2 ) {
                GameScreen2.players[n].setLoopCount( 1 );
            }
            else {
                GameScreen2.players[n].setLoopCount( -1 );
            }
            GameScreen2.players[n].start();
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
	
	/**
	 * Stops and closes every player and nulls its slot, so nothing can be resumed from these
	 * players; the next playback needs loadMusic.
	 */
	public static void pauseMusic() {
        if ( GameScreen2.players != null ) {
            try {
                for ( int i = 0; i < GameScreen2.players.length; ++i ) {
                    if ( GameScreen2.players[i] != null ) {
                        GameScreen2.players[i].stop();
                        GameScreen2.players[i].close();
                        GameScreen2.players[i] = null;
                    }
                }
            }
            catch ( Exception ex ) {
                System.out.println( "*****SoundPause ***** " + ex );
            }
        }
    }	
	
	/**
	 * Clears to black, then draws the screen for screenId. Screens 4, 14, 19 and 20 show only the
	 * black fill, and so does any unlisted id.
	 */
	private void paintByScreen(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvasW, canvasH);
		switch (screenId) {
            case 5: {
                this.paintSplash( g );
                return;
            }
            case 0: {
                this.paintStageSelect( g );
                break;
            }
            case 6: {
                // The first paint of the main menu frees the logo images and requests garbage
                // collection. The music prompt and paintCenterIcon read these images, so those
                // screens have to come before this one.
                if ( this.logoImages != null ) {
                    for ( int i = 0; i < this.logoImages.length; ++i ) {
                    	this.logoImages[i] = null;
                    }
                    this.logoImages = null;
                    System.gc();
                }
                this.paintMainMenu( g );
                break;
            }
            case 13: {
                this.paintStory( g );
                break;
            }
            case 10: {
                this.paintGameMenu( g );
                this.paintSoftKeys( g );
                break;
            }
            case 12: {
                this.paintSavedScreen( g );
                this.paintSoftKeys( g );
                break;
            }
            case 2: {
                this.paintSoundMenu( g );
                this.paintSoftKeys( g );
                break;
            }
            case 8: {
                this.paintRules( g );
                break;
            }
            case 7: {
                this.paintControls( g );
                break;
            }
            case 9: {
                this.paintCredits( g );
                break;
            }
            case 16: {
                this.paintEnding( g );
                this.paintSoftKeys( g );
                break;
            }
            case 1: {
                this.paintSpeedMenu( g );
                this.paintSlotBar( g );
                this.paintSoftKeys( g );
                break;
            }
            case 3: {
                this.paintSubMenu( g );
                this.paintSoftKeys( g );
                break;
            }
            case 17: {
                this.paintBestScores( g );
                this.paintSoftKeys( g );
                break;
            }
            case 15: {
                this.paintLogo( g );
                break;
            }
            case 18: {
                this.paintCenterIcon( g );
                break;
            }
            case 30: {
                this.paintConfirm( g );
                break;
            }
            case 4: {
                return;
            }
            case 14: {
                return;
            }
            case 20: {
                return;
            }
            case 19: {
                return;
            }
            case 21: {
                this.paintWebLoading( g );
                break;
            }
        }
	}
	
	/**
	 * Screen 5 is the music prompt.
	 */
	private void paintSplash(final Graphics g) {
        this.paintMusicPrompt( g );
    }
	
	/**
	 * One 40 ms step of the logo sequence. Phases 0 to 2 each wait for an elapsed-time gate, then
	 * grow logoOffset by 3 per step: 0, 3, 6, 9, 12 ends phase 0; 15, 18, 21 ends phase 1; 24, 27,
	 * 30 ends phase 2.
	 */
	private void updateLogo() {
        try {
            switch ( this.logoPhase ) {
                case 0: {
                    if ( System.currentTimeMillis() - this.startTime >= 500L ) {
                        this.logoOffset += 3;
                    }
                    if ( this.logoOffset >= 10 ) {
                        this.logoPhase = 1;
                        return;
                    }
                    break;
                }
                case 1: {
                    if ( System.currentTimeMillis() - this.startTime >= 1000L ) {
                        this.logoOffset += 3;
                    }
                    if ( this.logoOffset >= 20 ) {
                        this.logoPhase = 2;
                        return;
                    }
                    break;
                }
                case 2: {
                    if ( System.currentTimeMillis() - this.startTime >= 2000L ) {
                        this.logoOffset += 3;
                    }
                    if ( this.logoOffset >= 30 ) {
                        this.logoPhase = 3;
                        this.reel0Spin = true;
                        this.reel1Spin = true;
                        this.reel2Spin = true;
                        return;
                    }
                    break;
                }
                // Phase 3 counts ticks. Reel 1 stops during ticks 10 to 19, reel 0 during 20 to 29
                // and reel 2 during 30 to 39, giving a staggered stop. After tick 60 the sequence
                // hands over to screen 18.
                case 3: {
                    ++this.animTick;
                    if ( this.animTick >= 20 && this.animTick < 30 ) {
                        this.reel0Spin = false;
                    }
                    if ( this.animTick >= 10 && this.animTick < 20 ) {
                        this.reel1Spin = false;
                    }
                    if ( this.animTick >= 30 && this.animTick < 40 ) {
                        this.reel2Spin = false;
                    }
                    // A spinning reel cycles its frame 0, 1, 2. A stopped reel moves from y 10
                    // toward 80 in steps of 20 and then back in steps of 2: 10, 30, 50, 70, 90,
                    // 88, 86, 84, 82, 80, a small overshoot before it settles.
                    if ( this.reel0Spin ) {
                        if ( this.reel0Frame < 2 ) {
                            ++this.reel0Frame;
                        }
                        else {
                            this.reel0Frame = 0;
                        }
                    }
                    else if ( this.reel0Y < 80 ) {
                        this.reel0Y += 20;
                    }
                    else if ( this.reel0Y > 80 ) {
                        this.reel0Y -= 2;
                    }
                    else {
                        this.reel0Y = 80;
                    }
                    if ( this.reel1Spin ) {
                        if ( this.reel1Frame < 2 ) {
                            ++this.reel1Frame;
                        }
                        else {
                            this.reel1Frame = 0;
                        }
                    }
                    else if ( this.reel1Y < 80 ) {
                        this.reel1Y += 20;
                    }
                    else if ( this.reel1Y > 80 ) {
                        this.reel1Y -= 2;
                    }
                    else {
                        this.reel1Y = 80;
                    }
                    if ( this.reel2Spin ) {
                        if ( this.reel2Frame < 2 ) {
                            ++this.reel2Frame;
                        }
                        else {
                            this.reel2Frame = 0;
                        }
                    }
                    else if ( this.reel2Y < 80 ) {
                        this.reel2Y += 20;
                    }
                    else if ( this.reel2Y > 80 ) {
                        this.reel2Y -= 2;
                    }
                    else {
                        this.reel2Y = 80;
                    }
                    if ( this.animTick > 60 ) {
                        GameScreen2.screenId = 18;
                        return;
                    }
                    break;
                }
            }
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
	
	/**
	 * Draws the logo for the current phase on a black 360 x 360 field. In phases 0 to 2 the three
	 * pieces are drawn inside a 170 x 80 window starting 60 px below the logo top, pushed down by
	 * logoOffset so they slide out of view. Phase 3 draws a reel frame only for reels still
	 * spinning, plus the three pieces at their reel y.
	 */
	private void paintLogo( final Graphics graphics ) {
        try {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 360, 360 );
            switch ( this.logoPhase ) {
                case 0: {
                    graphics.drawImage( this.logoImages[1], this.logoX, this.logoY, 20 );
                    graphics.setClip( this.logoX, this.logoY + 60, 170, 80 );
                    graphics.drawImage( this.logoImages[2], this.logoX + 14, this.logoY + 80 + this.logoOffset, 20 );
                    graphics.drawImage( this.logoImages[3], this.logoX + 63, this.logoY + 85 + this.logoOffset, 20 );
                    graphics.drawImage( this.logoImages[4], this.logoX + 114, this.logoY + 85 + this.logoOffset, 20 );
                    break;
                }
                case 1: {
                    graphics.drawImage( this.logoImages[1], this.logoX, this.logoY, 20 );
                    graphics.setClip( this.logoX, this.logoY + 60, 170, 80 );
                    graphics.drawImage( this.logoImages[2], this.logoX + 14, this.logoY + 80 + this.logoOffset, 20 );
                    graphics.drawImage( this.logoImages[3], this.logoX + 63, this.logoY + 85 + this.logoOffset, 20 );
                    graphics.drawImage( this.logoImages[4], this.logoX + 114, this.logoY + 85 + this.logoOffset, 20 );
                    break;
                }
                case 2: {
                    graphics.drawImage( this.logoImages[1], this.logoX, this.logoY, 20 );
                    graphics.setClip( this.logoX, this.logoY + 60, 170, 80 );
                    graphics.drawImage( this.logoImages[2], this.logoX + 14, this.logoY + 80 + this.logoOffset, 20 );
                    graphics.drawImage( this.logoImages[3], this.logoX + 63, this.logoY + 85 + this.logoOffset, 20 );
                    graphics.drawImage( this.logoImages[4], this.logoX + 114, this.logoY + 85 + this.logoOffset, 20 );
                    break;
                }
                case 3: {
                    graphics.setClip( 0, 0, 360, 360 );
                    graphics.drawImage( this.logoImages[1], this.logoX, this.logoY, 20 );
                    graphics.setClip( this.logoX, this.logoY + 60, this.logoX + this.logoImages[1].getWidth(), this.logoY + 148 );
                    if ( this.reel0Spin ) {
                        switch ( this.reel0Frame ) {
                            case 0: {
                                graphics.drawImage( this.logoImages[6], this.logoX + 10, this.logoY + 73, 20 );
                                break;
                            }
                            case 1: {
                                graphics.drawImage( this.logoImages[5], this.logoX + 14, this.logoY + 70, 20 );
                                break;
                            }
                            case 2: {
                                graphics.drawImage( this.logoImages[7], this.logoX + 10, this.logoY + 73, 20 );
                                break;
                            }
                        }
                    }
                    if ( this.reel1Spin ) {
                        switch ( this.reel1Frame ) {
                            case 0: {
                                graphics.drawImage( this.logoImages[6], this.logoX + 62, this.logoY + 73, 20 );
                                break;
                            }
                            case 1: {
                                graphics.drawImage( this.logoImages[5], this.logoX + 66, this.logoY + 70, 20 );
                                break;
                            }
                            case 2: {
                                graphics.drawImage( this.logoImages[7], this.logoX + 62, this.logoY + 73, 20 );
                                break;
                            }
                        }
                    }
                    if ( this.reel2Spin ) {
                        switch ( this.reel2Frame ) {
                            case 0: {
                                graphics.drawImage( this.logoImages[6], this.logoX + 114, this.logoY + 73, 20 );
                                break;
                            }
                            case 1: {
                                graphics.drawImage( this.logoImages[5], this.logoX + 116, this.logoY + 70, 20 );
                                break;
                            }
                            case 2: {
                                graphics.drawImage( this.logoImages[7], this.logoX + 114, this.logoY + 73, 20 );
                                break;
                            }
                        }
                    }                    
                    graphics.drawImage( this.logoImages[8], this.logoX + 12, this.logoY + this.reel0Y, 20 );
                    graphics.drawImage( this.logoImages[2], this.logoX + 64, this.logoY + this.reel1Y, 20 );
                    graphics.drawImage( this.logoImages[9], this.logoX + 119, this.logoY + this.reel2Y + 2, 20 );
                    break;
                }
            }
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
	
	/**
	 * Anchor 3 (HCENTER | VCENTER) centres the image on the middle of the canvas.
	 */
	private void paintCenterIcon( final Graphics graphics ) {
        graphics.drawImage( this.logoImages[1], GameScreen2.canvasW / 2, GameScreen2.canvasH / 2, 3 );
    }
	
	/**
	 * Anchor 17 (TOP | HCENTER) centres both lines on x 120.
	 */
	private static void paintWebLoading( final Graphics graphics ) {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 240, 320 );
        graphics.setColor( 16777215 );
        graphics.drawString( "\u6b63\u5728\u6253\u5f00\u7f51\u9875", 120, 120, 17 );
        graphics.drawString( "\u8bf7\u7a0d\u5019...", 120, 150, 17 );
    }
	
	/**
	 * Key handler for screen 4. Confirm keys return to the in-game or main menu according to
	 * returnTo, with the first row highlighted; -7 moves to screen 19. Any other returnTo value
	 * leaves the screen unchanged.
	 */
	private void onMenuKeyA() {
        switch ( this.keyCode ) { 
            case -6:
            case -5: {
                if ( GameScreen2.returnTo == 1 ) {
                    GameScreen2.screenId = 10;
                    GameScreen2.menuIndex = 0;
                    return;
                }
                if ( GameScreen2.returnTo == 0 ) {
                    GameScreen2.screenId = 6;
                    GameScreen2.menuIndex = 0;
                    return;
                }
                break;
            }
            case -7: {
                GameScreen2.screenId = 19;
                break;
            }
        }
    }
	
	/**
	 * Screen 19: confirm keys ask the platform to open a fixed address and then exit; -7 exits
	 * straight away. A ConnectionNotFoundException is only printed, and the app still exits.
	 */
	private void onMenuKeyB() {
        switch ( this.keyCode ) { 
            case -6:
            case -5: {
                try {
                    TGameMIDlet.instance.platformRequest( "http://portal.example/go/more" );
                }
                catch ( ConnectionNotFoundException ex ) {
                    ex.printStackTrace();
                }
                this.midlet.destroyApp( false );
                return;
            }
            case -7: {
                this.midlet.destroyApp( false );
                break;
            }
       }
    }
	
	/**
	 * Screen 20: confirm keys make the same platform request and exit, while -7 returns to the
	 * main menu instead.
	 */
	private void onMenuKeyC() {
        switch ( this.keyCode ) { 
            case -6:
            case -5: {
                try {
                    TGameMIDlet.instance.platformRequest( "http://portal.example/go/more" );
                }
                catch ( ConnectionNotFoundException ex ) {
                    ex.printStackTrace();
                }
                this.midlet.destroyApp( false );
                break;
            }
            case -7: {
                GameScreen2.screenId = 6;
                GameScreen2.menuIndex = 0;
                break;
            }
       }
    }
	
	/**
	 * Screen 21, the web-loading message, reacts only to -5, which returns to the main menu.
	 */
	private void onMenuKeyD() {
        switch ( this.keyCode ) { 
            case -5: {
                GameScreen2.screenId = 6;
                break;
            }
       }
    }
	
	/**
	 * The logo is centred horizontally and placed a sixth of the free height down, so a 200 x 120
	 * image lands at (80, 40). The question and the two answer labels are fixed strings at fixed
	 * positions near the bottom.
	 */
	private void paintMusicPrompt( final Graphics graphics ) {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, GameScreen2.canvasW, GameScreen2.canvasH );
        graphics.drawImage( this.logoImages[0], ( GameScreen2.canvasW - this.logoImages[0].getWidth() ) / 2, ( GameScreen2.canvasH - this.logoImages[0].getHeight() ) / 6, 20 );
        graphics.setColor( 16777215 );
        graphics.drawString( "\u662f\u5426\u5f00\u542f\u97f3\u4e50", 135, 310, 20 );
        graphics.drawString( "\u662f", 5, 340, 20 );
        graphics.drawString( "\u5426", 335, 340, 20 );
    }
	
	/**
	 * Moves each row 10 px right and caps it at canvasW / 2, the centre line.
	 */
	private static void advanceMenu( final int[] v ) {
        for ( int i = 0; i < v.length; ++i ) {
            v[i] += 10;
            if ( v[i] > GameScreen2.canvasW / 2 ) {
                v[i] = GameScreen2.canvasW / 2;
            }
        }
    }
	
	/**
	 * Row i starts at -i * 50 - button width - 10, so later rows start further left and arrive
	 * later. With a 100 px button, row 0 starts at -110 and reaches 180 after 29 steps of 10,
	 * while row 4 starts at -310 and needs 49.
	 */
	private void resetMenuPositions( final int[] v ) {
        for ( int i = 0; i < v.length; ++i ) {
            v[i] = -i * 50 - this.cmdImages[1].getWidth() - 10;
        }
    }
	
	/**
	 * Each of the five rows draws a button and a label cut from a six-row label strip, using the
	 * bright versions for menuIndex. Label row n skips strip row 2: rows 0 and 1 map to 0 and 1,
	 * and rows 2 to 4 map to 3 to 5. Row y is menuOffsetY + i * canvasH / 7 + yShift, multiplied
	 * before dividing, so row 3 sits 1080 / 7 = 154 px down.
	 */
	private void paintMainMenu( final Graphics graphics ) {
        graphics.drawImage( this.backImages[2], GameScreen2.canvasW / 2, GameScreen2.canvasH / 2, 3 );
        for ( int i = 0; i < this.menuXs.length; ++i ) {
            int n = i;
            if ( i > 1 ) {
                ++n;
            }
            if ( i == GameScreen2.menuIndex ) {
                graphics.drawImage( this.cmdImages[1], this.menuXs[i], GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 7 + GameScreen2.yShift, 3 );
                drawClipped( this.menuXs[i] - this.cmdImages[3].getWidth() / 2, GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 7 + GameScreen2.yShift - this.cmdImages[3].getHeight() / 10, this.cmdImages[3].getWidth(), this.cmdImages[3].getHeight() / 6, 0, n * this.cmdImages[3].getHeight() / 6, this.cmdImages[3], graphics );
            }
            else {
                graphics.drawImage( this.cmdImages[0], this.menuXs[i], GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 7 + GameScreen2.yShift, 3 );
                drawClipped( this.menuXs[i] - this.cmdImages[2].getWidth() / 2, GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 7 + GameScreen2.yShift - this.cmdImages[2].getHeight() / 10, this.cmdImages[2].getWidth(), this.cmdImages[2].getHeight() / 6, 0, n * this.cmdImages[2].getHeight() / 6, this.cmdImages[2], graphics );
            }
        }
    }
	
	/**
	 * Story screen: grey fadeAlpha is set as the current colour before TextRenderer draws the
	 * intro page. A fixed label goes to the bottom-right corner with anchor 40 (BOTTOM | RIGHT).
	 */
	private void paintStory( final Graphics g ) {
		g.drawImage(this.backImages[2], GameScreen2.canvasW / 2, GameScreen2.canvasH / 2, 3);		
		g.setFont(Fonts.font);
		g.setColor(this.fadeAlpha, this.fadeAlpha, this.fadeAlpha);
		TextRenderer.drawWrappedOutlinedText( g, Fonts.introTexts[this.introIndex], canvasW - 70, canvasW / 10, canvasH / 10, 30, 0, 14922293 );
		g.setColor(255, 255, 255);
		g.drawString(Fonts.choiceLabels[0], canvasW - 27, canvasH - 13, 40);
		if (showHint)
        {
        	paintStage( g );
        }		
    }
	
	/**
	 * Same layout as paintMainMenu, but the label strips hold five rows of height / 5, used in
	 * order, and each label sits 1 px higher.
	 */
	private void paintGameMenu( final Graphics graphics ) {
        graphics.drawImage( this.backImages[2], GameScreen2.canvasW / 2, GameScreen2.canvasH / 2, 3 );
        for ( int i = 0; i < this.menuXs.length; ++i ) {
            if ( i == GameScreen2.menuIndex ) {
                graphics.drawImage( this.cmdImages[1], this.menuXs[i], GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 7 + GameScreen2.yShift, 3 );
                drawClipped( this.menuXs[i] - this.cmdImages[10].getWidth() / 2, GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 7 + GameScreen2.yShift - this.cmdImages[10].getHeight() / 10 - 1, this.cmdImages[10].getWidth(), this.cmdImages[10].getHeight() / 5, 0, i * this.cmdImages[10].getHeight() / 5, this.cmdImages[10], graphics );
            }
            else {
                graphics.drawImage( this.cmdImages[0], this.menuXs[i], GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 7 + GameScreen2.yShift, 3 );
                drawClipped( this.menuXs[i] - this.cmdImages[9].getWidth() / 2, GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 7 + GameScreen2.yShift - this.cmdImages[9].getHeight() / 10 - 1, this.cmdImages[9].getWidth(), this.cmdImages[9].getHeight() / 5, 0, i * this.cmdImages[9].getHeight() / 5, this.cmdImages[9], graphics );
            }
        }
    }
	
	/**
	 * Draws the selected stage's picture set: background, stone, and the up, uj and man images
	 * indexed by stage. The loop draws only when i equals selectedStage, so a single set appears,
	 * and an out-of-range stage draws none of it.
	 */
	private void paintStage(final Graphics g) 
	{		
		g.drawImage(backImages[1], GameScreen2.canvasW / 2, GameScreen2.canvasH / 2, 3);
	    g.drawImage(stoneImages[0], Fonts.stonePositions[0] + 5, Fonts.stonePositions[1]+5, 20);
	    for (int i = 0; i < 5; i++)
        {
	    		 	        
	 	if (i ==  selectedStage){
	 		// Counts paints of the selected stage. It wraps to 0 before reaching Integer.MAX_VALUE
	 		// (2147483647), so the increment cannot overflow.
	 		BattleScreen.blinkCounter++;
	 		if ( BattleScreen.blinkCounter > 2147483642 ) {
	                BattleScreen.blinkCounter = 0;
	            }
         	g.drawImage(upImages[i], 68, 80, 20);
         	g.drawImage(ujImages[i],285,90,20);
	    	g.drawImage(manImages[i], Fonts.manPositions[0], Fonts.manPositions[1], 20);
		    drawClipped( Fonts.ujPositions[0] +7, Fonts.ujPositions[1], cmdImages[17].getWidth(), cmdImages[17].getHeight() / 5, 0, i * cmdImages[17].getHeight() / 5, cmdImages[17], g );
        	}
        }
	 	paintTileGrid( g );
	}	
    /**
     * Draws the six-row tile chart for the selected stage. Row k uses tile k+1, with a
     * stage-specific count of tiles out of ten. Stage 0 gives rows of 10, 3, 3, 6, 3, 6, stage 1
     * gives 3, 10, 3, 8, 6, 3, and stage 4 fills all six rows; any other stage draws nothing.
     */
    private void paintTileGrid(final Graphics g)
    {
		switch ( selectedStage ) {
		case 0:
			for ( int i = 0; i < 10; ++i ) {
	            g.drawImage( this.tile1, this.gridX + this.gridStepX * i, this.gridY, 20 );
	        }
	        for ( int i = 0; i < 3; ++i ) {
	            g.drawImage( this.tile2, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY, 20 );
	            g.drawImage( this.tile3, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 2, 20 );
	            g.drawImage( this.tile5, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 4, 20 );
	        }
	        for ( int i = 0; i < 6; ++i ) {
	            g.drawImage( this.tile4, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 3, 20 );
	            g.drawImage( this.tile6, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 5, 20 );
	        }
			break;
		case 1:
	        for ( int i = 0; i < 3; ++i ) {
	            g.drawImage( this.tile1, this.gridX + this.gridStepX * i, this.gridY, 20 );
	            g.drawImage( this.tile3, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 2, 20 );
	            g.drawImage( this.tile6, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 5, 20 );
	        }
	        for ( int i = 0; i < 10; ++i ) {
	            g.drawImage( this.tile2, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY, 20 );
	        }
	        for ( int i = 0; i < 8; ++i ) {
	            g.drawImage( this.tile4, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 3, 20 );
	        }
	        for ( int i = 0; i < 6; ++i ) {
	            g.drawImage( this.tile5, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 4, 20 );
	        }
			break;
		// Stage 2 rows: 6, 3, 10, 8, 3, 8.
		case 2:
	        for ( int i = 0; i < 6; ++i ) {
	            g.drawImage( this.tile1, this.gridX + this.gridStepX * i, this.gridY, 20 );
	        }
	        for ( int i = 0; i < 3; ++i ) {
	            g.drawImage( this.tile2, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY, 20 );
	            g.drawImage( this.tile5, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 4, 20 );
	        }
	        for ( int i = 0; i < 10; ++i ) {
	            g.drawImage( this.tile3, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 2, 20 );
	        }
	        for ( int i = 0; i < 8; ++i ) {
	            g.drawImage( this.tile4, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 3, 20 );
	            g.drawImage( this.tile6, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 5, 20 );
	        }
			break;
		// Stage 3 rows: 3, 6, 3, 10, 8, 3.
		case 3:
	        for ( int i = 0; i < 10; ++i ) {
	            g.drawImage( this.tile4, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 3, 20 );
	        }
	        for ( int i = 0; i < 3; ++i ) {
	            g.drawImage( this.tile1, this.gridX + this.gridStepX * i, this.gridY, 20 );
	            g.drawImage( this.tile3, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 2, 20 );
	            g.drawImage( this.tile6, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 5, 20 );
	        }
	        for ( int i = 0; i < 6; ++i ) {
	            g.drawImage( this.tile2, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY, 20 );
	        }
	        for ( int i = 0; i < 8; ++i ) {
	            g.drawImage( this.tile5, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 4, 20 );
	        }
			break;
		case 4:
	        for ( int i = 0; i < 10; ++i ) {
	            g.drawImage( this.tile1, this.gridX + this.gridStepX * i, this.gridY, 20 );
	            g.drawImage( this.tile2, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY, 20 );
	            g.drawImage( this.tile3, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 2, 20 );
	            g.drawImage( this.tile5, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 4, 20 );
	            g.drawImage( this.tile4, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 3, 20 );
	            g.drawImage( this.tile6, this.gridX + this.gridStepX * i, this.gridY + this.gridStepY * 5, 20 );
	        }
			return;
		}
    }
	
	/**
	 * Timer created in the constructor to run RefreshTask; getTimer exposes it.
	 */
	private Timer timer;
	
	/**
	 * Two rows a third of the canvas (120 px) apart. The highlighted row uses cmdImages[15] and
	 * the bright label strip, with each label half the strip height.
	 */
	private void paintSpeedMenu( final Graphics graphics ) {
        graphics.drawImage( this.backImages[0], GameScreen2.canvasW / 2, GameScreen2.canvasH / 2, 3 );
        for ( int i = 0; i < 2; ++i ) {
        	if ( i == GameScreen2.menuSel ) {
            	graphics.drawImage( this.cmdImages[15], GameScreen2.canvasW / 2, GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 3 + GameScreen2.yShift, 3 );
                drawClipped( GameScreen2.canvasW / 2 - this.cmdImages[13].getWidth() / 2, GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 3 + GameScreen2.yShift - this.cmdImages[13].getHeight() / 2, this.cmdImages[13].getWidth(), this.cmdImages[13].getHeight() / 2, 0, i * this.cmdImages[13].getHeight() / 2, this.cmdImages[13], graphics );
            }
            else {
            	graphics.drawImage( this.cmdImages[11], GameScreen2.canvasW / 2, GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 3 + GameScreen2.yShift, 3 );
                drawClipped( GameScreen2.canvasW / 2 - this.cmdImages[12].getWidth() / 2, GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 3 + GameScreen2.yShift - this.cmdImages[12].getHeight() / 2, this.cmdImages[12].getWidth(), this.cmdImages[12].getHeight() / 2, 0, i * this.cmdImages[12].getHeight() / 2, this.cmdImages[12], graphics );
            }
        }
    }
	
	/**
	 * Draws four empty level slots under each speed row at x 83, 143, 203 and 263 (i * 60 + 60 +
	 * 23). It then fills level + 1 slots on the highlighted row only; for example, spawnSpeed 2 on
	 * row 0 fills the slots at 83, 143 and 203.
	 */
	private void paintSlotBar( final Graphics graphics ) {
        for ( int i = 0; i < 4; ++i ) {
            graphics.drawImage( this.cmdImages[16], i * GameScreen2.canvasW / 6 + GameScreen2.canvasW / 6 + 23, GameScreen2.menuOffsetY + GameScreen2.yShift + this.cmdImages[16].getHeight() - 5, 3 );
            graphics.drawImage( this.cmdImages[16], i * GameScreen2.canvasW / 6 + GameScreen2.canvasW / 6 + 23, GameScreen2.menuOffsetY + GameScreen2.yShift + GameScreen2.canvasH / 3 + this.cmdImages[16].getHeight() - 5, 3 );
        }
        switch ( GameScreen2.menuSel ) {
            case 0: {
                for ( int j = 0; j < GameScreen2.spawnSpeed + 1; ++j ) {
                	graphics.drawImage( this.cmdImages[14], j * GameScreen2.canvasW / 6 + GameScreen2.canvasW / 6 + 23, GameScreen2.menuOffsetY + GameScreen2.yShift + this.cmdImages[14].getHeight() - 5, 3 );
                }
                break;
            }
            case 1: {
                for ( int k = 0; k < GameScreen2.fallSpeed + 1; ++k ) {
                	graphics.drawImage( this.cmdImages[14], k * GameScreen2.canvasW / 6 + GameScreen2.canvasW / 6 + 23, GameScreen2.menuOffsetY + GameScreen2.canvasH / 3 + GameScreen2.yShift + this.cmdImages[14].getHeight() - 5, 3 );
                }
                break;
            }
        }
    }
	
	/**
	 * Title at a third of the height, then two options at two thirds, at x n * 165 + 97, i.e. 97
	 * and 262. Each option's label is the left or right half of a two-column strip, shown bright
	 * for the current soundMode.
	 */
	private void paintSoundMenu(final Graphics graphics) {
        graphics.drawImage(this.backImages[0], GameScreen2.canvasW / 2, GameScreen2.canvasH / 2, 3);
        graphics.drawImage(this.cmdImages[11], GameScreen2.canvasW / 2, GameScreen2.canvasH / 3, 3);
        graphics.drawImage(this.cmdImages[6], GameScreen2.canvasW / 2, GameScreen2.canvasH / 3, 3);
        for (int n = 0; n < 2; ++n) {
            if (n == GameScreen2.soundMode) {
                graphics.drawImage(this.cmdImages[5], n * (GameScreen2.canvasW / 2 - 15) + GameScreen2.canvasW / 4 + 7, GameScreen2.canvasH / 3 * 2, 3);
                drawClipped(GameScreen2.canvasW / 4 + n * (GameScreen2.canvasW / 2 - this.cmdImages[19].getWidth() / 2), GameScreen2.canvasH / 3 * 2 - this.cmdImages[19].getHeight() / 2, this.cmdImages[19].getWidth() / 2, this.cmdImages[19].getHeight(), n * this.cmdImages[19].getWidth() / 2, 0, this.cmdImages[19], graphics);
            }
            else {
                graphics.drawImage(this.cmdImages[4], n * (GameScreen2.canvasW / 2 - 15) + GameScreen2.canvasW / 4 + 7, GameScreen2.canvasH / 3 * 2, 3);
                drawClipped(GameScreen2.canvasW / 4 + n * (GameScreen2.canvasW / 2 - this.cmdImages[18].getWidth() / 2), GameScreen2.canvasH / 3 * 2 - this.cmdImages[18].getHeight() / 2, this.cmdImages[18].getWidth() / 2, this.cmdImages[18].getHeight(), n * this.cmdImages[18].getWidth() / 2, 0, this.cmdImages[18], graphics);
            }
        }
    }
	
	/**
	 * Four rows laid out like the main menu, each label a quarter of its strip, taken in order.
	 */
	private void paintSubMenu( final Graphics g ) {
		g.drawImage(this.backImages[2], GameScreen2.canvasW / 2, GameScreen2.canvasH / 2, 3);		
        for ( int i = 0; i < this.subMenuXs.length; ++i ) {
            int j = i;
            if ( i == GameScreen2.subMenuIndex ) {
                g.drawImage( this.cmdImages[1], this.subMenuXs[i], GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 7 + GameScreen2.yShift, 3 );
                drawClipped( this.subMenuXs[i] - this.cmdImages[8].getWidth() / 2, GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 7 + GameScreen2.yShift - this.cmdImages[8].getHeight() / 8, this.cmdImages[8].getWidth(), this.cmdImages[8].getHeight() / 4, 0, j * this.cmdImages[8].getHeight() / 4, this.cmdImages[8], g );
            }
            else {
                g.drawImage( this.cmdImages[0], this.subMenuXs[i], GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 7 + GameScreen2.yShift, 3 );
                drawClipped( this.subMenuXs[i] - this.cmdImages[7].getWidth() / 2, GameScreen2.menuOffsetY + i * GameScreen2.canvasH / 7 + GameScreen2.yShift - this.cmdImages[7].getHeight() / 8, this.cmdImages[7].getWidth(), this.cmdImages[7].getHeight() / 4, 0, j * this.cmdImages[7].getHeight() / 4, this.cmdImages[7], g );
            }
        }
		
    }
	
	/**
	 * Ending text for screen 16, faded in through fadeAlpha like the story, without paging.
	 */
	private void paintEnding( final Graphics g ) {
		g.drawImage(this.backImages[2], GameScreen2.canvasW / 2, GameScreen2.canvasH / 2, 3);		
		g.setFont(Fonts.font);
		g.setColor(this.fadeAlpha, this.fadeAlpha, this.fadeAlpha);
		TextRenderer.drawWrappedOutlinedText( g, Fonts.endingText[0], canvasW - 70, canvasW / 10, canvasH / 10, 30, 0, 14922293 );		
    }
	
	/**
	 * One outlined line per control hint, 22 px apart (canvasH / 16 in integers) starting at y 22,
	 * then a fixed back label at the lower right.
	 */
	private void paintControls(final Graphics graphics) {
        graphics.drawImage(this.backImages[2], GameScreen2.canvasW / 2, GameScreen2.canvasH / 2, 3);
        for (int n = 0; n < Fonts.controlHints.length; ++n) {
            graphics.setFont(Fonts.font);
            TextRenderer.drawOutlinedText(graphics, Fonts.controlHints[n], GameScreen2.canvasW / 10 - 7, GameScreen2.canvasH / 16 * (1 + n), 0, 14922293, 20);
        }
        graphics.setFont(Fonts.font);
        TextRenderer.drawOutlinedText(graphics, "\u8fd4\u56de", 325, 335, 0, 16777215, 20);
    }
	
	/**
	 * Draws the first rules text through TextRenderer's wrapping call, then the fixed back label.
	 */
	private void paintRules(final Graphics graphics) {
		graphics.drawImage(this.backImages[2], GameScreen2.canvasW / 2, GameScreen2.canvasH / 2, 3);		
        graphics.setFont(Fonts.font);
        TextRenderer.drawWrappedOutlinedText(graphics, Fonts.rulesText[0], GameScreen2.canvasW - 70, GameScreen2.canvasW / 10, GameScreen2.canvasH / 16, 20, 0, 14922293);
        TextRenderer.drawOutlinedText(graphics, "\u8fd4\u56de", 325, 335, 0, 16777215, 20);
    }
	
	private void paintCredits( final Graphics graphics ) {
        graphics.drawImage( this.backImages[2], GameScreen2.canvasW / 2, GameScreen2.canvasH / 2, 3 );
        for ( int i = 0; i < Fonts.creditLines.length; ++i ) {
            graphics.setFont( Fonts.font );
            TextRenderer.drawOutlinedText( graphics, Fonts.creditLines[i], GameScreen2.canvasW / 10, GameScreen2.canvasH / 16 * ( 1 + i ) + 20, 0, 14922293, 20 );
        }
        TextRenderer.drawOutlinedText( graphics, "\u8fd4\u56de", 325, 335, 0, 16777215, 20 );
    }
	
	/**
	 * Draws the two window captions, then each score image centred in a 110 px column starting at
	 * x 125. Rows are 2 + 2/3 of the first image's height + 10 apart: with 30 px images that is 32
	 * px, giving y 111, 143, 175. Anchor 0 is treated as TOP | LEFT.
	 */
	private void paintBestScores( final Graphics g ) {
		g.drawImage(this.backImages[2], GameScreen2.canvasW / 2, GameScreen2.canvasH / 2, 3);
		g.setFont(Fonts.font);
		g.setColor( 3024936 );
		g.drawImage(BattleScreen.windowTextImage1, 125, 76, 20 );
		g.drawImage(BattleScreen.windowTextImage2, 163, 94, 20 );
		g.setClip( 0, 0, 360, 360 );
		for ( int i = 0; i < ScoreBoard.scoreImages.length; ++i ) {
	          g.drawImage( ScoreBoard.scoreImages[i], 125 + ( 110 - ScoreBoard.scoreImages[i].getWidth() ) / 2, 111 + i * ( 2 + ScoreBoard.scoreImages[0].getHeight() * 2 / 3 + 10 ), 0 );
	        }
    }
	
	/**
	 * Screen 12 repaints the screen that was up when the app was hidden, behind the soft keys that
	 * paintByScreen adds. Ids not listed here, such as 0, 5 or 17, leave only the black fill.
	 */
	private void paintSavedScreen(final Graphics g) {
        switch (savedScreen) {
            case 6:
                this.paintMainMenu( g );
                break;
            case 2:
                this.paintSoundMenu( g );
                return;
            case 1:
                this.paintSpeedMenu( g );
                this.paintSlotBar( g );
                return;
            case 8:
                this.paintRules( g );
                return;
            case 7:
                this.paintControls( g );
                return;
            case 9:
                this.paintCredits( g );
                return;
            case 20:
                return;
            case 19:
                return;
            case 3:
                this.paintSubMenu( g );
                return;
            case 13:
                this.paintStory( g );
                return;
            case 10:
                this.paintGameMenu( g );
                return;
            case 30:
                this.paintConfirm( g );
                break;
            case 21:
                this.paintWebLoading( g );
                return;
            case 4:
                return;
        }
    }
	
	/**
	 * Routes a menu key by screenId to its handler, which reads keyCode. Screens 14 and 15 ignore
	 * keys, so the logo cannot be skipped. Screens 16 and 18 jump straight to the main menu, and
	 * 18 also restarts the menu music.
	 */
	private void handleKey(final int keyCode) {
        this.keyCode = keyCode;
        switch (GameScreen2.screenId) {
            case 5: {
                this.onStartOptions();
                break;
            }
            case 1: {
                this.onSpeedMenuKey();
                break;
            }
            case 17: {
                this.onBestScoresKey();
                return;
            }
            case 15: {
                return;
            }
            case 14: {
                return;
            }
            case 0: {
                this.onStageSelectKey();
                break;
            }
            case 8: {
                this.onRulesKey();
                break;
            }
            case 7: {
                this.onControlsKey();
                break;
            }
            case 9: {
                this.onAboutKey();
                break;
            }
            case 4: {
                this.onMenuKeyA();
                break;
            }
            case 19: {
                this.onMenuKeyB();
                break;
            }
            case 20: {
                this.onMenuKeyC();
                break;
            }
            case 6: {
                this.onMainMenuKey();
                break;
            }
            case 13: {
                this.onStoryKey();
                break;
            }
            case 16: {
                GameScreen2.screenId = 6;
                break;
            }
            case 2: {
                this.onSoundKey();
                break;
            }
            case 10: {
                this.onGameMenuKey();
                break;
            }
            case 12: {
                this.resumeScreen();
                break;
            }
            case 3: {
                this.onSubMenuKey();
                break;
            }
            case 18: {
                GameScreen2.screenId = 6;
                this.releaseMusic();
                this.loadMusic();
                this.playMusic( 0 );
                break;
            }
            case 21: {
                this.onMenuKeyD();
                break;
            }
            case 30: {
                this.onConfirmKey();
                break;
            }
        }
    }
	
	/**
	 * Repaints with no pause between calls until state leaves 4 or running clears; paint draws the
	 * timer bar.
	 */
	private void runWebWait() {
        while ( GameScreen2.running && GameScreen2.state == 4 ) {
            this.repaint();
        }
    }
	
	/**
	 * The same repaint loop, for the dialog state 3.
	 */
	private void runLoadingWait() {
        while ( GameScreen2.running && GameScreen2.state == 3 ) {
            this.repaint();
        }
    }
	
	/**
	 * Dialog key entry for state 3, reached from both keys and taps.
	 */
	private void onAction( final int keyCode ) {
        this.keyCode = keyCode;
		this.confirmSelection();
    }
	
	/**
	 * Confirm keys page through the current dialog; other keys are ignored. Dialog 5 skips
	 * straight to the board. Otherwise lineIndex advances and the board starts once it passes the
	 * last line: with three lines, the third press moves 2 to 3, which equals the length, and
	 * enterBoard runs.
	 */
	private void confirmSelection() {
		this.introIndex = 0;
		switch ( this.keyCode ) { 
            case -6:
            case -5: {
                if ( this.panel.dialogIndex == 5 ) {
                	this.enterBoard();
                	return;
                }
                this.panel.lineIndex++;
                if ( this.panel.lineIndex >= BattleScreen.dialogLines[this.panel.dialogIndex].length ) {
                	this.enterBoard();
                    break;
                }
                break;
            }
        }        
    }
	
	/**
	 * Any key on the best-score screen finishes the round. Outcome 1 leaves as a cleared stage, 2
	 * as a failed one, and any other value opens the in-game menu.
	 */
	private void onBestScoresKey() {
        if ( GameScreen.outcome == 1 ) {
            this.leaveClearedStage();
            return;
        }
        if ( GameScreen.outcome == 2 ) {
            this.leaveFailedStage();
        }
        else {
        	this.enterGameMenu();
        }
    }
	
	/**
	 * First screen: -6 turns music on (soundMode 0) and -7 turns it off (1). Both rebuild the
	 * players, call playMusic(0), which honours the mode, and go to screen 18. Other keys do
	 * nothing.
	 */
	private void onStartOptions() {
        switch ( this.keyCode ) { 
            case -6: {
                GameScreen2.soundMode = 0;
                this.releaseMusic();
                this.loadMusic();
                this.playMusic( 0 );
                GameScreen2.screenId = 18;
                return;
            }
            case -7: {
                GameScreen2.soundMode = 1;
                this.releaseMusic();
                this.loadMusic();
                this.playMusic( 0 );
                GameScreen2.screenId = 18;
            }
        }
    }
	
	/**
	 * Main menu: confirm opens row menuIndex with returnTo 0. Row 0 is the story with music 1, row
	 * 1 the speed menu with music 1, row 2 sound settings, row 3 the sub menu with its rows reset
	 * off-screen, and row 4 exits. -1 and -2 move the highlight with wrap, so -1 from 0 gives 4.
	 */
	private void onMainMenuKey() {
        switch ( this.keyCode ) { 
            case -5:
            case -6: {
                switch ( menuIndex ) {
                    case 0: {
                    	inputEnabled = false;
                    	GameScreen2.screenId = 13;
                    	this.introIndex = 0;
                        GameScreen2.returnTo = 0;
                        this.releaseMusic();
                        this.loadMusic();
                        this.playMusic( 1 );
                        inputEnabled = true;
                        break;
                    }
                    case 1: {
                    	GameScreen2.returnTo = 0;
                        this.releaseMusic();
                        this.loadMusic();
                        this.playMusic( 1 );
                        GameScreen2.screenId = 1;                    	
                        break;
                    }
                    case 2: {
                    	GameScreen2.returnTo = 0;
                    	GameScreen2.screenId = 2;
                        return;
                    }
                    case 3: {
                    	GameScreen2.returnTo = 0;
                    	GameScreen2.screenId = 3;
                        this.resetMenuPositions( this.subMenuXs );
                        return;
                    }
                    case 4: {
                        this.midlet.destroyApp( false );
                        GameScreen2.returnTo = 0;
                        break;
                    }
                }
                break;
            }
            case -1: {
            	GameScreen2.menuIndex--;
                if ( menuIndex < 0 ) {
                	GameScreen2.menuIndex = 4;
                    return;
                }
                break;
            }
            case -2: {
            	GameScreen2.menuIndex++;
                if ( menuIndex > 4 ) {
                	GameScreen2.menuIndex = 0;
                    return;
                }
                break;
            }
        }
    }
	
	/**
	 * Story screen: only -7 acts, skipping ahead to stage select and resetting the page and fade
	 * so the story restarts next time.
	 */
	private void onStoryKey() {
        switch ( this.keyCode ) { 
            case -7: {
            	GameScreen2.screenId = 0;
            	this.introIndex = 0;
            	this.fadeAlpha = 60;
                break;
            }
        }
    }
	
	/**
	 * In-game menu, with the same wrap as the main menu. Confirm on row 0 resumes the board if one
	 * was started, otherwise goes to stage select. Rows 1 and 2 open the sound and sub menus with
	 * returnTo 1, row 3 asks for confirmation (screen 30), and row 4 exits. -7 goes straight back
	 * to the board.
	 */
	private void onGameMenuKey() {
        switch ( this.keyCode ) { 
            case -1: {
            	GameScreen2.menuIndex--;
                if ( menuIndex < 0 ) {
                	GameScreen2.menuIndex = 4;
                    return;
                }
                break;
            }
            case -2: {
            	GameScreen2.menuIndex++;
                if ( menuIndex > 4 ) {
                	GameScreen2.menuIndex = 0;
                    return;
                }
                break;
            }
            case -5:
            case -6: {
                switch ( menuIndex ) {
                    case 0: {
                        if ( GameScreen2.boardStarted ) {
                        	this.enterBoard();
                            return;
                        }
                        GameScreen2.screenId = 0;
                        return;
                    }
                    case 1: {
                    	GameScreen2.returnTo = 1;
                    	GameScreen2.screenId = 2;
                        return;
                    }
                    case 2: {
                    	GameScreen2.returnTo = 1;
                    	GameScreen2.screenId = 3;
                        this.resetMenuPositions( this.subMenuXs );
                        return;
                    }
                    case 3: {
                    	GameScreen2.screenId = 30;
                        return;
                    }
                    case 4: {
                        this.midlet.destroyApp( false );
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case -7: {
            	this.enterBoard();
                break;
            }
        }
    }
	
	/**
	 * Sub menu: rows 0 to 2 open rules (8), controls (7) and credits (9), whose -7 returns here.
	 * Row 3 leaves: to the confirmation screen 30 when returnTo is 1, to the main menu when it is
	 * 0, and resets the menu slide. -7 leaves to the in-game or main menu. -1 and -2 wrap over 0
	 * to 3.
	 */
	private void onSubMenuKey() {
        switch ( this.keyCode ) { 
            case -5:
            case -6: {
                switch ( subMenuIndex ) {
                    case 0: {
                    	GameScreen2.screenId = 8;
                    	GameScreen2.subMenuIndex = 0;
                        return;
                    }
                    case 1: {
                    	GameScreen2.screenId = 7;
                    	GameScreen2.subMenuIndex = 0;
                        return;
                    }
                    case 2: {
                    	GameScreen2.screenId = 9;
                    	GameScreen2.subMenuIndex = 0;
                        return;
                    }
                    case 3: {
                        if ( returnTo == 1 ) {
                        	GameScreen2.screenId = 30;
                        }
                        else if ( returnTo == 0 ) {
                        	GameScreen2.screenId = 6;
                        }
                        this.resetMenuPositions( this.menuXs );
                        GameScreen2.menuIndex = 0;
                        GameScreen2.subMenuIndex = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case -7: {
            	if ( returnTo == 1 ) {
                	GameScreen2.screenId = 10;
                }
                else if ( returnTo == 0 ) {
                	GameScreen2.screenId = 6;
                }
            	GameScreen2.menuIndex = 0;
            	GameScreen2.subMenuIndex = 0;
                break;
            }
            case -1: {
            	GameScreen2.subMenuIndex--;
                if ( subMenuIndex < 0 ) {
                	GameScreen2.subMenuIndex = 3;
                    return;
                }
                break;
            }
            case -2: {
            	GameScreen2.subMenuIndex++;
                if ( subMenuIndex > 3 ) {
                	GameScreen2.subMenuIndex = 0;
                    return;
                }
                break;
            }
        }
    }
	
	/**
	 * Speed menu: confirm disables keys and sets GameLoopThread.running, so paint stops drawing
	 * and runScreenLoop switches to its animFrame branch. serviceRepaints flushes any pending
	 * paint before the GameLoopThread object is created. -7 returns to the main menu.
	 */
	private void onSpeedMenuKey() {
        switch ( this.keyCode ) { 
            case -6:
            case -5: {
            	inputEnabled = false;
            	GameLoopThread.running = true;
            	serviceRepaints();
            	new GameLoopThread();
                break;
            }
            case -7: {
            	GameScreen2.screenId = 6;
            	GameScreen2.menuIndex = 0;
                break;
            }
            // -1 and -2 flip menuSel between 0 and 1. -4 raises and -3 lowers the selected speed,
            // clamped to 0 to 3, so raising 3 leaves 3.
            case -1: {
            	GameScreen2.menuSel--;
                if ( menuSel < 0 ) {
                	GameScreen2.menuSel = 1;
                    return;
                }
                break;
            }
            case -2: {
            	GameScreen2.menuSel++;
                if ( menuSel > 1 ) {
                	GameScreen2.menuSel = 0;
                    return;
                }
                break;
            }
            case -4: {
                switch ( menuSel ) {
                    case 0: {
                    	GameScreen2.spawnSpeed++;
                        if ( spawnSpeed > 3 ) {
                        	GameScreen2.spawnSpeed = 3;
                            return;
                        }
                        break;
                    }
                    case 1: {
                    	GameScreen2.fallSpeed++;
                        if ( fallSpeed > 3 ) {
                        	GameScreen2.fallSpeed = 3;
                        }
                        break;
                    }
                }
                return;
            }
            case -3: {
                switch ( menuSel ) {
                    case 0: {
                    	GameScreen2.spawnSpeed--;
                        if ( spawnSpeed < 0 ) {
                        	GameScreen2.spawnSpeed = 0;
                            return;
                        }
                        break;
                    }
                    case 1: {
                    	GameScreen2.fallSpeed--;
                        if ( fallSpeed < 0 ) {
                        	GameScreen2.fallSpeed = 0;
                        }
                        break;
                    }
                }
                return;
            }
        }
    }
	
	/**
	 * Stage select: confirm builds the session for selectedStage, releases the menu music and
	 * enters the dialog state. startGame must come first because state 3 paints panel. -7 returns
	 * to the main menu with menu music. The direction codes step through unlocked stages forward
	 * (-4, -2) or back (-3, -1).
	 */
	private void onStageSelectKey() {
        switch ( this.keyCode ) { 
            case -5:
            case -6: {
                inputEnabled = false;
                this.startGame(GameScreen2.selectedStage);
                this.releaseMusic();
                this.enterDialog();
                inputEnabled = true;
                break;
            }
            case -7: {
            	GameScreen2.screenId = 6;
                this.releaseMusic();
                this.loadMusic();
                this.playMusic( 0 );
            	GameScreen2.menuIndex = 0;
            	return;
            }
            case -4:
            case -2: {
                GameScreen.selectUnlocked( GameScreen.unlocked, 1 );
                return;
            }
            case -3:
            case -1: {
                GameScreen.selectUnlocked( GameScreen.unlocked, -1 );
                return;
            }
        }
    }
	
	/**
	 * Sound settings: both -6/-5 and -7 go back according to returnTo, with row 0 highlighted. -3
	 * and -4 each flip soundMode between 0 and 1, then apply it. With MusicState.status 0 the
	 * players are rebuilt and playMusic(0) runs, starting music in mode 0 and stopping it in mode
	 * 1; with status 1, MusicState.resume is called.
	 */
	private void onSoundKey() {
        switch ( this.keyCode ) { 
            case -5:
            case -6: {
                if ( returnTo == 1 ) {
                	GameScreen2.screenId = 10;
                }
                else if ( returnTo == 0 ) {
                	GameScreen2.screenId = 6;
                }
            	GameScreen2.menuIndex = 0;
                break;
            }
            case -7: {
                if ( returnTo == 1 ) {
                	GameScreen2.screenId = 10;
                }
                else if ( returnTo == 0 ) {
                	GameScreen2.screenId = 6;
                }
            	GameScreen2.menuIndex = 0;
                return;
            }
            case -3: {
            	GameScreen2.soundMode--;
                if ( soundMode < 0 ) {
                	GameScreen2.soundMode = 1;
                }
                if ( MusicState.status == 0 ) {
                    this.releaseMusic();
                    this.loadMusic();
                    this.playMusic( 0 );
                    return;
                }
                if ( MusicState.status == 1 ) {
                    MusicState.resume();
                    return;
                }
                break;
            }
            case -4: {
            	GameScreen2.soundMode++;
                if ( soundMode > 1 ) {
                	GameScreen2.soundMode = 0;
                }
                if ( MusicState.status == 0 ) {
                    this.releaseMusic();
                    this.loadMusic();
                    this.playMusic( 0 );
                    return;
                }
                if ( MusicState.status == 1 ) {
                    MusicState.resume();
                    return;
                }
                break;
            }
        }
    }
	
	/**
	 * Controls page: -7 returns to the sub menu.
	 */
	private void onControlsKey() {
        switch ( this.keyCode ) { 
            case -7: {
            	GameScreen2.screenId = 3;
                break;
            }
        }
    }
	
	/**
	 * Rules page: -7 returns to the sub menu.
	 */
	private void onRulesKey() {
        switch ( this.keyCode ) { 
            case -7: {
            	GameScreen2.screenId = 3;
                break;
            }
        }
    }
	
	/**
	 * Credits page: -7 returns to the sub menu.
	 */
	private void onAboutKey() {
        switch ( this.keyCode ) { 
            case -7: {
            	GameScreen2.screenId = 3;
                break;
            }
        }
    }
	
	/**
	 * Key on the resumed screen 12: restarts the menu music and returns to the screen saved by
	 * hideNotify.
	 */
	private void resumeScreen() {
        this.releaseMusic();
        this.loadMusic();
        this.playMusic( 0 );
        GameScreen2.screenId = this.savedScreen;
    }
	
	/**
	 * The first call creates the store if needed; later calls reopen the existing one without
	 * creating it. Any exception is swallowed, and recordStore keeps its previous value.
	 */
	private void openStore() {
		try {
            if ( this.recordStore == null ) {
            	this.recordStore = RecordStore.openRecordStore( Fonts.recordName, true );
            	return;
            }
            if ( this.recordStore != null ) {
            	this.recordStore = RecordStore.openRecordStore( Fonts.recordName, false );
            }
        }
        catch ( Exception ex ) {}
    }
	
	/**
	 * Writes one 7-byte record: spawnSpeed, fallSpeed and soundMode as single bytes, then score as
	 * a 4-byte big-endian int. For example, 2, 1, 0 and 350 give 02 01 00 00 00 01 5E. A store
	 * whose next id is 1 has no records yet, so the record is added and becomes id 1; otherwise
	 * record 1 is overwritten.
	 */
	private void saveData() {
        this.openStore();
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(GameScreen2.spawnSpeed);
            dataOutputStream.writeByte(GameScreen2.fallSpeed);
            dataOutputStream.writeByte(GameScreen2.soundMode);
            dataOutputStream.writeInt(this.score);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (this.recordStore.getNextRecordID() == 1) {
                this.recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else if (this.recordStore.getNextRecordID() != 1) {
                this.recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            byteArrayOutputStream.close();
            dataOutputStream.close();
            this.closeStore();
        }
        catch (Exception ex) {
            System.out.println("MyCanvas SaveData() - Exception : " + ex);
        }
    }
	
	/**
	 * Reads record 1 in the order saveData writes it, but only if the store has had a record added
	 * (next id above 1). Otherwise the static settings keep their current values.
	 */
	private void loadData() {
        this.openStore();
        try {
            if (this.recordStore.getNextRecordID() > 1) {
                final byte[] record = this.recordStore.getRecord(1);
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                GameScreen2.spawnSpeed = dataInputStream.readByte();
                GameScreen2.fallSpeed = dataInputStream.readByte();
                GameScreen2.soundMode = dataInputStream.readByte();
                this.score = dataInputStream.readInt();
                byteArrayInputStream.close();
                dataInputStream.close();
            }
            this.closeStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
	private void closeStore() {
        try {
            this.recordStore.closeRecordStore();
        }
        catch (Exception ex) {
           ex.printStackTrace();
        }
    }

	/**
	 * Loads settings and score, then game progress, starts stage select on the first unlocked
	 * stage, and keeps copies of the loaded values.
	 */
	public final void restoreState() 
	{	
		this.loadData();
		SaveData.loadGame();
		selectedStage = GameScreen.firstUnlocked;
		savedSpawnSpeed = GameScreen2.spawnSpeed;
		savedMode = GameScreen2.soundMode;
		savedFallSpeed = GameScreen2.fallSpeed;
		savedScore = this.score;			
	}

	/**
	 * Keeps the higher of the stored best and the current combo before writing: score 300 with
	 * combo 420 saves 420.
	 */
	public final void saveState()
	{
		if (this.score < GameScreen.combo)
		{
			this.score = GameScreen.combo;
		}
		this.saveData();
	}
	
	public final void showNotify() {
	}
	
	/**
	 * Runs when the canvas is hidden. It sets suspended, so the next paint shows the resume prompt
	 * and the next key goes to onHideResume. In menus the players are stopped and closed. During
	 * play the round is ended by outcome or the in-game menu is opened, music is paused, and
	 * savedScreen records the screen after that switch. The dialog and timer states only pause
	 * music and remember the screen.
	 */
	public final void hideNotify()
	{
		suspended = true;
		switch (state)
		{
		case 0:
			pauseMusic();
			if (state == 0)
			{
				switch (screenId)
				{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 13:
				case 19:
				case 20:
				case 21:
					pauseMusic();
					break;
				default:
					break;
				}
			}
			savedScreen = screenId;
			pausedFlag = true;
			return;
		case 1:
			if (GameScreen.outcome == 1)
			{
                leaveClearedStage();
			}
			else if (GameScreen.outcome == 2)
			{
                this.leaveFailedStage();
			}
			else
			{
                this.enterGameMenu();
			}
			MusicState.pause();
			savedScreen = screenId;
			pausedFlag = true;
			return;
		case 3:
			MusicState.pause();
			savedScreen = screenId;
			return;
		case 4:
			MusicState.pause();
	        savedScreen = 4;
	        return;
		}

	}
	
	/**
	 * Switches to the dialog state with a fresh scene timer; run() moves to runLoadingWait and
	 * paint to the panel's dialog.
	 */
	private void enterDialog()
	{
		state = 3;
		BattleScreen.sceneTimer = 0;
		enterFullScreen();
	}
	
	/**
	 * Opens the dialog state for selectedIndex 5 without calling startGame.
	 */
	public final void startChallengeDialog()
	{
		state = 3;
		GameScreen.selectedIndex = 5;
		BattleScreen.sceneTimer = 0;
		enterFullScreen();		
	}
	
	/**
	 * Marks the board started and switches to state 1; run() enters gameLoop on its next dispatch.
	 */
	private void enterBoard()
	{
		boardStarted = true;
		state = 1;
		enterFullScreen();
	}
	
	/**
	 * Pauses into the in-game menu. The session objects stay alive so row 0 can resume, while
	 * SaveData.saveGame stores progress.
	 */
	private void enterGameMenu()
	{
		state = 0;
		enterFullScreen();
		SaveData.saveGame();
        screenId = 10;
	}

	/**
	 * After a cleared stage: advances to the next unlocked stage, saves, ends the session, and
	 * returns to stage select, or to the ending screen 16 when GameScreen.allCleared is set. The
	 * flag is then cleared, so the ending is shown for that clear only. Menu music restarts last.
	 */
	private void leaveClearedStage()
	{
		state = 0;
		enterFullScreen();
		GameScreen.advanceSelection();
		GameScreen.selectUnlocked(GameScreen.unlocked,1);
		SaveData.saveGame();
		stopGame();
		if (!GameScreen.allCleared)
		{
			screenId = 0;
		}
		else
		{
			screenId = 16;
			GameScreen.allCleared = false;
		}
		this.releaseMusic();
        this.loadMusic();
        this.playMusic( 0 );
	}
	
	/**
	 * After a failed stage: saves, ends the session and returns to the main menu with menu music.
	 */
	private void leaveFailedStage()
	{
		state = 0;
		enterFullScreen();
        SaveData.saveGame();
        stopGame();
        screenId = 6;
        this.releaseMusic();
        this.loadMusic();
        this.playMusic( 0 );
	}
	
	/**
	 * White fill, the stage panel and footer icons, then backImages[0] drawn through horizontal
	 * strips. Strips start every height / 12 px and are rowHeight tall. With height 360 and
	 * rowHeight 30 the 12 strips tile the screen, while a rowHeight lowered to 20 leaves 10 px
	 * gaps through which the panel shows.
	 */
	private void paintStageSelect(final Graphics g) 
	{		
		g.setColor(0xffffff );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		paintStage(g);
		paintFooter(g);
		for ( int i = 0; i < this.getHeight(); i += this.getHeight() / 12 ) {
			g.setClip( 0, i, this.getWidth(), GameScreen2.getRowHeight(this) );
            g.drawImage( this.backImages[0], 0, 0, 20 );
        }
	}
	
	/**
	 * Static confirmation prompt: a question and two answer labels, the answers at x 80 and 260.
	 */
	private static void paintConfirm(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 360);
        graphics.setColor(16777215);
        graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 120, 140, 20);
        graphics.drawString("\u662f", 80, 290, 20);
        graphics.drawString("\u5426", 260, 290, 20);
    }
	
		
	/**
	 * Confirmation screen: confirm abandons the session, resets BattleScreen's dialog flags and
	 * counters to their starting values (gauge 90, blink timer 10000000) and frees its images. It
	 * then restarts menu music and returns to the main menu with its slide reset. -7 returns to
	 * the in-game menu.
	 */
	private void onConfirmKey() {
        switch ( this.keyCode ) { 
            case -5:
            case -6: {
                this.stopGame();
            	BattleScreen.sceneTimer = 0;
            	BattleScreen.dialogActiveA = false;
            	BattleScreen.dialogActiveB = false;
            	BattleScreen.dialogActiveC = false;
            	BattleScreen.showEffectA = false;
            	BattleScreen.gaugeValue = 90;
            	BattleScreen.dialogPhase = 0;
            	BattleScreen.blinkTimer = 10000000;
            	BattleScreen.clearImages();
                this.releaseMusic();
                this.loadMusic();
                this.playMusic( 0 );
                this.resetMenuPositions( this.menuXs );
                GameScreen2.menuIndex = 0;
                GameScreen2.screenId = 6;
                break;
            }
            case -7: {
            	GameScreen2.screenId = 10;
                break;
            }
        }
    }
	
	
	/**
	 * Resume prompt shown while suspended.
	 */
	private static void paintPressCenter( final Graphics graphics ) {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 360, 360 );
        graphics.setFont( Fonts.font );
        graphics.setColor( 16777215 );
        graphics.drawString( "\u6309\u4e2d\u5fc3\u952e\u8fd4\u56de", 130, 180, 20 );
    }
	/**
	 * Any key clears suspended, but only -6 and -5 restore more. In menus, music is rebuilt and
	 * restarted when MusicState.status is 0, or resumed when it is 1. In states 1 and 3 a pending
	 * pausedFlag sends the player to screen 12, and state 3 also resumes music.
	 */
	private void onHideResume() {
        GameScreen2.suspended = false;
        switch ( this.keyCode ) { 
            case -6:
            case -5: {
                switch ( GameScreen2.state ) {
                    case 0: {
                        if ( MusicState.status == 0 ) {
                            this.releaseMusic();
                            this.loadMusic();
                            this.playMusic( 0 );
                            return;
                        }
                        if ( MusicState.status == 1 ) {
                            MusicState.resume();
                            return;
                        }
                        return;
                    }
                    case 1: {
                        if ( this.pausedFlag ) {
                            GameScreen2.screenId = 12;
                            this.pausedFlag = false;
                            return;
                        }
                        return;
                    }
                    case 3: {
                        if ( this.pausedFlag ) {
                            GameScreen2.screenId = 12;
                            this.pausedFlag = false;
                        }
                        MusicState.resume();
                        return;
                    }
                }
                break;
            }
        }
    }

	/**
	 * Confirm and cancel icons at the bottom corners; paintFooter draws the same pair with the
	 * cancel icon 3 px further left.
	 */
	private static void paintSoftKeys(final Graphics graphics) {
        graphics.drawImage(GameScreen2.okImage, 0, 340, 20);
        graphics.drawImage(GameScreen2.cancelImage, 323, 340, 20);
    }
    
	private static void paintFooter(final Graphics graphics) {
        graphics.drawImage(GameScreen2.okImage, 0, 340, 20);
        graphics.drawImage(GameScreen2.cancelImage, 320, 340, 20);
    }
	
	/**
	 * Static accessor for the private rowHeight, used by paintStageSelect.
	 */
	static int getRowHeight( GameScreen2 screen ) {
        return screen.rowHeight;
    }

     /**
      * Post-decrement: returns the old height, so a rowHeight of 30 returns 30 and leaves 29.
      */
     static int decrementRowHeight( GameScreen2 screen ) {
    	return screen.rowHeight--;
    }

     /**
      * Static accessor for the private timer that runs RefreshTask.
      */
     static Timer getTimer( GameScreen2 screen ) {
        return screen.timer;
    }
 }
