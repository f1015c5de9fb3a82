package app.muscle.ai.core.codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// File codec for AI uploads and results; the app's own cipher is not in the repo, so files pass through unchanged.
public class LocaleInfo {

    /**
     * Plain byte copy that creates missing parent directories first. Any error returns false and
     * can leave a partly written output file behind.
     */
    public static boolean convertFile(String inPath, String outPath) {
        File out = new File(outPath);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(inPath); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
