package unnamed;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
