/*
 * Parses JSON with a new Gson instance into a class or a TypeToken's generic type, logging any
 * exception and returning null instead of throwing.
 */
package yo.lib.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import rs.lib.AppLog;

public class GsonUtils {
    public static <T> T fromJson(String data, Class<T> c) {
        T result = null;
        try {
            result = new Gson().fromJson(data, c);
        }
        catch(Exception e) {
            AppLog.logException(e);
        }
        return result;
    }

    public static <T> T fromJson(String data, TypeToken<T> c) {
        T result = null;
        try {
            // The token's Type keeps generic arguments such as the element type of a List, which a
            // plain Class cannot carry.
            result = new Gson().fromJson(data, c.getType());
        }
        catch(Exception e) {
            AppLog.logException(e);
        }
        return result;
    }
}
