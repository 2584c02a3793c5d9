package app.device.core.listener.ui;

import listener.ui.NoOpListener;

/**
 * The live preview's control bar listener: NoOpListener under the name PreviewFragment takes.
 */
public class ControlBarListener extends NoOpListener {
}
