package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
    private JsonUtil() {
    }

    /** Puts the value; a value JSON can't hold is logged and left out. */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            LogUtil.e("JsonUtil", "put " + key + ": " + e.getMessage());
        }
    }
}
