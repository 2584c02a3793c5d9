package app.resource;

import android.app.Application;
import android.content.Context;

/**
 * Base of the app's Application. It keeps the application context for code that has no context
 * of its own; the subclass calls onCreate last, so the context is there once startup is done.
 */
public class BaseApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
