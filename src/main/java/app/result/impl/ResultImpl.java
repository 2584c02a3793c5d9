/*
 * Final class that implements Component while declaring no fields or methods of its own.
 */
package app.result.impl;

import app.core.Component;

public final class ResultImpl implements Component {
}
