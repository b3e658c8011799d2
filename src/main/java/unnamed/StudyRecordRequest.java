package unnamed;

/**
 * Sends a study record to the server: the record as a JSON body, posted (method 3).
 */
public class StudyRecordRequest extends ApiRequest<String> {
    public String send(StudyRecord record) {
        String url = PreferenceHelper.getString(AppConstants.SERVER_URL_KEY, AppConstants.SERVER_URL) + "study/record";
        configure(url, "study/record", null, false, false, null);
        return executeWith(null, JsonHelper.toJson(record), false);
    }

    @Override
    protected int getMethod() {
        return 3;
    }
}
