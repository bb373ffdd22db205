/*
 * Checks that opening Web001 has the service unzip Configfiles into the app's files dir, and that
 * a plain file in the folder's place makes the unzip fail with E000999. Each test removes the
 * folder first, so the copy really runs.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import jp.belmevo.mnbpo.mynumberbpo.activity.Web001Activity;

/** Job 2: Web001 has the service unzip the settings folder; a failure shows E000999. */
public class SettingsCopyTest extends AppTestBase {

    @Test
    public void web001UnzipsConfigfiles() throws Exception {
        File settings = removeSettings();
        open(Web001Activity.class);
        runServices();
        // config.ini being there shows the unzip ran, with no error dialog.
        assertTrue(new File(settings, "config.ini").isFile());
        assertNull(errorDialog());
    }

    @Test
    public void failedUnzipShowsE000999() throws Exception {
        assertTrue(removeSettings().createNewFile());  // a plain file where the folder must go
        open(Web001Activity.class);
        runServices();
        assertEquals("E000999", errorDialog());
    }

    private File removeSettings() throws Exception {
        File settings = new File(app.getFilesDir(), "Configfiles");
        // The folder must exist when this is called, as Files.walk throws for a missing start
        // path.
        try (Stream<File> files = Files.walk(settings.toPath()).map(p -> p.toFile())) {
            // A parent's path sorts before its children's, so the reversed order deletes children
            // first and each directory is empty when its turn comes.
            files.sorted(Comparator.reverseOrder()).forEach(File::delete);
        }
        // The returned File still names the removed folder, so callers can recreate it or check it
        // afterwards.
        return settings;
    }
}
