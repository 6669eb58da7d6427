/*
 * Keeps the one Application instance in a static field so code without a Context can reach it. It
 * also hands out two folder paths, and each folder is created when its path is asked for.
 */
package tai.mengzhu.circle;

import android.app.Application;
import android.os.Environment;

import java.io.File;

public class App extends Application {
    private static App context;

    public static App getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this line runs, and the helpers and screens that call it
        // depend on onCreate having run first.
        context = this;
    }

    /**
     * Folder in shared storage where exports and saved wallpapers go, made on first use.
     */
    public String getSaveDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                getString(R.string.app_name));
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Temp folder under the cache dir, made on first use.
     */
    public String getCachePath() {
        File dir = new File(getCacheDir(), "temp");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
