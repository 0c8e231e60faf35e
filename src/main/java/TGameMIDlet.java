/*
 * Starts the game by building a GameScreen2, showing it and loading its saved settings and score;
 * pause and exit are passed to that screen, which saves its state before the app ends.
 */
import javax.microedition.midlet.MIDlet;

public class TGameMIDlet extends MIDlet implements GameAssets {

    static GameScreen2 engine;
    public static TGameMIDlet instance;

    public final void registerInstance() {
        instance = this;
    }

    protected void startApp () {
        // A non-null engine means the app is resuming, so the screen is kept.
        if (engine != null) return;
        this.registerInstance();
        TGameMIDlet.setScene(0);
    }

    public static void setScene(int s) {
        switch (s) {
        case 0:
            GameScreen2.state = 0;
            CanvasManager.clearCanvas();
            engine = new GameScreen2(instance);
            CanvasManager.setCanvas(engine);
            CanvasManager.showCanvas(instance);
            // restoreState runs first because the saved fields it fills are copied into the live
            // values below.
            engine.restoreState();
            GameScreen2.spawnSpeed = engine.savedSpawnSpeed;
            GameScreen2.soundMode = engine.savedMode;
            GameScreen2.fallSpeed = engine.savedFallSpeed;
            engine.score = engine.savedScore;
            return;
        case 1 :
            GameScreen2.state = 1;
            return;
        }
    }

    protected void pauseApp () {
        engine.hideNotify();
    }

    protected void destroyApp (boolean unconditional) {
        engine.saveState();
        this.notifyDestroyed();
    }
}
