package app.core;

/**
 * Marker of the app's component objects; it declares nothing.
 */
public interface Component {
}
