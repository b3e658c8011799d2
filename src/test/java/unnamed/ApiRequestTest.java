/*
 * Robolectric tests of ApiRequest through the Request subclass, which fixes the method number and
 * exposes handleResponse as parse. The first and last tests send real requests, to a local Backend
 * and to a bare socket server that drops every connection. The middle two pass hand-built
 * ApiResponse objects to parse, so envelope unwrapping, messages and typed parsing are checked
 * without any network.
 */
package unnamed;

import android.preference.PreferenceManager;

import com.module.basis.system.net.NetworkErrorHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    /**
     * Used as the data class in the typed test; its field name matches the JSON key "a", which is
     * how the asserted values get filled in.
     */
    public static class Item {
        String a;
    }

    static class Request extends ApiRequest<Object> {
        final int method;

        Request(int method, String url, boolean typed, boolean asList, Class<?> dataClass) {
            this.method = method;
            configure(url, "", null, typed, asList, dataClass);
        }

        @Override
        protected int getMethod() {
            return method;
        }

        /**
         * Builds the response that a network call would produce and hands it to handleResponse, so
         * each assertion depends only on code, message and body.
         */
        Object parse(int code, String message, String body) {
            ApiResponse response = new ApiResponse();
            response.code = code;
            response.message = message;
            response.body = body;
            return handleResponse(response);
        }
    }

    private static Map<String, String> params(String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    @Test
    public void plainPostAndPutBodyReachTheServerWithParamsAndTenantId() throws Exception {
        Backend backend = new Backend(new File("."));
        PreferenceHelper.init(RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("tenant_id", "t9").commit();
        // The Backend answers with an envelope whose result holds every field it received, so the
        // string returned here is that JSON object, which shows the path, the params and the
        // tenant id saved just above.
        Object result = new Request(2, backend.url() + "plain", false, false, null).executeWith(params("a", "1"), null, false);
        Map<?, ?> fields = JsonHelper.parseObject((String) result, Map.class);
        assertEquals("/plain", fields.get("path"));
        assertEquals("1", fields.get("a"));
        assertEquals("t9", fields.get("tenantId"));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("tenant_id").commit();
        // After tenant_id is removed, this call sends both a param and a JSON body; the test
        // expects b and k to arrive as separate fields.
        new Request(3, backend.url() + "body", false, false, null).executeWith(params("b", "2"), "{\"k\":\"v\"}", true);
        // Index 1 because received keeps requests in arrival order, and the first call already
        // took index 0.
        Map<String, String> put = backend.received.get(1);
        backend.stop();
        assertEquals("PUT", put.get("method"));
        assertEquals("2", put.get("b"));
        assertEquals("v", put.get("k"));
        // With no saved tenant id, the field is expected to be present but empty, not missing.
        assertEquals("", put.get("tenantId"));
    }

    @Test
    public void envelopeCodesAndMessages() {
        Request request = new Request(1, "", false, false, null);
        // Code "000000" unwraps result to its JSON text and stores the envelope message in
        // NetworkErrorHolder.
        assertEquals("{\"a\":\"1\"}", request.parse(200, "OK", "{\"code\":\"000000\",\"message\":\"done\",\"result\":{\"a\":\"1\"}}"));
        assertEquals("done", NetworkErrorHolder.message);
        // A success envelope without result gives null.
        assertNull(request.parse(200, "OK", "{\"code\":\"000000\",\"message\":\"done\"}"));
        // A body that is not JSON comes back unchanged.
        assertEquals("not json", request.parse(200, "OK", "not json"));
        // With HTTP 500, the envelope message is returned instead of a result.
        assertEquals("busy", request.parse(500, "Server Error", "{\"code\":\"500\",\"message\":\"busy\"}"));
        // Status 1202 gives null even though the body carries a result.
        assertNull(request.parse(1202, "none", "{\"result\":\"x\"}"));
    }

    @Test
    public void typedRequestsParseObjectsAndLists() {
        String envelope = "{\"code\":\"000000\",\"message\":\"done\",\"result\":";
        Item item = (Item) new Request(1, "", true, false, Item.class).parse(200, "OK", envelope + "{\"a\":\"1\"}}");
        assertEquals("1", item.a);
        // The asList flag yields a List of Item, one element per array entry.
        List<?> items = (List<?>) new Request(1, "", true, true, Item.class).parse(200, "OK", envelope + "[{\"a\":\"1\"},{\"a\":\"2\"}]}");
        assertEquals("2", ((Item) items.get(1)).a);
    }

    @Test
    public void failedConnectionIsRetriedThreeTimesThenReturnsNull() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        // Port 0 lets the system pick a free port. Closing the socket at the end of the try block
        // makes accept throw, which ends the thread.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        attempts.incrementAndGet();
                        socket.close();
                    }
                } catch (Exception closed) {
                }
            }).start();
            PreferenceHelper.init(RuntimeEnvironment.getApplication());
            assertNull(new Request(1, "http://127.0.0.1:" + server.getLocalPort() + "/", false, false, null).execute());
        }
        // Four connections means one first attempt plus three retries, all before execute returns
        // null.
        assertEquals(4, attempts.get());
    }
}
