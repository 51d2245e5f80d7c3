/*
 * Starts the server once and gives the other end-to-end tests two helpers. get sends a command
 * over HTTP and answers "status body". resetStandInState deletes a tool's state under temp/stubs.
 * The tests here check how the server answers a page command, a command that returns nothing, and
 * unknown class or method names.
 */
package net.sf.torlevia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/** Commands reached through the running server. */
public class ProxyTest {

    @BeforeClass
    public static void startServer() {
        Proxy.start(".", "./userdata");
    }

    /** Answers "status body". */
    static String get(String command) throws Exception {
        // Commands are addressed as Class_method under /_s_/dyn/ on the configured port.
        URL url = new URL("http://localhost:" + Configuration.getPort() + "/_s_/dyn/" + command);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        int status = conn.getResponseCode();
        // Statuses of 400 and above have their body on the error stream, which can be null, so the
        // body may be empty.
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Removes a stand-in's run-time state, so that it starts again from its shipped template. */
    static void resetStandInState(String folder) throws Exception {
        Path root = Paths.get(Configuration.getAbsoluteUserPath("temp/stubs/" + folder));
        // Nothing has been created yet, so there is nothing to delete.
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order lists children before their folders, so each folder is empty when its
            // turn comes.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void viewerPageIsServedWithItsControllerModeFilledIn() throws Exception {
        String page = Utils.readFileAsString(Configuration.getHtdocsRoot() + "/spr/androidviewer.htm");
        // The server fills the page's $controllerMode placeholder with the configured mode before
        // sending it.
        String expected = page.replace("$controllerMode", Configuration.getControllerMode());
        assertEquals("200 " + expected, get("AndroidViewerUI_androidViewer"));
    }

    @Test
    public void voidCommandAnswersAnEmpty200() throws Exception {
        // A command with no result answers status 200 and an empty body, so the text is "200 ".
        assertEquals("200 ", get("AndroidViewerUI_stopNativeSession?deviceId=emulator-5554"));
    }

    @Test
    public void unknownClassOrMethodAnswers404() throws Exception {
        // Only the status before the first space is compared, because 404 bodies vary.
        assertEquals(404, Integer.parseInt(get("NoSuchUI_androidViewer").split(" ")[0]));
        assertEquals(404, Integer.parseInt(get("AndroidViewerUI_noSuchMethod").split(" ")[0]));
    }
}
