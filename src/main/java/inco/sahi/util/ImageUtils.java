package inco.sahi.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

public class ImageUtils {

	/**
	 * Writes the image given as base64 text (optionally a data: URL) to the path, creating its folder.
	 */
	public static void writeBase64EncodedImage(String base64, String path) throws IOException {
		String data = base64.trim();
		if (data.startsWith("data:") && data.indexOf(',') != -1) {
			data = data.substring(data.indexOf(',') + 1);
		}
		byte[] bytes = Base64.getMimeDecoder().decode(data);
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Files.write(file.toPath(), bytes);
	}
}
