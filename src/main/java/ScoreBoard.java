/*
 * Holds the high-score table in static arrays. scores is sized by resetScores, while scoreImages
 * always has five slots, rendered from ImageUtil.numberSheet by loadScoreImages. sortScores orders
 * scores from highest to lowest.
 */
import javax.microedition.lcdui.Image;

public final class ScoreBoard implements GameAssets {

	public static int scores[];
	public static Image scoreImages[];
	
	public ScoreBoard() {			
		resetScores(5);
	}
	
	public static void resetScores(int count) {
		
		scores = new int[count];
		for (int i = 0; i < count; i++) scores[i] = 0;
		
		scoreImages = new Image[5];		
	}
	
	public static void loadScoreImages() {
		
		// The loop is fixed at 5, so scores needs at least five entries. Because each slot is
		// nulled first, a failure leaves that slot null.
		for (int i = 0; i < 5; i++) {
			try {
				scoreImages[i] = null;
				scoreImages[i] = ImageUtil.renderNumber(ImageUtil.numberSheet, scores[i], 0);
			} catch(Exception e) {				
				System.out.println("initScoreImage - " + e.toString());
			}
		}
	}
	
	/**
	 * Swaps any later larger value forward. For example, {3, 9, 5} becomes {9, 5, 3}, and equal
	 * values stay in place.
	 */
	public static void sortScores() {
		
		int i, j, tmp;
		
		for (i = 0; i < scores.length; i++) {
			for (j = i + 1; j < scores.length; j++) {
				if (scores[i] < scores[j]) {
					tmp = scores[i];
					scores[i] = scores[j];
					scores[j] = tmp;
				}
			}
		}
	}
}
