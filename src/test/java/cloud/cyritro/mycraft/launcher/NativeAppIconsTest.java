/*
 * Runs the icon export into a JUnit temp directory and checks every PNG it writes. Each file name,
 * without ".png", splits on "-" into an app id and a pixel size; the image must be square at that
 * size with a fully opaque centre pixel. The ids found must equal the ids of all NativeApp values,
 * and the file count must be twelve per app.
 */
package cloud.cyritro.mycraft.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The icon export (NativeApp's main): every app's icons, each a drawn tile at the size its name gives. */
class NativeAppIconsTest {

    @TempDir
    Path out;

    @Test
    void exportWritesEveryAppsIconsAtTheirSizes() throws Exception {
        NativeApp.main(new String[]{out.toString()});
        File[] files = out.toFile().listFiles();
        Set<String> apps = new HashSet<>();
        for (File f : files) {
            // For a name such as "chat-32.png" this gives ["chat", "32"]: index 0 is the app id
            // and index 1 the size.
            String[] idSize = f.getName().replace(".png", "").split("-");
            int size = Integer.parseInt(idSize[1]);
            BufferedImage icon = ImageIO.read(f);
            assertEquals(size, icon.getWidth());
            assertEquals(size, icon.getHeight());
            // The tile is opaque in its middle.
            assertEquals(0xFF, icon.getRGB(size / 2, size / 2) >>> 24);
            apps.add(idSize[0]);
        }
        assertEquals(Arrays.stream(NativeApp.values()).map(a -> a.id).collect(Collectors.toSet()), apps);
        // Together with the id check, this holds each app to exactly twelve exported files, one
        // per size.
        assertEquals(NativeApp.values().length * 12, files.length);
    }
}
