// Stand-in for a file-copy helper of an unknown library under its shrunk name: copies over the target.
package d.c.z;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class a_2 {
    public static void b(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
