package app.config;

/**
 * The smart light setting of a camera: off, on by hand, automatic; SMARTLIGHT_NUM counts them.
 */
public enum SmartLightMode {
    SMARTLIGHT_OFF, SMARTLIGHT_MANUAL, SMARTLIGHT_AUTO, SMARTLIGHT_NUM
}
