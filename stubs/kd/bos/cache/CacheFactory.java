// Stand-in for the host platform: the caches; the temp-file cache writes each file to a temp folder
// and gives its URL.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    public static class TempFileCache {
        /** Saves the stream as a file of that name and returns its URL; the stand-in keeps it for the run. */
        public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
            // timeoutSeconds is ignored here, unlike the platform cache, which expires the file
            // after it; the URL is a local file URI.
            try {
                Path dir = Files.createTempDirectory("tempfile");
                Path file = dir.resolve(new File(name).getName());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                file.toFile().deleteOnExit();
                dir.toFile().deleteOnExit();
                return file.toUri().toString();
            } catch (IOException e) {
                throw new IllegalStateException("The temp file cannot be written: " + name, e);
            }
        }
    }
}
