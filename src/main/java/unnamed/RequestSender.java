/*
 * Builds a request body and passes it to send, which opens the HttpURLConnection, sets method,
 * timeouts, content type and headers, writes the body and reads the reply into an ApiResponse.
 * post and postEncrypted form-encode the params, and postEncrypted wraps that encoded form as one
 * encrypted field. postMultipart writes each param as a text part. sendBody moves the params into
 * the query string and sends a JSON body.
 */
package unnamed;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends ApiRequest's requests over HttpURLConnection. Each returns the HTTP status, message,
 * content type and body, and throws IOException when the connection fails.
 */
public class RequestSender {
    private static final String FORM = "application/x-www-form-urlencoded";

    public ApiResponse post(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        return send("POST", url, headers, null, FORM, encode(params, "UTF-8").getBytes("UTF-8"));
    }

    /**
     * Posts the params, form-encoded in the charset (UTF-8 when empty), AES-encrypted and
     * Base64-encoded, as the form field data.
     */
    public ApiResponse postEncrypted(String url, Map<String, String> params, Map<String, String> headers,
                                     Map<String, String> extraHeaders, String charset, int retry) throws IOException {
        String cs = TextUtils.isEmpty(charset) ? "UTF-8" : charset;
        Map<String, String> form = new HashMap<String, String>(1);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AppConstants.AES_KEY.getBytes("UTF-8"), "AES"));
            // Encryption happens after form encoding, so decrypting data yields an ordinary
            // key=value&key=value string; Base64 makes the bytes printable, and the outer encode
            // escapes its '+', '/' and '='.
            form.put("data", Base64.getEncoder().encodeToString(cipher.doFinal(encode(params, cs).getBytes(cs))));
        } catch (GeneralSecurityException e) {
            // A missing cipher or a key of the wrong length is a setup error rather than an I/O
            // failure, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return send("POST", url, headers, extraHeaders, FORM, encode(form, cs).getBytes(cs));
    }

    public ApiResponse postMultipart(String url, Map<String, String> params, Map<String, String> headers,
                                     Map<String, String> extraHeaders, String charset, int retry) throws IOException {
        String boundary = UUID.randomUUID().toString();
        StringBuilder parts = new StringBuilder();
        if (params != null)
            for (Map.Entry<String, String> param : params.entrySet())
                parts.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                        .append(param.getKey()).append("\"\r\n\r\n").append(param.getValue()).append("\r\n");
        // The closing delimiter carries two trailing dashes; when params is null, this line is the
        // whole body.
        parts.append("--").append(boundary).append("--\r\n");
        return send("POST", url, headers, extraHeaders, "multipart/form-data; boundary=" + boundary,
                parts.toString().getBytes(TextUtils.isEmpty(charset) ? "UTF-8" : charset));
    }

    /**
     * Sends the body as JSON by POST or PUT, with the params in the query string.
     */
    public ApiResponse sendBody(String url, Map<String, String> params, String body, boolean isPut) throws IOException {
        String query = encode(params, "UTF-8");
        // For example, url a?x=1 with params {k=v} becomes a?x=1&k=v, while url a becomes a?k=v;
        // empty params leave the url unchanged.
        if (!query.isEmpty())
            url += (url.contains("?") ? "&" : "?") + query;
        // A null body is sent as zero bytes.
        return send(isPut ? "PUT" : "POST", url, null, null, "application/json; charset=UTF-8",
                body == null ? new byte[0] : body.getBytes("UTF-8"));
    }

    private ApiResponse send(String method, String url, Map<String, String> headers, Map<String, String> extraHeaders,
                             String contentType, byte[] content) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 5 s to connect and 15 s to read; a timeout surfaces as an IOException from send.
            con.setConnectTimeout(5000);
            con.setReadTimeout(15000);
            con.setRequestMethod(method);
            con.setRequestProperty("Content-Type", contentType);
            // extraHeaders are set after headers, so when both carry the same name the extra value
            // wins.
            for (Map<String, String> map : new Map[]{headers, extraHeaders})
                if (map != null)
                    for (Map.Entry<String, String> header : map.entrySet())
                        con.setRequestProperty(header.getKey(), header.getValue());
            con.setDoOutput(true);
            // Fixed-length mode sets Content-Length and streams the body without buffering it.
            con.setFixedLengthStreamingMode(content.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(content);
            }
            ApiResponse response = new ApiResponse();
            response.code = con.getResponseCode();
            response.message = con.getResponseMessage();
            response.contentType = con.getContentType();
            // A status of 400 or above carries its body on the error stream, which may be null; in
            // that case the body is empty rather than an error.
            try (InputStream in = response.code >= 400 ? con.getErrorStream() : con.getInputStream()) {
                response.bodyBytes = in == null ? new byte[0] : in.readAllBytes();
            }
            // The body text is always decoded as UTF-8, whatever charset the content type names;
            // bodyBytes keeps the raw bytes.
            response.body = new String(response.bodyBytes, "UTF-8");
            return response;
        } finally {
            con.disconnect();
        }
    }

    private static String encode(Map<String, String> params, String charset) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null)
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Pairs are joined by '&' with no leading separator. For example, {a=1, b=x y}
                // gives a=1&b=x+y, in the map's iteration order.
                if (form.length() > 0)
                    form.append('&');
                // String.valueOf turns a null value into the text null instead of throwing.
                form.append(URLEncoder.encode(param.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), charset));
            }
        return form.toString();
    }
}
