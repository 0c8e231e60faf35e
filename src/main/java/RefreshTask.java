/*
 * Counts the engine's row height down by one per timer tick, repainting each time, and cancels the
 * engine's timer once it reaches zero.
 */
import java.util.TimerTask;

final class RefreshTask extends TimerTask {

    private final GameScreen2 engine;

    RefreshTask(GameScreen2 engine) {
        this.engine = engine;
    }

    public final void run() {
        if (GameScreen2.getRowHeight(this.engine) > 0) {
            GameScreen2.decrementRowHeight(this.engine);
            this.engine.repaint();
        } else {
            GameScreen2.getTimer(this.engine).cancel();
        }
    }
}
