package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Uploads a lecture's progress by the default encrypted post.
 */
public class ProgressRequest extends ApiRequest<String> {
    public String upload(String courseId, String lectureId, int lastPos, int maxPos, int isOver) {
        String url = PreferenceHelper.getString(AppConstants.SERVER_URL_KEY, AppConstants.SERVER_URL) + "study/progress";
        configure(url, "study/progress", null, false, false, null);
        // Sent as the call's params: the configured ones would go as headers.
        Map<String, String> params = new HashMap<String, String>();
        params.put("courseId", courseId);
        params.put("lectureId", lectureId);
        params.put("lastPos", lastPos + "");
        params.put("maxPos", maxPos + "");
        params.put("isOver", isOver + "");
        return executeWith(params, null, false);
    }
}
