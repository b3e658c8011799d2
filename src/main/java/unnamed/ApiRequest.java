/*
 * Sends an HTTP request through a RequestSender and turns the reply into a typed result. A
 * subclass calls configure first, then execute or executeWith. request picks the base or alternate
 * URL, adds a tenantId parameter, and dispatches on getMethod to one sender call, retrying on
 * IOException. handleResponse unwraps the JSON envelope in parseBody, stores its message in
 * NetworkErrorHolder, and passes code, message and body to parseResponse. parseResponse parses the
 * body with JsonHelper or falls back to buildResult, and overridable hooks let subclasses change
 * each step.
 */
package unnamed;

import android.text.TextUtils;

import com.module.basis.system.net.NetworkErrorHolder;
import com.module.basis.util.log.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口请求的抽象类
 *
 * @param <Data>
 */
public abstract class ApiRequest<Data> {
    // 请求的网络地址
    protected String url;
    protected String path;

    // 参数
    protected Map<String, String> params = null;

    /**
     * 是否是泛型型数据
     */
    protected boolean typed;
    /**
     * 是否是List， 否则是单个对象
     */
    protected boolean asList;
    /**
     * 具体的数据类，一般对应于JavaBean类
     */
    protected Class dataClass;
    /**
     * 是否等待请求
     */
    private boolean pending = false;

    /**
     * 是否已取消
     */
    protected boolean cancelled;

    /**
     * Each request instance owns its own sender; it is not shared between requests.
     */
    private RequestSender client = new RequestSender();

    /**
     * @param url      URL
     * @param path     地址后缀
     * @param params   参数
     * @param typed    是否是泛型化
     * @param asList   是否是list对象
     * @param dataType 数据类
     */
    protected void configure(String url, String path,
                             Map<String, String> params, boolean typed, boolean asList,
                             Class dataType) {
        this.url = url;
        this.path = path;
        this.params = params;
        this.asList = asList;
        this.dataClass = dataType;
        this.typed = typed;

        // Reset here so that a reconfigured instance starts out not cancelled.
        cancelled = false;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getParams() {
        return this.params;
    }

    protected Data execute() {
        return executeWith(null, null, false);
    }

    protected Data executeWith(Map<String, String> params, String body, boolean isPut) {
        // The holder is static, so it is cleared first to stop a previous request's message from
        // surviving; handleResponse sets it again.
        NetworkErrorHolder.message = null;

        ApiResponse response = request(params, body, isPut);

        // A null response means every attempt failed or the send model was unknown, so no parsing
        // is tried.
        return response != null ? handleResponse(response) : null;
    }

    protected Data handleResponse(ApiResponse response) {
        Data data = null;
        try {
            getPath();
            // Must run before message and code are read, because parseBody rewrites them on the
            // response object in place.
            parseBody(response);
            NetworkErrorHolder.message = response.message;
            data = (Data) parseResponse(response.code, response.message, response.body);
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError or any other Throwable, data stays null; other throwables are
            // only logged in debug mode.
            System.gc();
        } catch (Throwable throwable) {
            if (LogUtil.DEBUG_MODE)
                LogUtil.i(throwable.toString() + "json--" + response);
        }
        return data;
    }

    /**
     * 解析body
     *
     * @param response
     */
    private void parseBody(ApiResponse response) {
        if (!TextUtils.isEmpty(response.body))
            try {
                JSONObject json = new JSONObject(response.body);
                // Counts envelope fields: 1 for "code" and 1 more for "message". For
                // {"code":"000000","message":"ok"} with no "result", status reaches 2, code
                // becomes 1000000 and body becomes null.
                int status = 0;
                // Only the value "000000" changes the code; any other value leaves whatever code
                // the sender set.
                if (json.has("code")) {
                    status = 1;
                    if (json.optString("code")
                            .equals("000000")) {
                        // 1000000 is the value parseResponse accepts as success alongside 200.
                        response.code = 1000000;
                    }
                }
                if (json.has("message")) {
                    status++;
                    response.message = json.optString("message");
                }
                // When "result" is present, body is replaced by that inner string, so later
                // parsing sees only the payload and not the envelope.
                if (json.has("result"))
                    response.body = json
                            .optString("result");
                else if (status == 2)
                    response.body = null;
            } catch (JSONException e) {
                // A body that is not JSON leaves the response unchanged and is parsed later as it
                // is.
                if (LogUtil.DEBUG_MODE)
                    e.printStackTrace();
            }
    }

    protected ApiResponse request(Map<String, String> params, String body, boolean isPut) {
        // The URL is reset on every call; by default getBaseUrl returns the current URL, so
        // nothing changes.
        setUrl(getBaseUrl());
        // With no map, a new one is made; a map the caller passes in gets tenantId added in place.
        if (params == null)
            params = new HashMap<String, String>(1);
        // If no tenant is stored, the value is an empty string.
        params.put("tenantId", PreferenceHelper.getString("tenant_id", ""));
        // Applied after the base URL, so an alternate URL takes precedence.
        if (useAltUrl()) setUrl(getAltUrl());
        // 1 and any unrecognised value use the encrypted path, 2 the plain post, and 3 the raw
        // body path.
        int method = getMethod();
        ApiResponse response = null;
        if (method == 1) {
            response = requestEncrypted(params);
        } else if (method == 2) {
            response = requestPlain(params);
        } else if (method == 3) {
            response = requestBody(params, body, isPut);
        } else {
            response = requestEncrypted(params);
        }
        return response;
    }

    private ApiResponse requestBody(Map<String, String> params, String body, boolean isPut) {
        // Uses model 4, the raw body path. No headers are passed.
        return sendWithRetry(params, getUrl(), null, 3, 4,
                body, isPut);
    }

    /**
     * 使用另一个URl
     *
     * @return
     */
    protected String getAltUrl() {
        return getUrl();
    }

    /**
     * 是否使用另一个接口地址
     *
     * @return 是， 否则不是
     */
    protected boolean useAltUrl() {
        return false;
    }

    protected String getBaseUrl() {
        return getUrl();
    }

    /**
     * @param params
     * @return
     */
    private ApiResponse requestEncrypted(Map<String, String> params) {

        // Retries start at 3 and use send model 2, which is postEncrypted.
        return sendWithRetry(params, getUrl(), getParams(), 3,
                2, null, false);
    }

    /**
     * @param params
     * @return
     */
    protected ApiResponse requestPlain(Map<String, String> params) {

        // Send model 1, a plain post; the retry count only matters when an IOException occurs.
        return sendWithRetry(params, getUrl(), getParams(), 3,
                1, null, false);
    }

    /**
     * 进行HTTP请求
     *
     * @param params  参数
     * @param url     请求接口地址
     * @param headers HTTP头部信息
     * @param retry   重试次数
     * @return ApiResponse响应数据
     */
    private ApiResponse sendWithRetry(Map<String, String> params, String url,
                                      Map<String, String> headers, int retry, int model, String
                                              body, boolean isPut) {
        try {
            // Only models 1 to 4 reach the client; for any other model the method returns null
            // without sending.
            if (model == 2) {
                return client.postEncrypted(url, params, headers, getHeaders(),
                        getCharset(), retry);
            } else if (model == 1) {
                return client.post(url, params, headers);
            } else if (model == 3) {
                return client.postMultipart(url, params, headers, null, null,
                        retry);
            } else if (model == 4) {
                return client.sendBody(url, params, body, isPut);
            }
            return null;
        } catch (IOException e) {
            // 重试，默认为3次
            if (retry >= 1) {
                try {
                    // Waits briefly between attempts so they do not run back to back.
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    if (LogUtil.DEBUG_MODE)
                        e1.printStackTrace();
                    // An interrupted worker stops retrying and keeps its interrupt status.
                    Thread.currentThread().interrupt();
                    return null;
                }
                if (LogUtil.DEBUG_MODE)
                    LogUtil
                            .i("请求重试:" + retry);
                // The lowered count is passed on, including to sender calls that also take a retry
                // argument.
                return sendWithRetry(params, url, headers, retry - 1, model, body, isPut);
            }
        }
        return null;

    }

    /**
     * Parses the response for the request. The default implementation will
     * attempt to parse the response into the request's specified return type
     * {@link #dataClass} . Subclasses can override this method for additional
     * behavior.
     *
     * @param code Response status code.
     * @param body Response body.
     * @return The parsed object if successful, the message for other status
     * codes, or null if cannot get information object
     */
    @SuppressWarnings("unchecked")
    protected Object parseResponse(int code, String msg, String body) {
        try {
            // 200 is the HTTP success code and 1000000 is the value parseBody sets for an envelope
            // code of "000000".
            if (code == 200 || code == 1000000) {
                if (!TextUtils.isEmpty(body)) {
                    // This hook runs only for a non-empty success body, before any parsing.
                    onResponseBody(body);
                    if (typed)
                        if (dataClass != null)
                            return asList ? JsonHelper.parseList(body,
                                    dataClass)
                                    : JsonHelper.parseObject(body,
                                    dataClass);
                        else
                            // 不做解析
                            return buildResult(code, msg,
                                    body);
                    else
                        // 返回原始数据
                        return body;
                }
                // A success with an empty body goes to buildResult, which returns null by default.
                return buildResult(code, msg, body);
            } else if (code == 1202) { // 前台需要无数据返回
                // Code 1202 means no data is expected, so it gives null.
                return null;
            } else {
                // Any other code returns the message string instead of parsed data.
                return msg;
            }
        } catch (Exception e) {
            if (LogUtil.DEBUG_MODE)
                LogUtil.e(e.getMessage(), e);
        }
        return null;
    }

    /**
     * 用于在构造响应数据之前进行其它操作
     *
     * @param body
     */
    protected void onResponseBody(String body) {

    }

    /**
     * 构建返回对象
     *
     * @param code 状态码
     * @param msg  返回信息
     * @param body 返回的body信息
     */
    protected Object buildResult(int code, String msg, String body) {
        return null;
    }

    /**
     * 获取请求方式
     *
     * @return 1、2 或 3，默认为1
     */
    protected int getMethod() {
        // The default of 1 selects the encrypted path.
        return 1;
    }

    /**
     * 获取字符集设置
     *
     * @return 如果没有指定, 则使用默认字符集
     */
    protected String getCharset() {
        // This value is passed to postEncrypted as its charset.
        return "";
    }

    protected Map<String, String> getHeaders() {
        // These extra headers go to postEncrypted only; null means none.
        return null;
    }

    /**
     * 获取请求地址路径
     *
     * @return
     */
    protected String getPath() {
        return path;
    }

}
