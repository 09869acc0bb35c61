/*
 * Checks the layout of the started window and that a second copy of the program refuses to run.
 * The layout test reads private fields and searches components through Launcher. The second test
 * starts a separate JVM through Child.run while the first window is still open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.Test;

public class StartTest {

    @Test
    public void windowHoldsDownloadsLinksAndButtons() throws Exception {
        Updater w = Launcher.start();
        assertTrue(w.isUndecorated());
        assertEquals(new Dimension(430, 330), w.getSize());
        assertEquals(7, Launcher.<JComboBox<?>>field("comboBox").getItemCount());
        // Counts labels whose HTML holds an https link, and at least 8 are required.
        assertTrue(Launcher.find(w, JLabel.class).stream().filter(l -> l.getText().contains("<a href='https://")).count() >= 8);
        // The first JLabel in find order is expected to carry the 200×50 logo icon.
        Icon logo = Launcher.find(w, JLabel.class).get(0).getIcon();
        assertEquals(200, logo.getIconWidth());
        assertEquals(50, logo.getIconHeight());
        assertEquals("0%", Launcher.<JProgressBar>field("progressBar").getString());
        assertTrue(Launcher.<JTextArea>field("newsArea").isShowing());
        assertTrue(Launcher.<JLabel>field("speedLabel").isShowing());
        int buttons = 0;
        for (Component c : w.getContentPane().getComponents()) {
            // Only direct children of the content pane that are showing are counted.
            if (c instanceof JButton && c.isShowing()) buttons++;
        }
        assertEquals(3, buttons);
    }

    @Test
    public void secondCopySaysItIsRunningAndExits() throws Exception {
        Launcher.start();
        // The expected output is exit code 0, then the dialog message that Child prints, ending in
        // println's newline.
        assertEquals("0 " + System.getProperty("running") + "\n", Child.run());
    }
}
