/**
 * The constructor starts one background pass. It starts game mode 5 on the shared GameScreen2
 * instance, pauses music, waits briefly, opens the challenge dialog, then clears the static
 * running flag and re-enables input.
 */
final class GameLoopThread implements Runnable {
	
	static boolean running;	
		
	GameLoopThread() {
		
		running = true;
		new Thread(this).start();
	}
		
	public final void run() {
		
		while (running) {
			
			GameScreen2.instance.startGame(5);
			
			GameScreen2.pauseMusic();
			
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			GameScreen2.instance.startChallengeDialog();
			
			running = false;
			GameScreen2.instance.inputEnabled = true;
		}
	}
}
