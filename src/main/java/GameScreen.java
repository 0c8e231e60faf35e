/*
 * Builds and tears down a level's playfield. initLevel resets the counters held here and in
 * GameLogic, applies per-level speed and life values, and chooses a background, grid size and
 * music track. It then creates the element bank, projectile manager and music state. Most state is
 * static, so a single level is live at a time. loadBackground loads only when backgroundImage is
 * null, so release must run before the next level for its background to change. paint draws the
 * background with an optional 20-frame shake, then the dialog frame, projectiles and elements.
 * Static helpers also track which of five stages are unlocked and step the stage selection among
 * them.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements GameAssets {
	
	/**
	 * Grid size in cells, set by setSize. ProjectileManager clips drawing to 20 pixels per cell in
	 * each direction.
	 */
	public static int mapCols = 0;
	public static int mapRows = 0;
	public static int mapColsCopy = 0;
	public static int difficulty = 0;
	
	public static Image backgroundImage;
	
	public ElementBank elementBank;
	public ProjectileManager projectiles;	
	public MusicState music;
	
	/**
	 * Both arrays are indexed [col][row], and allocateGrid fills every cell with -1.
	 */
	public static byte[][] tileGrid;
	public static byte[][] tileMeta;
	
	/**
	 * speedLimit and gravity are overwritten by setDefaults, applyStageModifier and applyPowerUp.
	 * bonus and spawnInterval are reset by initLevel and changed for levels 5 and 6.
	 */
	public static byte fallLimit = -14;
	public static byte jumpLimit = -8;
	public static byte bonus = 1;
	public static byte speedLimit = -20;
	public static byte gravity = 1;
	public static byte spawnInterval = 30;
	public static byte firstRowY = 20;
	
	/**
	 * lifeTotal comes from setLifeForLevel. Level 5 sets -1, and level 6 keeps the 0 written by
	 * initLevel.
	 */
	public static int lifeTotal = 0;
	public static int lifeLost = 0;
	public static int outcome = 0;
	
	public static byte selectedIndex = 0;
	public static int combo = 0;
	public static int chain = 0;
	public static int lastAction = -1;
	/**
	 * Five stage flags built by initUnlocks. Index 4 is recomputed from the other flags rather
	 * than cleared directly.
	 */
	public static boolean[] unlocked;
	public static int firstUnlocked;
	public static boolean allCleared = false;
	
	public static Random rng = new Random();

	public GameScreen() {}
	
	public GameScreen(int level) {
		
		initLevel(level);
	}
	
	/**
	 * Counters are reset before setDefaults and setLifeForLevel run, so each level starts from
	 * zero score, lines and moves.
	 */
	private void initLevel(int level) {
		
		combo = 0;
		lifeTotal = 0;
		lifeLost = 0;
		outcome = 0;
		combo = 0;
		chain = 0;
		lastAction = 0;
		spawnInterval = 30;
		GameLogic.score = 0;
		GameLogic.lineCount = 0;
		GameLogic.moveCounter = 0;
		bonus = 1;
		
		setDefaults(level);
		setLifeForLevel(level);		
		BattleScreen.layoutLabels();
		
		// Levels 0 to 4 differ only in background, column count (9, 9, 11, 11, 12) and music
		// track. Levels 5 and 6 repeat level 4's setup and then scale bonus and spawnInterval. A
		// level outside 0 to 6 allocates no grid and creates no managers.
		switch (level) {
		case 0:
			loadBackground(0);
			setSize(9, 16);
			setDifficulty(3);
			allocateGrid();
			elementBank = new ElementBank();
			projectiles = new ProjectileManager();
			music = new MusicState();
			music.load(1, 0);
			MusicState.playLooped(1, 127);
			break;
		case 1:
			loadBackground(1);
			setSize(9, 16);
			setDifficulty(3);
			allocateGrid();
			elementBank = new ElementBank();
			projectiles = new ProjectileManager();
			music = new MusicState();
			music.load(1, 1);
			MusicState.playLooped(1, 127);
			break;
		case 2:
			loadBackground(2);
			setSize(11, 16);
			setDifficulty(3);
			allocateGrid();
			elementBank = new ElementBank();
			projectiles = new ProjectileManager();
			music = new MusicState();
			music.load(1, 2);
			MusicState.playLooped(1, 127);
			break;
		case 3:
			loadBackground(3);
			setSize(11, 16);
			setDifficulty(3);
			allocateGrid();
			elementBank = new ElementBank();
			projectiles = new ProjectileManager();
			music = new MusicState();
			music.load(1, 3);
			MusicState.playLooped(1, 127);
			break;
		case 4:
			loadBackground(4);
			setSize(12, 16);
			setDifficulty(3);
			allocateGrid();
			elementBank = new ElementBank();
			projectiles = new ProjectileManager();
			music = new MusicState();
			music.load(1, 4);
			MusicState.playLooped(1, 127);
			break;
		case 5:
			loadBackground(4);
			setSize(12, 16);
			setDifficulty(3);
			allocateGrid();
			elementBank = new ElementBank();
			projectiles = new ProjectileManager();
			music = new MusicState();
			music.load(1, 4);
			MusicState.playLooped(1, 127);
			// Example: fallSpeed 2 gives bonus 1 + 4 = 5, and spawnSpeed 3 gives spawnInterval 30
			// - 15 = 15. spawnSpeed 6 would reach 0, which is put back to 30.
			bonus += GameScreen2.fallSpeed * 2;
			spawnInterval -= GameScreen2.spawnSpeed * 5;
			if (spawnInterval <= 0)
				spawnInterval = 30;
			break;
		case 6:
			loadBackground(4);
			setSize(12, 16);
			setDifficulty(3);
			allocateGrid();
			elementBank = new ElementBank();
			projectiles = new ProjectileManager();
			music = new MusicState();
			music.load(1, 4);
			MusicState.playLooped(1, 127);
			bonus += GameScreen2.fallSpeed * 2;
			spawnInterval -= GameScreen2.spawnSpeed * 5;
			if (spawnInterval <= 0)
				spawnInterval = 30;
			break;
		}
		// The cursor starts in column 0 on the second-to-last row, which is row 14 for the 16-row
		// grids above.
		Scene.placeCursor(0, mapRows - 2);
	}

	/**
	 * Only stages 6 and 7 change anything. Any other stage keeps the current speedLimit and
	 * gravity.
	 */
	public static void applyStageModifier(int stage) {

		switch (stage) {
		case 6:
			speedLimit = -55;
			gravity = 1;
			break;
		case 7:
			speedLimit = -15;
			gravity = 1;
			break;		
		}
	}

	/**
	 * Case 8 raises fallSpeed, capped at 3, and adds twice the new value to bonus. For example,
	 * fallSpeed 1 becomes 2 and bonus grows by 4. Case 9 has no break, so after resetting
	 * spawnInterval and bonus it also runs case 11's assignments.
	 */
	public static void applyPowerUp(int powerUp) {
		
		switch (powerUp) {

		case 8:
			GameScreen2.fallSpeed++;
			if (GameScreen2.fallSpeed >= 3)
				GameScreen2.fallSpeed = 3;
			bonus += GameScreen2.fallSpeed * 2;
			speedLimit = -10;
			gravity = 1;
			break;

		case 9:
			spawnInterval = 30;
			bonus = 1;
		case 11:
			speedLimit = -20;
			gravity = 1;
			break;

		case 10:
			speedLimit = -20;
			gravity = 1;
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Every level from 0 to 6 gets the same pair of values. Other levels keep whatever the
	 * previous level or power-up left.
	 */
	private static void setDefaults(int level) {

		switch (level) {

		case 0:
			speedLimit = -20;
			gravity = 1;
			break;
					
		case 1:
			speedLimit = -20;
			gravity = 1;
			break;
			
		case 2:
			speedLimit = -20;
			gravity = 1;
			break;
			
		case 3:
			speedLimit = -20;
			gravity = 1;
			break;
			
		case 4:
			speedLimit = -20;
			gravity = 1;
			break;
			
		case 5:
			speedLimit = -20;
			gravity = 1;
			break;
			
		case 6:
			speedLimit = -20;
			gravity = 1;
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Levels 0 to 3 get 130, level 4 gets 160 and level 5 gets -1. Any other level keeps the 0 set
	 * by initLevel.
	 */
	private static void setLifeForLevel(int level) {

		switch(level) {

		case 0:
			setLifeTotal(130);
			break;
			
		case 1:
			setLifeTotal(130);
			break;
			
		case 2:
			setLifeTotal(130);
			break;
			
		case 3:
			setLifeTotal(130);
			break;
			
		case 4:
			setLifeTotal(160);
			break;
			
		case 5:
			setLifeTotal(-1);
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * The first four stages start unlocked and the fifth starts locked.
	 */
	public static void initUnlocks() {
		
		unlocked = new boolean[5];
		unlocked[0] = true;
		unlocked[1] = true;
		unlocked[2] = true;
		unlocked[3] = true;
		unlocked[4] = false;			
	}

	/**
	 * Example: index 0 builds "/B-1.png". If an image is already held, the index is ignored. On
	 * IOException the field stays null.
	 */
	public static void loadBackground(int index) {
		
		try {
			if (backgroundImage == null) backgroundImage = Image.createImage("/" + backgroundNames[index] + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * setSize must run first, because the array bounds come from mapCols and mapRows.
	 */
	private static void allocateGrid() {
		
		tileGrid = new byte[mapCols][mapRows];
		tileMeta = new byte[mapCols][mapRows];
		
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				tileGrid[col][row] = -1;
				tileMeta[col][row] = -1;
			}
		}
	}
	
	/**
	 * Finds the lowest and highest set flags, stores the lowest in firstUnlocked, then moves
	 * GameScreen2.selectedStage to the next set flag in direction dir, wrapping at either end.
	 * Example with flags {T,F,T,T,F}: from 0 with dir 1 it goes to 2; from 3 with dir 1 it wraps
	 * to 0; from 2 with dir -1 it goes to 0. With no flag set, firstUnlocked is left at 500.
	 */
	public static void selectUnlocked(boolean[] flags, int dir) {

		int lastUnlocked = -1;
		int firstUnlockedIdx = 500;

		for (int k = 0; k < flags.length; k++) {
			if (flags[k]) {
				if (k > lastUnlocked) lastUnlocked = k;
				if (k < firstUnlockedIdx) firstUnlockedIdx = k;
			}
		}
		
		firstUnlocked = firstUnlockedIdx;
		
		if (dir == 1) {
			for (int k = 0; k < flags.length; k++) {
				if (GameScreen2.selectedStage >= lastUnlocked) {
					GameScreen2.selectedStage = firstUnlockedIdx;
					break;
				} else if (k > GameScreen2.selectedStage && flags[k]) {
					GameScreen2.selectedStage = k;
					break;
				}
			}
		} else if (dir == -1) {		
			for (int k = lastUnlocked; k > -1; k--) {
				if (GameScreen2.selectedStage <= firstUnlockedIdx) {
					GameScreen2.selectedStage = lastUnlocked;
					break;
				} else if (k < GameScreen2.selectedStage && flags[k]) {
					GameScreen2.selectedStage = k;
					break;
				}
			}
		}
	}
	
	/**
	 * For selectedIndex 0 to 3 that stage's flag is cleared. Index 4 then becomes true only when
	 * all five flags read false. Finishing index 4 sets allCleared and restores stages 0 to 3.
	 */
	public static void advanceSelection() {
		
		if (selectedIndex < unlocked.length - 1) unlocked[selectedIndex] = false;
		
		if (selectedIndex == 4) {
			allCleared = true;
			unlockAll();
		} else {
			unlocked[4] = noneUnlocked(unlocked);
		}
	}
	
	private static boolean noneUnlocked(boolean[] flags) {

		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) return false;
		}

		return true;
	}
	
	private static void unlockAll() {
		
		for (int i = 0; i < unlocked.length; i++) unlocked[i] = true;
		unlocked[4] = false;		
	}
	
	/**
	 * mapColsCopy always mirrors mapCols here.
	 */
	private static void setSize(int cols, int rows) {
		
		mapCols = cols;
		mapColsCopy = cols;
		mapRows = rows;
	}
	
	private static void setDifficulty(int value) {
		
		difficulty = value;
	}
	
	private static void setLifeTotal(int points) {
		
		lifeTotal = points;
	}
	
	/**
	 * Needs a level built by initLevel for levels 0 to 6, because elementBank and projectiles are
	 * released without null checks. Nulling backgroundImage lets the next loadBackground load a
	 * new image.
	 */
	public final void release() {
		
		mapCols = 0;
		mapRows = 0;
		mapColsCopy = 0;
		difficulty = 0;
		
		backgroundImage = null;
		
		elementBank.release();
		elementBank = null;
		projectiles.releaseAll();
		projectiles = null;
		MusicState.release();
		music = null;
		
		tileGrid = null;
		tileMeta = null;
		
		System.gc();
	}
	
	/**
	 * In mode 0 the result is min + |nextInt % (max - min)|, in the range min to max - 1. For
	 * example, (-2, 2, 0) gives -2 to 1. Other modes return nextInt % max, which can be negative.
	 * Both bounds being 0 returns before the modulo, which would otherwise divide by zero.
	 */
	private static int randomInRange(int min, int max, int mode) {
		
		if (min == 0 && max == 0) return 0;
		
		if (mode == 0) return Math.abs(rng.nextInt() % (max - min)) + min;
		else return rng.nextInt() %max;
	}
	
	/**
	 * shakeTicks counts painted frames while shaking is true and returns to 0 when the shake ends.
	 */
	static boolean shaking;
	static byte shakeTicks = 0;
		
	protected static void paint(Graphics g) {

		int yOffset = randomInRange(-2, 2, 0);
		
		// The translate is undone straight after, so only the background is offset.
		if (shaking) g.translate(0, yOffset);

		g.drawImage(backgroundImage, 0, 0, 0);
		
		if (shaking) g.translate(0, -yOffset);
		
		// the shake lasts 20 frames
		if (shaking) {
			shakeTicks++;
			if (shakeTicks == 20) {
				shaking = false;
				shakeTicks = 0;
			}
		}
		
		// Drawing order puts the dialog frame above the background and puts projectiles and
		// elements on top. BattleScreen.lianjiImage shows at (30, 100) only while shaking.
		BattleScreen.drawDialogFrame(g, selectedIndex);
		
		if (shaking) g.drawImage(BattleScreen.lianjiImage, 30, 100, Graphics.TOP | Graphics.LEFT);
		
		ProjectileManager.paintAll(g);
		
		ElementBank.paint(g);		
	}
}
