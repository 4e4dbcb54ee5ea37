package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls run() on its target every period, on a timer thread of its own, until stopped.
 */
public final class AnimationTicker extends TimerTask {

    private final Runnable target;
    private final Timer timer = new Timer();

    public AnimationTicker(Runnable target, int periodMs) {
        this.target = target;
        // The first run comes at once, then one every periodMs.
        timer.schedule(this, 0, periodMs);
    }

    public final void run() {
        target.run();
    }

    /**
     * A cancelled task and Timer cannot be scheduled again; restarting takes a new ticker.
     */
    public final void stop() {
        cancel();
        timer.cancel();
    }
}
