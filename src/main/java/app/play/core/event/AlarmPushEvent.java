package app.play.core.event;

/**
 * Posted on the EventBus when alarms arrive (true) or have been seen (false); the side menu shows
 * or clears its badge.
 */
public class AlarmPushEvent {
    private final boolean pushState;

    public AlarmPushEvent(boolean pushState) {
        this.pushState = pushState;
    }

    public boolean getPushState() {
        return pushState;
    }
}
