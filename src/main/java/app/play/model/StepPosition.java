package app.play.model;

/**
 * The PTZ step picked on the step seek bar, and the bar position it was picked at.
 */
public class StepPosition {
    private final int step;
    private final int position;

    public StepPosition(int step, int position) {
        this.step = step;
        this.position = position;
    }

    public int getStep() {
        return step;
    }

    public int getPosition() {
        return position;
    }
}
