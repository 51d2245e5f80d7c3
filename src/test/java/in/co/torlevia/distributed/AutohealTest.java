package in.co.torlevia.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

public class AutohealTest {

    @Test
    public void savedElementInfoIsFoundByItsAccessor() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("autoheal").toFile();
        String file = Autoheal.getAutohealFilePath(dir.getPath(), "login.sah");
        assertEquals(new ScriptInfo(new File(dir, "login.sah").getPath()).getAutohealFilepath(), file);

        Autoheal.saveElInfo(file, "[\"_button(\\\"Login\\\")\"]",
                "[{\"class\":\"android.widget.Button\",\"text\":\"Login\",\"content-desc\":\"\",\"resource-id\":\"login\"}]");
        Autoheal.saveElInfo(file, "[\"_textbox(\\\"user\\\")\"]",
                "[{\"class\":\"android.widget.EditText\",\"text\":\"\",\"content-desc\":\"\",\"resource-id\":\"user\"}]");

        assertEquals("{\"class\":\"android.widget.Button\",\"text\":\"Login\",\"content-desc\":\"\",\"resource-id\":\"login\"}",
                Autoheal.getElInfoValue("_button(\"Login\")", file));
        assertEquals("{\"class\":\"android.widget.EditText\",\"text\":\"\",\"content-desc\":\"\",\"resource-id\":\"user\"}",
                Autoheal.getElInfoValue("_textbox(\"user\")", file));
        assertNull(Autoheal.getElInfoValue("_button(\"Gone\")", file));
    }
}
