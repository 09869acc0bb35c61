/*
 * Tests the download path through the shared Updater window. Each test serves a zip, or nothing,
 * on the local test server at the path of one list item, presses the update button through
 * Launcher.download and checks the status label it returns. Some tests also check the unpacked
 * files, the removal of the downloaded archive and the progress bar. Because Launcher starts the
 * window and server once, entries put in served stay there for later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.Test;

public class DownloadTest {

    @Test
    public void newsAreaShowsTheServedNews() throws Exception {
        Launcher.start();
        JTextArea news = Launcher.field("newsArea");
        assertTrue(Launcher.waitFor(() -> Launcher.NEWS.equals(news.getText())));
    }

    @Test
    public void archiveIsUnpackedIntoTheGameFolderAndDeleted() throws Exception {
        Launcher.start();
        // The nanoTime suffix makes the expected text unique, so a file left by an earlier run
        // cannot pass the equality checks below.
        String stamp = "патч " + System.nanoTime(); // отличает этот запуск от прежних
        // Pairs of name and content: a folder entry "system/" with empty content, a file inside
        // it, and a file at the root of the game folder.
        Launcher.served.put(Launcher.path(0), Launcher.zip("system/", "", "system/l2.ini", stamp, "notes.txt", stamp));
        assertEquals(System.getProperty("done"), Launcher.download(0));
        assertEquals(stamp, Files.readString(Path.of("system", "l2.ini")));
        assertEquals(stamp, Files.readString(Path.of("notes.txt")));
        // zipOptions[0] names the local archive file, which must no longer exist once it has been
        // unpacked.
        assertFalse(new File(Launcher.<String[]>field("zipOptions")[0]).exists());
        assertEquals("100%", Launcher.<JProgressBar>field("progressBar").getString());
    }

    @Test
    public void txtItemServedAsArchiveIsUnpackedToo() throws Exception {
        Launcher.start();
        Launcher.served.put(Launcher.path(2), Launcher.zip("links.txt", "https://example.org/client"));
        assertEquals(System.getProperty("done"), Launcher.download(2));
        assertEquals("https://example.org/client", Files.readString(Path.of("links.txt")));
        assertFalse(new File(Launcher.<String[]>field("zipOptions")[2]).exists());
    }

    @Test
    public void entryOutsideTheGameFolderIsRefused() throws Exception {
        Launcher.start();
        // The entry name climbs one level above the working folder, so unpacking must stop with
        // the quoted message and write nothing there.
        Launcher.served.put(Launcher.path(5), Launcher.zip("../outside.txt", "x"));
        String status = Launcher.download(5);
        assertTrue(status, status.startsWith(System.getProperty("error") + " Entry is outside of the target dir"));
        assertFalse(new File("../outside.txt").exists());
    }

    @Test
    public void missingItemEndsInError() throws Exception {
        Launcher.start();
        // No test serves the path of item 1, so the local server answers 404.
        String status = Launcher.download(1);
        assertTrue(status, status.startsWith(System.getProperty("error") + " "));
    }
}
