package se.pelrabex.mt.ui.animation;

import java.util.function.BiConsumer;
import java.util.function.DoubleUnaryOperator;

import javax.swing.Timer;

/**
 * Animates an integer value on the event thread. The callback gets each value and whether it ends
 * a round.
 */
public class UIAnimation {

    public static final DoubleUnaryOperator LINEAR = t -> t;
    public static final DoubleUnaryOperator CUBIC_IN_OUT = t -> t < 0.5
            ? 4 * t * t * t
            : 1 - Math.pow(-2 * t + 2, 3) / 2;

    private static final int FRAME_MILLIS = 16;

    private final BiConsumer<Integer, Boolean> callback;
    private Timer timer;

    public UIAnimation(BiConsumer<Integer, Boolean> callback) {
        this.callback = callback;
    }

    /**
     * Runs from from to to over durationMillis, again and again until cancel is called.
     */
    public void loop(int from, int to, int durationMillis, DoubleUnaryOperator easing) {
        cancel();
        long[] roundStart = {System.currentTimeMillis()};
        timer = new Timer(FRAME_MILLIS, e -> {
            long elapsed = System.currentTimeMillis() - roundStart[0];
            if (elapsed >= durationMillis) {
                roundStart[0] += elapsed;
                callback.accept(to, true);
            } else {
                double progress = easing.applyAsDouble((double) elapsed / durationMillis);
                callback.accept(from + (int) Math.round((to - from) * progress), false);
            }
        });
        timer.start();
    }

    public void cancel() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }
}
