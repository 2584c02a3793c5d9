package app.play.model;

import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.Player.Core.PlayerCore;
import com.taltalia.eye.app.PlayerInitTask;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the play grid keeps per window index: the window's player and the layout that holds its
 * preview image and icons (the cells move these into their new container when the grid is
 * rebuilt). Players that are dropped go to the StopListener, which stops them off the UI thread.
 */
public class PlayerCache {

    /**
     * Takes a player to stop. enqueueStop is the one to implement; onStop is the same call.
     */
    public interface StopListener {
        void enqueueStop(PlayerCore core);

        default void onStop(PlayerCore core) {
            enqueueStop(core);
        }
    }

    /** How long a player of a page scrolled away keeps playing, in case the page comes back. */
    private static final long STOP_DELAY = 1000;

    /** Runs the deferred stops; removeCallbacks on it cancels one. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The listener dropped players are handed to (set by setListener). */
    public StopListener stopListener;
    private final LinkedHashMap<Integer, PlayerCore> cores = new LinkedHashMap<>();
    private final Map<Integer, RelativeLayout> layouts = new LinkedHashMap<>();

    public void setListener(StopListener listener) {
        stopListener = listener;
    }

    public LinkedHashMap<Integer, PlayerCore> getCores() {
        return cores;
    }

    /** Window index to the layout holding its preview image and record icons. */
    public Map<Integer, RelativeLayout> getIconLayouts() {
        return layouts;
    }

    /**
     * Drops every window's player; each is handed over to be stopped. The layouts stay, since the
     * next binding of a cell takes its preview out of them.
     */
    public void clear() {
        for (PlayerCore core : cores.values()) {
            stop(core);
        }
        cores.clear();
    }

    /** Drops the player of one window and hands it over to be stopped. */
    public void remove(int index) {
        stop(cores.remove(index));
    }

    /** Exchanges the players and layouts of two windows, as a drag in the grid does. */
    public void swap(int from, int to) {
        swap(cores, from, to);
        swap(layouts, from, to);
    }

    /**
     * Stops the player of a window that left the screen after STOP_DELAY, through the window's
     * init task; the task stays cancellable through handler until then.
     */
    public void clearCore(int index, PlayerInitTask task) {
        if (task != null && cores.get(index) != null) {
            handler.postDelayed(task, STOP_DELAY);
            task.running = true;
        }
    }

    private void stop(PlayerCore core) {
        if (core != null && stopListener != null) {
            stopListener.enqueueStop(core);
        }
    }

    private static <V> void swap(Map<Integer, V> map, int from, int to) {
        V a = map.remove(from);
        V b = map.remove(to);
        if (b != null) {
            map.put(from, b);
        }
        if (a != null) {
            map.put(to, a);
        }
    }
}
