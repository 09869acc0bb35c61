import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class OutsideEntryTest {

    @Test
    public void entryOutsideTheGameFolderIsRefused() throws Exception {
        Launcher.start();
        Launcher.served.put(Launcher.path(5), Launcher.zip("../outside.txt", "x"));
        String status = Launcher.download(5);
        assertTrue(status, status.startsWith("Error: Entry is outside of the target dir"));
        assertFalse(new File("../outside.txt").exists());
    }
}
