package app.play.model;

/**
 * Whether a list is shown for viewing or for selecting rows to act on.
 */
public enum EditMode {
    Normal, Edit
}
