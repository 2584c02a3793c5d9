package app.play.listener;

/**
 * Receives one value with a count per call (the media grid: the selected paths and how many);
 * untyped value.
 */
public interface IndexedValueListener {
    void onIndexedValue(int count, Object value);
}
