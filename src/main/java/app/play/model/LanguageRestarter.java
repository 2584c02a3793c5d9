package app.play.model;

import android.app.Activity;
import android.content.Intent;

import com.taltalia.eye.app.AndroidApplication;

import java.util.ArrayList;

/**
 * Restarts the app when the system language changed while it was running: every open screen is
 * closed and restartTarget opened in a new task, so all screens come back in the new language.
 */
public class LanguageRestarter {
    private static String language;

    public static void checkLanguageChanged(Activity activity, Class<?> restartTarget) {
        String current = activity.getResources().getConfiguration().locale.getLanguage();
        if (language == null || language.equals(current)) {
            language = current;
            return;
        }
        language = current;
        for (Activity open : new ArrayList<>(AndroidApplication.getInstance().getActivityList())) {
            open.finish();
        }
        activity.startActivity(new Intent(activity, restartTarget).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
