/*
 * Runs an undecorated Swing launcher window that lets the user pick one of several archives on the
 * update server, download it with live progress and speed, and unpack it into the working
 * directory. The constructor first claims a local port as a single-instance lock. It then builds
 * the absolutely positioned UI and starts background threads for the startup sound and the news
 * text. The parallel arrays zipOptions and zipUrls are indexed by the combo box selection, the
 * label giving the local file name and the URL giving the source. Other buttons launch the game
 * executable or exit the process.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import javazoom.jl.player.Player;

public class Updater extends JFrame {

    /**
     * Display names, also used as the local file name of each download; entry i must match
     * zipUrls[i], so both arrays must keep the same length and order.
     */
    private static final String[] zipOptions = {
            "Patch ENG .zip",
            "Portal Lineage 2 Client ENG .zip",
            "Link to the Lineage 2 Client in English .txt",
            "Link to the Lineage 2 Patch in English .txt",
            "Readme ENG .txt",
            "Video ENG .zip",
            "Support ENG .zip",

    };

    // Адрес сервера обновлений: свойство update.server, по умолчанию боевой сервер
    private static final String UPDATE_SERVER = System.getProperty("update.server", "https://upd.gameportal.example");

    /**
     * Every URL here ends in .zip, so startDownload unpacks each selection after downloading it.
     * The URLs are built from UPDATE_SERVER at class initialisation, so the system property must
     * be set before the class loads.
     */
    private static final String[] zipUrls = {
            UPDATE_SERVER + "/update/patcheng.zip",
            UPDATE_SERVER + "/update/clienteng.zip",
            UPDATE_SERVER + "/update/linkclienteng.zip",
            UPDATE_SERVER + "/update/linkpatcheng.zip",
            UPDATE_SERVER + "/update/readmeeng.zip",
            UPDATE_SERVER + "/update/videoeng.zip",
            UPDATE_SERVER + "/update/Supporteng.zip"
    };

    /**
     * Binding this port serves as a lock: a second instance fails to bind and exits.
     */
    private static final int PORT = 9999; // Порт для блокировки
    private JComboBox<String> comboBox;
    private JButton updateButton;
    private JProgressBar progressBar;
    private JLabel speedLabel;
    private JLabel statusLabel;
    /**
     * Kept as a field for the life of the window so the port stays bound.
     */
    private ServerSocket serverSocket;
    private JTextArea newsArea;


    public Updater() {
        try {
            // If another process, such as a running copy, already holds the port, the bind fails
            // and the app shows a message and exits with status 0 before any window is built.
            serverSocket = new ServerSocket(PORT);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Updater is now running!", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        // The sound plays on its own thread, so the constructor goes on building the window at
        // once.
        playMp3Sound("/resources/startup.mp3");

        setUndecorated(true); // Убираем стандартный заголовок
        setSize(430, 330);
        setLocationRelativeTo(null);
        setResizable(false);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        BackgroundPanel backgroundPanel = new BackgroundPanel();
        // Null layout: each child is placed by setBounds on the 430x330 frame, so moving a control
        // means editing its bounds by hand.
        backgroundPanel.setLayout(null);
        setContentPane(backgroundPanel);

        JLabel iconLabel = new JLabel();
        iconLabel.setBounds(100, 2, 200, 50); // Позиция и размер иконки
        iconLabel.setHorizontalAlignment(JLabel.CENTER);
        ImageIcon originalIcon = new ImageIcon(getClass().getResource("/resources/fptest2.png"));
        // Giving both width and height scales the logo to exactly 200x50, ignoring its own aspect
        // ratio.
        Image scaledImage = originalIcon.getImage().getScaledInstance(200, 50, java.awt.Image.SCALE_SMOOTH);
        iconLabel.setIcon(new ImageIcon(scaledImage));
        // JFrame.add forwards to the content pane, so this lands on backgroundPanel like the other
        // controls.
        add(iconLabel);


        // The selected index drives both zipUrls and zipOptions in startDownload.
        comboBox = new JComboBox<>(zipOptions);
        comboBox.setBounds(70, 50, 300, 30);
        comboBox.setBackground(Color.WHITE);
        comboBox.setForeground(Color.BLACK);
        backgroundPanel.add(comboBox);

        JPanel linkPanel = new JPanel();
        // FlowLayout wraps the links into rows within the panel's 300x60 bounds.
        linkPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));
        linkPanel.setBounds(60, 80, 300, 60);
        linkPanel.setOpaque(false);

        addLinkLabel(linkPanel, "Site", "https://gameportal.example/");
        addLinkLabel(linkPanel, "Forum", "https://forum.gameportal.example/");
        addLinkLabel(linkPanel, "Registration", "https://gameportal.example/reg");
        addLinkLabel(linkPanel, "Fast Registration", "https://forum.gameportal.example/quickreg");
        addLinkLabel(linkPanel, "Download File", "https://forum.gameportal.example/quickreg/client.php");
        addLinkLabel(linkPanel, "RECOVER PASSWORD", "https://forum.gameportal.example/quickreg");
        addLinkLabel(linkPanel, "Personal Account", "https://gameportal.example/ucp");
        addLinkLabel(linkPanel, "Bug Report", "https://bug.gameportal.example");

        backgroundPanel.add(linkPanel);

        newsArea = new JTextArea();
        newsArea.setBounds(170, 265, 300, 40);
        newsArea.setEditable(false);
        newsArea.setLineWrap(true);
        newsArea.setWrapStyleWord(true);
        newsArea.setFont(new Font("Times New Roman", Font.BOLD, 12));
        newsArea.setOpaque(false); // прозрачность
        // An alpha of 0 together with setOpaque(false) lets the background image show through
        // behind the text.
        newsArea.setBackground(new Color(0, 0, 0, 0)); // полностью прозрачный фон
        newsArea.setForeground(new Color(0, 255, 255, 255)); // Бирюзовый непрозрачный текст

        backgroundPanel.add(newsArea);

        // Fetched on a background thread; the area stays empty until the text arrives or the error
        // message replaces it.
        loadNewsFromUrl(UPDATE_SERVER + "/update/news/news.txt");

        updateButton = new JButton("Download - Update");
        updateButton.setBounds(70, 160, 300, 30);
        updateButton.setBackground(new Color(70, 130, 180));
        updateButton.setForeground(Color.WHITE);
        // Runs on the event thread; startDownload disables this button until its worker finishes,
        // so downloads cannot overlap.
        updateButton.addActionListener(e -> startDownload());
        backgroundPanel.add(updateButton);

        // The 0-100 range is only the initial one; startDownload resets the maximum to the byte
        // size of each download and paints the percentage as the bar's string.
        progressBar = new JProgressBar(0, 100);
        progressBar.setBounds(70, 240, 300, 20);
        progressBar.setForeground(Color.GREEN);
        progressBar.setBackground(Color.DARK_GRAY);
        progressBar.setStringPainted(true);
        progressBar.setString("0%");
        backgroundPanel.add(progressBar);

        speedLabel = new JLabel("Speed: 0 KB/s");
        speedLabel.setBounds(70, 260, 300, 20);
        speedLabel.setForeground(Color.GREEN);
        backgroundPanel.add(speedLabel);

        statusLabel = new JLabel("");
        statusLabel.setBounds(70, 270, 300, 20);
        statusLabel.setForeground(Color.WHITE);
        backgroundPanel.add(statusLabel);

        JButton gameButton = new JButton("Enter the game x50");
        gameButton.setBounds(70, 290, 300, 30);
        gameButton.setBackground(Color.DARK_GRAY);
        gameButton.setForeground(Color.WHITE);
        gameButton.addActionListener(e -> launchGame());
        backgroundPanel.add(gameButton);

        // RoundButton paints a red filled circle under the close icon.
        JButton closeButton = new RoundButton(Color.RED, new ImageIcon(getClass().getResource("/resources/close.png")));
        closeButton.setBounds(380, 10, 40, 40);
        // Exits the JVM directly, since the frame's own close operation is DO_NOTHING_ON_CLOSE and
        // the window has no title bar.
        closeButton.addActionListener(e -> System.exit(0));
        backgroundPanel.add(closeButton);

        setVisible(true);
    }

    /**
     * Decodes and plays the MP3 resource on a new thread, where player.play() blocks until the
     * clip ends; errors are printed and the app continues without sound.
     */
    private void playMp3Sound(String resourcePath) {
        new Thread(() -> {
            try (InputStream is = getClass().getResourceAsStream(resourcePath);
                 BufferedInputStream bis = new BufferedInputStream(is)) {
                Player player = new Player(bis);
                player.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Reads the selection on the event thread, then does the network and file work on a worker
     * thread so the window stays responsive.
     */
    private void startDownload() {
        int selectedIndex = comboBox.getSelectedIndex();
        // -1 means nothing is selected, so no download starts.
        if (selectedIndex < 0) return;

        String urlString = zipUrls[selectedIndex];
        // The display name becomes the file name in the working directory, e.g. index 0 saves to
        // "Patch ENG .zip".
        String destPath = zipOptions[selectedIndex];

        updateButton.setEnabled(false);
        progressBar.setValue(0);
        speedLabel.setText("Speed: 0 KB/s");
        statusLabel.setText("Download...");

        new Thread(() -> {
            try {
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                // Content-Length from the response headers; using it as the bar maximum lets
                // setValue take the raw byte count.
                int fileSize = connection.getContentLength();
                progressBar.setMaximum(fileSize);

                File file = new File(destPath);
                try (InputStream in = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream out = new FileOutputStream(file)) {

                    byte[] data = new byte[8192];
                    int count;
                    long totalRead = 0;
                    long startTime = System.currentTimeMillis();

                    while ((count = in.read(data)) != -1) {
                        out.write(data, 0, count);
                        totalRead += count;
                        progressBar.setValue((int) totalRead);
                        // Percentage from bytes, e.g. 4,096,000 of 8,192,000 bytes gives 50%.
                        progressBar.setString((totalRead * 100 / fileSize) + "%");

                        long elapsedTime = System.currentTimeMillis() - startTime;
                        // Skips reads that land in the first millisecond, avoiding a division by
                        // zero.
                        if (elapsedTime > 0) {
                            // Average speed since the start, not instantaneous: 2,048,000 bytes
                            // after 4000 ms gives 2000 KB / 4 s = 500.00 KB/s.
                            double speed = (double) totalRead / 1024 / (elapsedTime / 1000.0);
                            speedLabel.setText(String.format("Speed: %.2f KB/s", speed));
                        }
                    }
                    statusLabel.setText("Unboxing...");
                }

                // Распаковка после закрытия файла, иначе его нельзя удалить
                if (urlString.endsWith(".zip")) {
                    // Extracts into the current working directory, then removes the downloaded
                    // archive.
                    unzip(destPath, ".");
                    file.delete();
                }
                statusLabel.setText("Update complete");
            } catch (Exception e) {
                e.printStackTrace();
                statusLabel.setText("Error: " + e.getMessage());
            } finally {
                // Re-enabled after success and failure alike so another download can be started.
                updateButton.setEnabled(true);
            }
        }).start();
    }

    /**
     * Streams each entry of the archive into destDir, recreating its folder structure, and stops
     * with an IOException at the first entry whose resolved path would fall outside destDir.
     */
    private void unzip(String zipFilePath, String destDir) throws IOException {
        File dir = new File(destDir);
        if (!dir.exists()) dir.mkdirs();
        // The trailing separator makes the prefix check exact, so a sibling such as "/app2" does
        // not pass as inside "/app".
        String destCanonical = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                String filePath = destDir + File.separator + entry.getName();
                // Не даём записям архива выйти за пределы целевой папки
                if (!new File(filePath).getCanonicalPath().startsWith(destCanonical)) {
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    File dirEntry = new File(filePath);
                    // An existing directory is accepted; mkdirs is needed, and can fail, only when
                    // the directory is absent.
                    if (!dirEntry.isDirectory() && !dirEntry.mkdirs()) {
                        throw new IOException("Failed to create directory " + dirEntry);
                    }
                } else {
                    File file = new File(filePath);
                    File parent = file.getParentFile();
                    // A file entry may come without its own directory entries, so the parent
                    // folders are created on demand.
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Failed to create directory " + parent);
                    }
                    // Existing files are overwritten; read on a ZipInputStream returns -1 at the
                    // end of the current entry, so the loop copies exactly one entry.
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        byte[] bytesIn = new byte[1024];
                        int read;
                        while ((read = zipIn.read(bytesIn)) > 0) {
                            fos.write(bytesIn, 0, read);
                        }
                    }
                }
                // closeEntry skips any unread data of the entry so getNextEntry starts at the next
                // header.
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }
    }

    private void launchGame() {
        try {
            // The path is resolved against the working directory; only a failure to start the
            // process is reported, and the process is not waited on.
            Runtime.getRuntime().exec("system\\l2.exe");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Error starting the game " + e.getMessage());
        }
    }

    private void addLinkLabel(JPanel panel, String text, String url) {
        // Builds an HTML label for one link, underlined in #F0E68C; the listener below gives the
        // same click and hover behaviour as LinkMouseListener, with a different colour.
        JLabel linkLabel = new JLabel("<html><a href='" + url + "' style='text-decoration: underline; color: #F0E68C;'>" + text + "</a></html>");
        linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        linkLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(url));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // Hover works by string replacement on the label's HTML; exit swaps the literal
                // "red" back.
                linkLabel.setText(linkLabel.getText().replace("#F0E68C", "red"));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                linkLabel.setText(linkLabel.getText().replace("red", "#F0E68C"));
            }
        });
        panel.add(linkLabel);
    }

    /**
     * Content pane that paints the background image stretched over the panel and clipped to a
     * rounded rectangle.
     */
    class BackgroundPanel extends JPanel {
        private BufferedImage background;

        public BackgroundPanel() {
            try {
                // If loading fails, background stays null and paintComponent draws no image.
                background = ImageIO.read(getClass().getResourceAsStream("resources/bgfoto5.gif")); // Загружаем GIF-фон
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Works on a copy of the Graphics so the clip does not carry over to painting of child
            // components; the copy is disposed at the end.
            Graphics2D g2d = (Graphics2D) g.create();
            // Arc width and height of 20 round each corner with a 10 px radius.
            g2d.setClip(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 20, 20)); // Задаем скругление краев
            if (background != null) {
                g2d.drawImage(background, 0, 0, getWidth(), getHeight(), this); // Рисуем фон с учетом скругления
            }
            g2d.dispose();
        }
    }

    /**
     * Button drawn as a circle: content filling is turned off and paintComponent fills an oval in
     * the background colour before the icon is painted.
     */
    private static class RoundButton extends JButton {
        public RoundButton(Color color, Icon icon) {
            setIcon(icon); // Используем переданную иконку
            setBackground(color);
            setContentAreaFilled(false);
            setFocusPainted(false);
            setBorderPainted(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(getBackground());
            g.fillOval(0, 0, getWidth(), getHeight());
            super.paintComponent(g);
        }

        @Override
        protected void paintBorder(Graphics g) {
            g.setColor(getForeground());
            // The -1 keeps the outline inside the component, whose last pixel is at width-1 and
            // height-1.
            g.drawOval(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }

    /**
     * Reads the whole text over HTTP as UTF-8 on a worker thread, keeping line breaks, and shows
     * it in newsArea; on any error it shows a fixed message instead.
     */
    private void loadNewsFromUrl(String newsUrl) {
        new Thread(() -> {
            try {
                URL url = new URL(newsUrl);
                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
                StringBuilder news = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    news.append(line).append("\n");
                }
                reader.close();
                newsArea.setText(news.toString());
            } catch (Exception e) {
                e.printStackTrace();
                newsArea.setText("Ошибка загрузки новостей");
            }
        }).start();
    }


    public static void main(String[] args) {
        // Creates the frame on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(Updater::new);
    }
}
