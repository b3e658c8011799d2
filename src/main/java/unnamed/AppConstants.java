package unnamed;

import android.os.Environment;

/**
 * 应用常量
 */
public class AppConstants {
    /**
     * Storage root of the app's files, ending with a slash.
     */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/zhitu/";
    /**
     * The preference that holds the server's address, and its default.
     */
    public static final String SERVER_URL_KEY = "server_url";
    public static final String SERVER_URL = "http://localhost:8080/";
    /**
     * AES key (16 bytes) of the encrypted post's data field.
     */
    public static final String AES_KEY = "zhitu.study.key!";
}
