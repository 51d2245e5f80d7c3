/*
 * Builds an answer from a file on disk. The constructor checks that the path names a regular file,
 * reads its bytes, and optionally replaces placeholders in them. It then sets a Content-Type from
 * the file's extension and, when asked, a one-hour Cache-Control header. A missing or unreadable
 * file gives a 404 whose text body comes from setText instead.
 */
package net.sf.torlevia.response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * A file, read when the answer is made; a missing file answers 404. With properties, the file is
 * text and each <code>$name</code> in it is replaced by the property <code>name</code>.
 */
public class HttpFileResponse extends HttpResponse {

    public HttpFileResponse(String path) {
        this(path, null, false, false);
    }

    public HttpFileResponse(String path, Properties props, boolean addCacheHeaders, boolean unused) {
        Path file = path == null ? null : Paths.get(path);
        // A null path or a directory also lands here, so the message reads "File not found: null"
        // for a null path.
        if (file == null || !Files.isRegularFile(file)) {
            setStatus(404);
            setText("File not found: " + path);
            return;
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            setStatus(404);
            setText("File not readable: " + path);
            return;
        }
        if (props != null) {
            String text = new String(bytes, StandardCharsets.UTF_8);
            List<String> names = new ArrayList<String>(props.stringPropertyNames());
            // Longer names are replaced first so a short name cannot eat the start of a longer
            // one: with a=1 and ab=2, "$ab" becomes "2" rather than "1b".
            names.sort(Comparator.comparingInt(String::length).reversed());
            for (String name : names) {
                // Names come from stringPropertyNames, so getProperty returns a non-null value for
                // each.
                text = text.replace("$" + name, props.getProperty(name));
            }
            bytes = text.getBytes(StandardCharsets.UTF_8);
        }
        setData(bytes);
        setHeader("Content-Type", contentType(file.getFileName().toString()));
        if (addCacheHeaders) setHeader("Cache-Control", "max-age=3600");
    }

    /**
     * The name is lowercased before matching, so "Index.HTML" gives text/html; any extension not
     * listed falls back to application/octet-stream.
     */
    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".htm") || n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (n.endsWith(".css")) return "text/css; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }
}
