package app.config;

/**
 * Whether a chooser takes one channel or several.
 */
public enum ViewMode {
    SINGLE, MULTIPLE
}
