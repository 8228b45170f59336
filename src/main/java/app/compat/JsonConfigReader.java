/*
 * Reads typed values from a JSON object by dotted path such as "ads.banner.color". Each getter
 * takes the last segment from lastKey as the key and the object holding it from resolveParent,
 * which walks the earlier segments. A missing key, missing parent or wrong type raises
 * JSONException, which every getter turns into its default, or null for getJSONObject.
 */
package app.compat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonConfigReader {
    public static String getString(JSONObject json, String path, String defaultValue) {
        String key = lastKey(path);
        try {
            JSONObject parentObj = resolveParent(json, path);
            String strValue = parentObj.getString(key);
            return strValue == null ? defaultValue : strValue;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static int getInt(JSONObject json, String path, int defaultValue) {
        String key = lastKey(path);
        try {
            JSONObject parentObj = resolveParent(json, path);
            return parentObj.getInt(key);
        } catch (JSONException e) {
            return defaultValue;
        }

    }

    public static boolean getBoolean(JSONObject json, String path, boolean defaultValue) {
        String key = lastKey(path);
        try {
            JSONObject parentObj = resolveParent(json, path);
            return parentObj.getBoolean(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static String[] getStringArray(JSONObject json, String path, String[] defaultValue) {
        String key = lastKey(path);
        try {
            JSONObject parentObj = resolveParent(json, path);
            JSONArray jsonArray = parentObj.getJSONArray(key);
            if (jsonArray == null) {
                return defaultValue;
            }
            int length = jsonArray.length();
            String[] strings = new String[length];
            for (int i = 0; i < length; i++) {
                // Each element is cast to String; only JSONException falls back to the default
                // here.
                strings[i] = (String) jsonArray.get(i);
            }
            return strings;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static JSONObject getJSONObject(JSONObject json, String path) {
        String key = lastKey(path);
        try {
            JSONObject parentObj = resolveParent(json, path);
            return parentObj.getJSONObject(key);
        } catch (JSONException e) {
            // Unlike the other getters there is no default argument, so callers must handle null.
            return null;
        }
    }

    /**
     * "ads.banner.color" yields "color"; a path made only of dots splits to an empty array and
     * yields null.
     */
    private static String lastKey(String path) {
        String[] segments = path.split("\\.");
        if (segments.length > 0) {
            return segments[segments.length - 1];
        }
        return null;
    }

    /**
     * For "ads.banner.color" this descends into "ads", then "banner", and returns that object; a
     * single-segment path returns json itself. A missing or non-object segment throws
     * JSONException, which the calling getter turns into its default.
     */
    private static JSONObject resolveParent(JSONObject json, String path) throws JSONException {
        String[] segments = path.split("\\.");
        JSONObject jsonAtPath = json;
        for (int i = 0; i < segments.length - 1; i++) {
            String segment = segments[i];
            jsonAtPath = jsonAtPath.getJSONObject(segment);
        }
        return jsonAtPath;
    }
}
