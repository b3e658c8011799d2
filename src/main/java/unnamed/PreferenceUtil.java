package unnamed;

import android.content.SharedPreferences;

public class PreferenceUtil {
    /**
     * @return the signed-in user's ID, empty text when none is stored
     */
    public static String getUserId(SharedPreferences preferences) {
        return preferences.getString("user_id", "");
    }
}
