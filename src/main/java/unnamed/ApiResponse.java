/*
 * Mutable reply holder whose code, message and body parseBody rewrites.
 */
package unnamed;

public class ApiResponse
{

    public int code;
    public String message;
    public String body;
    public String contentType;
    public byte[] bodyBytes;
}
