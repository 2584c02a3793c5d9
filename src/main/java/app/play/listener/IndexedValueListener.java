package app.play.listener;

/**
 * Receives one value with its integer position per call; untyped value.
 */
public interface IndexedValueListener {
    void onIndexedValue(int index, Object value);
}
