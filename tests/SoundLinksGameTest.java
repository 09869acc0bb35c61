/*
 * Checks the start sound, the link labels and the game button through stubs that leave files in
 * the working folder. The sound stub writes startup.wav, the browser stub writes the opened URL to
 * browser.log, and the game stub writes l2.log. Those files are deleted once before the tests, so
 * files from earlier runs cannot satisfy the waits. All tests use the one window from
 * Launcher.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

// Звук, ссылки и игра через стенды stubs/desktop: звуковую карту, браузер и system\l2.exe
public class SoundLinksGameTest {
    private static final File sound = new File("startup.wav");
    private static final File browser = new File("browser.log");
    private static final File game = new File("l2.log");

    @BeforeClass
    public static void forgetEarlierRuns() {
        sound.delete();
        browser.delete();
        game.delete();
    }

    @Test
    public void startSoundIsPlayed() throws Exception {
        // One second takes 44100 × 2 channels × 2 bytes = 176400 bytes.
        Launcher.start();
        // секунда стерео 16 бит 44100 Гц
        assertTrue(Launcher.waitFor(() -> sound.length() >= 176400));
        // A WAV file starts with the four ASCII bytes RIFF.
        assertEquals("RIFF", new String(Files.readAllBytes(sound.toPath()), 0, 4, "US-ASCII"));
    }

    @Test
    public void linkChangesColourUnderTheMouseAndOpensInTheBrowser() throws Exception {
        // Picks the first label, in find order, whose HTML text holds a link.
        JLabel link = Launcher.find(Launcher.start(), JLabel.class).stream()
                .filter(l -> l.getText().contains("<a href=")).findFirst().get();
        String text = link.getText();
        // Takes the single-quoted href value. If the text has no such href, the whole text is left
        // unchanged.
        String url = text.replaceAll(".*href='([^']*)'.*", "$1");
        Launcher.mouseTo(link);
        assertTrue(Launcher.waitFor(() -> !link.getText().equals(text)));
        // Moving the pointer onto the combo box leaves the link, so the label text must return to
        // the original.
        Launcher.mouseTo(Launcher.field("comboBox"));
        assertTrue(Launcher.waitFor(() -> link.getText().equals(text)));
        Launcher.click(link);
        assertTrue(Launcher.waitFor(() -> browser.exists()));
        // The browser stub records the URL followed by a newline.
        assertEquals(url + "\n", Files.readString(browser.toPath()));
    }

    @Test
    public void enterTheGameStartsTheClientInTheGameFolder() throws Exception {
        Component gameButton = null;
        for (Component c : Launcher.start().getContentPane().getComponents()) {
            // простая кнопка, но не кнопка обновления и не круглая кнопка закрытия
            if (c.getClass() == JButton.class && c != Launcher.field("updateButton")) gameButton = c;
        }
        Launcher.click(gameButton);
        assertTrue(Launcher.waitFor(() -> game.exists()));
        // new File("").getAbsolutePath() is the working folder, which the game stub reports as its
        // start folder.
        assertEquals("started in " + new File("").getAbsolutePath() + "\n", Files.readString(game.toPath()));
    }
}
