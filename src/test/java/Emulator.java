import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts TGameMIDlet in MicroEmulator's Headless host, in this JVM (a fresh one for each test class),
 * and drives it as the player does: keys, pointer, and the host's paint and hideNotify calls.
 */
final class Emulator {

	/**
	 * Key codes as the host reports them.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	interface Condition {
		boolean holds();
	}

	static synchronized GameScreen2 start() {
		// The host starts only once per JVM, and later calls return the running instance.
		if (CanvasManager.canvas == null) {
			// the game's menu loops call repaint without a pause: the host paints at most at the game's own
			// rate, as its applet host can be told to
			EventDispatcher.maxFps = 20;
			// Prints any thread's death, marking the game thread, so a crash in the game shows up
			// in the test output.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					System.out.println("### DIED " + t.getName() + " game=" + (t == GameScreen2.thread) + " " + e);
					e.printStackTrace(System.out);
				}
			});
			Thread host = new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "360", "360", "TGameMIDlet" });
				}
			});
			// A daemon thread, so the host never keeps the JVM alive once the tests end.
			host.setDaemon(true);
			host.start();
			waitForDisplay();
		}
		return GameScreen2.instance;
	}

	/** Waits until the MIDlet has its Display: one asked for before the MIDlet's own could be a second one. */
	static void waitForDisplay() {
		waitFor(new Condition() {
			public boolean holds() {
				return CanvasManager.display != null;
			}
		});
		putEventsUnderPaintLock();
	}

	/**
	 * MicroEmulator's EventDispatcher.put reads the pending paint twice, while its dispatch thread clears it
	 * under another lock in between (a NullPointerException in the caller of repaint, the game thread). The
	 * display's events are put under that lock.
	 */
	static void putEventsUnderPaintLock() {
		try {
			Display display = CanvasManager.display;
			// These names are MicroEmulator's private fields, and renaming them there breaks this
			// with a RuntimeException.
			Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
			Field paintLock = EventDispatcher.class.getDeclaredField("serviceRepaintsLock");
			dispatcher.setAccessible(true);
			paintLock.setAccessible(true);
			final EventDispatcher host = (EventDispatcher) dispatcher.get(display);
			final Object lock = paintLock.get(host);
			dispatcher.set(display, new EventDispatcher() {
				public void put(Event event) {
					synchronized (lock) {
						host.put(event);
					}
				}

				// Only put needs the lock, so repaints are passed on unchanged.
				public void serviceRepaints() {
					host.serviceRepaints();
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts the MIDlet anew in the same host, as after an exit; the record stores stay. What a new VM
	 * would hold afresh is cleared first: the old game thread and the static record store handle.
	 */
	static void restart() throws Exception {
		GameScreen2.running = false;
		// Waits at most five seconds for the old game thread.
		GameScreen2.thread.join(5000);
		TGameMIDlet.engine = null;
		CanvasManager.display = null;
		SaveData.recordStore = null;
		Field common = Common.class.getDeclaredField("instance");
		common.setAccessible(true);
		((Common) common.get(null)).initMIDlet(true);
		waitForDisplay();
	}

	/** Reads a private int field of the game, such as the story page shown. */
	static int intField(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.getInt(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(Condition condition) {
		// Polls every 10 ms for up to 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				// where each thread stands, to tell a stuck game from a dead one
				for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
					System.out.println("### THREAD " + t.getKey().getName() + " " + t.getKey().getState());
					for (StackTraceElement e : t.getValue()) System.out.println("###    " + e);
				}
				throw new AssertionError("timed out");
			}
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases a key, as the host does. */
	static void key(int code) {
		GameScreen2.instance.keyPressed(code);
		GameScreen2.instance.keyReleased(code);
	}

	/** Holds a key down on the board until the game has acted on it, then lets it go. */
	static void hold(int code, Condition acted) {
		GameScreen2.instance.keyPressed(code);
		waitFor(acted);
		GameScreen2.instance.keyReleased(code);
	}

	/** Paints the canvas into an image of its size, as the host does on repaint. */
	static Image paint() {
		// 360 by 360 matches the device size given to Headless.
		Image screen = Image.createImage(360, 360);
		GameScreen2.instance.paint(screen.getGraphics());
		return screen;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off alpha so results compare as plain RGB.
		return rgb[0] & 0xffffff;
	}

	static boolean menuMusicPlaying() {
		return GameScreen2.players != null && GameScreen2.players[0] != null
				&& GameScreen2.players[0].getState() == Player.STARTED;
	}

	/** From the music prompt, music on, past the logo to the main menu. */
	static void toMainMenu() {
		start();
		key(LEFT_SOFT);
		key(SELECT);
	}

	/** Moves the main menu's (or the in-game menu's) selection to an item and opens it. */
	static void openMenuItem(int item) {
		while (GameScreen2.menuIndex != item) key(DOWN);
		key(SELECT);
	}

	/** From the main menu: skips the story, picks the stage, reads its dialog and waits for the board. */
	static void playStage(int stage) {
		openMenuItem(0);
		key(RIGHT_SOFT);
		while (GameScreen2.selectedStage != stage) key(RIGHT);
		key(SELECT);
		readDialog();
	}

	/** Shows the stage's dialog as the host does, and advances its lines until the board starts. */
	static void readDialog() {
		paint();
		while (GameScreen2.state == 3) key(LEFT_SOFT);
	}

	/** Every tally on the board has landed. */
	static boolean settled() {
		for (int i = 0; i < ElementBank.elements.size(); i++) {
			if (tile(i).state != 0) return false;
		}
		return true;
	}

	static SpriteState tile(int index) {
		return (SpriteState) ElementBank.elements.elementAt(index);
	}

	/** The landed tally at a cell of the board, or null. */
	static SpriteState tileAt(int col, int row) {
		for (int i = 0; i < ElementBank.elements.size(); i++) {
			SpriteState s = tile(i);
			if (s.state == 0 && s.col == col && s.row == row) return s;
		}
		return null;
	}

	/**
	 * Stops new tallies falling in, waits for the board to settle, then colours it as a checkerboard of
	 * kinds 0 and 1: no run stands, and swapping any tally with the one below makes two.
	 */
	static void checkerboard() {
		GameScreen.spawnInterval = 31;
		while (true) {
			waitFor(new Condition() {
				public boolean holds() {
					return settled();
				}
			});
			synchronized (GameLogic.class) {
				// the tick under way ends; the next one waits for this lock, before the dying tallies' turn
				sleep(150);
				// A tick may have moved a tally while this waited, so it starts over.
				if (!settled()) continue;
				ElementBank.ids.removeAllElements();
				for (int i = 0; i < ElementBank.elements.size(); i++) {
					SpriteState s = tile(i);
					// Neighbours in a row or column always differ, so no run stands.
					s.type = (byte) ((s.col + s.row) % 2);
					s.frame = 0;
					s.dead = false;
					GameScreen.tileMeta[s.col][s.row] = s.type;
				}
				return;
			}
		}
	}

	/**
	 * Stacks landed tallies in a column from the bottom up to the row below the given one, kinds
	 * alternating, and drops one more tally into that column.
	 */
	static void fillColumnUnder(int col, int row) {
		for (int r = GameScreen.mapRows - 1; r > row; r--) {
			SpriteState s = tileAt(col, r);
			if (s == null) {
				s = new SpriteState();
				s.col = (byte) col;
				s.row = (byte) r;
				s.x = BattleScreen.rowX + 4 + col * 20;
				s.y = BattleScreen.rowY + 4 + r * 20;
				s.targetY = s.y;
				// Kinds 2 and 3 alternate, so the stack itself forms no column of three.
				s.type = (byte) (2 + r % 2);
				GameScreen.tileMeta[col][r] = s.type;
				ElementBank.elements.addElement(s);
			}
		}
		SpriteState falling = new SpriteState();
		falling.col = (byte) col;
		falling.x = BattleScreen.rowX + 4 + col * 20;
		falling.type = 4;
		falling.state = 6;
		// Aims below the last row, so findLandingRow decides where the tally stops.
		falling.targetY = GameScreen.mapRows * 20;
		ElementBank.elements.addElement(falling);
	}

	/** Fills a column up to the top row, which ends the stage as lost, and waits for the game to see it. */
	static void fillToTheTop(int col) {
		fillColumnUnder(col, 0);
		waitFor(new Condition() {
			public boolean holds() {
				return GameScreen.outcome == 2;
			}
		});
	}

	/** Launches a tally hard, as a chain or the skill does, so that it leaves the board at the top. */
	static void launch(SpriteState s) {
		s.speed = -40;
		s.state = 3;
	}
}
