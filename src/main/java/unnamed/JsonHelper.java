/*
 * Wraps one shared Gson instance. parseList builds a List-of-dataClass type at runtime, because a
 * plain Class cannot carry a generic element type.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * JSON to and from objects, with Gson.
 */
public class JsonHelper {
    private static final Gson GSON = new Gson();

    public static <T> T parseObject(String json, Class<T> dataClass) {
        return GSON.fromJson(json, dataClass);
    }

    public static <T> List<T> parseList(String json, Class<T> dataClass) {
        return GSON.fromJson(json, TypeToken.getParameterized(List.class, dataClass).getType());
    }

    public static String toJson(Object data) {
        return GSON.toJson(data);
    }
}
