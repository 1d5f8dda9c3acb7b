/*
 * Assembles a multipart/form-data body from UTF-8 text fields: field() records name/value pairs in
 * call order, boundary() gives the separator the request's Content-Type header must name, and
 * buildBytes() writes one part per field and then the closing delimiter.
 */
package cloud.cyritro.mycraft.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * multipart/form-data body with text fields only (UTF-8, CRLF), the layout the launcher's
 * Cloud.siteUpload writes by hand.
 */
final class MultipartBuilder {
    private final String boundary = "----Cloudlife" + UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> fields = new LinkedHashMap<>();

    /**
     * Adding a name again replaces its value but keeps the place where it was first added.
     */
    MultipartBuilder field(String name, String value) {
        // Null values are sent as empty parts.
        fields.put(name, value == null ? "" : value);
        return this;
    }

    String boundary() {
        return boundary;
    }

    byte[] buildBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\n\r\n" + e.getValue() + "\r\n");
        }
        // The closing delimiter ends with two extra dashes; with no fields the body is this line
        // alone.
        write(out, "--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.UTF_8));
    }
}
