/*
 * Makes a JLabel act as a hyperlink: a click opens the stored URL in the system browser, and
 * hovering swaps the colour string #0be0e0 in the label's HTML text for red and back again.
 */
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

class LinkMouseListener extends MouseAdapter {
    final String url;
    final JLabel link;
    final Updater updater;

    LinkMouseListener(Updater updater, String url, JLabel link) {
        this.updater = updater;
        this.url = url;
        this.link = link;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        try {
            // Any failure, such as a malformed URL or no browse support on the desktop, is only
            // printed, so the click then does nothing visible.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        link.setText(link.getText().replace("#0be0e0", "red"));
    }

    @Override
    public void mouseExited(MouseEvent e) {
        link.setText(link.getText().replace("red", "#0be0e0"));
    }
}
