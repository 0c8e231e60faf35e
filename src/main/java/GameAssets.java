/**
 * Constant resource tables that other classes pick from by position: record-store names, sprite
 * and cursor codes, background names, and classpath paths for images, sprite files and MIDI
 * tracks. Implementing classes refer to them unqualified. For example, GameScreen builds "/" +
 * backgroundNames[index] + ".png", and SaveData opens the store named by levelNames[2]. Two arrays
 * are filled by static helper methods during interface initialization. Reordering any array
 * changes what every index-based caller gets.
 */
public interface GameAssets {

	static final String levelNames[] = { "levelMax", "levelTarget", "levelall", "", "", "" };

	static final String spriteCodes[] = { "A-1", "A-2", "A-3", "A-4", "A-5", "A-6", "A-8", "A-7", };

	static final String cursorCodes[] = { "D-1", "D-1-1" };

	static final String backgroundNames[] = { "B-1", "B-2", "B-3", "B-4", "B-5" };

	static final String hudImagePaths[] = loadHudImagePaths();
	static String[] loadHudImagePaths() {
		return new String[] { 
				
				"/D-2.png", "/D-4.png", "/F6.png",
				"/g6.png", "/g7.png" };
	}
	
	static final String manFramePaths[] = { 
			"/man/0.png",
			"/man/1.png",
			"/man/2.png",
			"/man/3.png",
			"/man/4.png" };
	
	static final String effectImagePaths[] = { "/E-6.png" };	
	static final String windowImagePaths[] = { "/window.png", "/windowText.png" };
	static final String pipeImagePaths[] = { "/t-1.png", "/A-7-0.png" };
	static final String spriteFilePaths[] = { "/effect.sprite", "/GO.sprite" };
	static final String musicTracks[] = { "/ground.mid", "/sky.mid", "/fire.mid", "/wind.mid", "/dark.mid", "/theme.mid" };
	static final String musicTracksAlt[] = { "/theme.mid", "/ground.mid", "/wind.mid", "/fire.mid", "/sky.mid", "/dark.mid" };

	static final String overlayImagePaths[] = { "/g9.png", "/g-8.png", "/D-3.png" };	
	static final String overlayImagePathsAlt[] = { "/D-3.png", "/g-8.png" };	

	static final String shengqiSpritePaths[] = loadShengqiSpritePaths();
	static String[] loadShengqiSpritePaths() {
		return new String[] { 
				
				"/S_0.png", "/S_1.png", "/S_2.png", 
				"/S_3.png", "/S_4.png", "/shengqi.sprite" };
	}
}
