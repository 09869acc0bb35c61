/*
 * Builds an undecorated Swing launcher window for a game client that downloads a chosen archive
 * over HTTP, shows progress and average speed, unpacks it into the working directory and can start
 * the game executable. The constructor first binds a fixed local port as a single-instance guard,
 * then lays out every widget by absolute pixel bounds and starts background threads for a startup
 * sound and a news text fetch. Clicking the download button reads the combo box index and uses it
 * in the two parallel arrays to pick the URL and the local file name. Download, sound and news
 * threads write straight into the shared label, progress bar and text area fields.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import javazoom.jl.player.Player;

public class Updater extends JFrame {
    /**
     * Parallel to zipUrls by index, seven entries each; the label text also becomes the local file
     * name the download is saved under, even for entries whose label ends in .txt.
     */
    private static final String[] zipOptions = {
            "Патч РУ .zip",
            "StarForge Lineage 2 Клиент РУ .zip",
            "Lineage 2 Ссылки на Клиент РУ .txt",
            "Lineage 2 Ссылки на Патч РУ .txt",
            "Readme РУ .txt",
            "Video РУ .zip",
            "Поддержка РУ .zip"
    };

    // Адрес сервера обновлений: свойство update.server, по умолчанию боевой сервер
    private static final String UPDATE_SERVER = System.getProperty("update.server", "https://upd.starforge.example");

    /**
     * Every URL here ends with .zip, so startDownload unpacks and then deletes the saved file for
     * every selection, including the ones labelled as text files.
     */
    private static final String[] zipUrls = {
            UPDATE_SERVER + "/update/patchru.zip",
            UPDATE_SERVER + "/update/clientru.zip",
            UPDATE_SERVER + "/update/linkclientru.zip",
            UPDATE_SERVER + "/update/linkpatchru.zip",
            UPDATE_SERVER + "/update/readmeru.zip",
            UPDATE_SERVER + "/update/videoru.zip",
            UPDATE_SERVER + "/update/Supportru.zip"
    };

    private JComboBox<String> comboBox;
    /**
     * Bound only to detect a second running copy; no code in this class accepts connections on it.
     */
    private final static int PORT = 9999; 
    private JButton updateButton;
    private JProgressBar progressBar;
    private JLabel speedLabel;
    private JLabel statusLabel;
    /**
     * Keeping the socket referenced in a field holds the port for the life of the window;
     * System.exit releases it with the process.
     */
    private ServerSocket serverSocket;
    private JTextArea newsArea;
    
    
    public Updater() {
    	// A failed bind, typically because another copy already holds the port, shows the error
    	// dialog and exits before any sound, window or thread is created.
    	try {
            serverSocket = new ServerSocket(PORT); // Сокет создан на уровне класса
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Updater уже запущен!", "Ошибка", JOptionPane.ERROR_MESSAGE);
            System.exit(0); // Завершаем программу, если Updater уже запущен
        }// Звуковой эффект при запуске

        // Runs on its own thread, so the constructor does not wait for playback to finish.
        playMp3Sound("/resources/startup.mp3"); 
        setUndecorated(true); // Убираем стандартное оформление окна
        setSize(430, 330);
        setLocationRelativeTo(null);
        setResizable(false);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); // Предотвращаем закрытие окна по умолчанию

        BackgroundPanel panel = new BackgroundPanel();
        // With no layout manager, each child appears only where its setBounds puts it inside the
        // 430 by 330 window.
        panel.setLayout(null);
        setContentPane(panel);
	//Логотип
	    JLabel logoLabel = new JLabel();
	    logoLabel.setBounds(100, 2, 200, 50); // Позиция и размер логотипа
	    logoLabel.setHorizontalAlignment(SwingConstants.CENTER); // Выравнивание по центру
	    
	    // Загружаем изображение 
	    ImageIcon logoIcon = new ImageIcon(getClass().getResource("/resources/fptest2.png"));
	    Image newImg = logoIcon.getImage().getScaledInstance(200, 50, java.awt.Image.SCALE_SMOOTH); // Масштабируем изображение
	    logoLabel.setIcon(new ImageIcon(newImg)); // Устанавливаем масштабированное изображение в логотип
	    
	    // JFrame.add forwards to the content pane, which is already the background panel because
	    // setContentPane ran above.
	    add(logoLabel);
	    //Логотип END
	    
        comboBox = new JComboBox<>(zipOptions);
        comboBox.setBounds(70, 50, 300, 30);
        comboBox.setBackground(Color.WHITE);
        comboBox.setForeground(Color.BLACK);
        panel.add(comboBox);

        // FlowLayout wraps the link labels into rows within the 330 by 80 box; the transparent
        // panel lets the background image show through.
        JPanel linksPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        linksPanel.setBounds(60, 80, 330, 80);
        linksPanel.setOpaque(false);
     


        // Ссылки
        addLinkLabel(linksPanel, "Сайт", "https://starforge.example/");
        addLinkLabel(linksPanel, "Форум", "https://fp.starforge.example/");
        addLinkLabel(linksPanel, "Регистрация", "https://starforge.example/reg");
        addLinkLabel(linksPanel, "Быстрая Регистрация", "https://fp.starforge.example/fpreg");
        addLinkLabel(linksPanel, "Скачать Файлы", "https://fp.starforge.example/fpreg/client.php");
        addLinkLabel(linksPanel, "ВОССТАНОВИТЬ ПАРОЛЬ", "https://fp.starforge.example/fpreg");
        addLinkLabel(linksPanel, "Личный Кабинет", "https://starforge.example/ucp");
        addLinkLabel(linksPanel, "Телеграм", "https://t.me/starforgechannel");
        addLinkLabel(linksPanel, "Баг Репорт", "https://bug.starforge.example");

        panel.add(linksPanel);
        
        
     // Поле для отображения новостей
        newsArea = new JTextArea();
        newsArea.setBounds(170, 265, 300, 40); // Позиция и размер поля новостей
        newsArea.setEditable(false); // Делаем поле только для чтения
        newsArea.setLineWrap(true); // Включаем перенос строк
        newsArea.setWrapStyleWord(true); // Перенос по словам
        newsArea.setFont(new Font("Times New Roman", Font.BOLD, 12)); // Установлен шрифт Times New Roman, размер 12
        newsArea.setOpaque(false); // Делаем поле прозрачным
        newsArea.setBackground(new Color(0, 0, 0, 0)); // Устанавливаем цвет фона
        newsArea.setForeground(new Color(0, 255, 255, 255)); // Устанавливаем цвет шрифта (бирюзовый)
        

        panel.add(newsArea); // Добавляем поле в панель
        
        // Загружаем новости с сервера
        loadNewsFromUrl(UPDATE_SERVER + "/update/news/news.txt");

        updateButton = new JButton("Скачать - Обновить");
        updateButton.setBounds(70, 160, 300, 30);
        updateButton.setBackground(new Color(70, 130, 180));
        updateButton.setForeground(Color.WHITE);
        // The listener runs on the event thread; startDownload moves the network and disk work
        // onto a new thread.
        updateButton.addActionListener((ActionEvent e) -> {
            startDownload();
        });
        panel.add(updateButton);

        // The 0 to 100 range is temporary: startDownload replaces the maximum with the content
        // length, so the value counts bytes while the painted string shows a separately computed
        // percent.
        progressBar = new JProgressBar(0, 100);
        progressBar.setBounds(70, 240, 300, 20);
        progressBar.setForeground(Color.GREEN);
        progressBar.setBackground(Color.DARK_GRAY);
        progressBar.setStringPainted(true);
        progressBar.setString("0%");
        panel.add(progressBar);

        speedLabel = new JLabel("Скорость: 0 KB/s");
        speedLabel.setBounds(70, 260, 300, 20);
        speedLabel.setForeground(Color.GREEN);
        panel.add(speedLabel);

        statusLabel = new JLabel("");
        statusLabel.setBounds(70, 270, 300, 20);
        statusLabel.setForeground(Color.WHITE);
        panel.add(statusLabel);

        JButton gameButton = new JButton("Войти в игру x50");
        gameButton.setBounds(70, 290, 300, 30);
        gameButton.setBackground(Color.DARK_GRAY);
        gameButton.setForeground(Color.WHITE);
        gameButton.addActionListener((ActionEvent e) -> {
            launchGame();
        });
        panel.add(gameButton);

        // Кнопка закрытия
        JButton closeButton = new RoundButton(Color.RED, new ImageIcon(getClass().getResource("/resources/close.png")));
        closeButton.setBounds(380, 10, 40, 40); // Позиция и размер кнопки
        closeButton.addActionListener((ActionEvent e) -> {
            System.exit(0); // Закрываем приложение
        });
        panel.add(closeButton);

        setVisible(true);
    }

    /**
     * JLayer's Player.play blocks until the clip ends, which is why it runs on a separate thread;
     * any failure, such as a missing resource, is only printed.
     */
    private void playMp3Sound(String path) {
        new Thread(() -> {
            try (InputStream is = getClass().getResourceAsStream(path);
                 BufferedInputStream bis = new BufferedInputStream(is)) {
                
                Player player = new Player(bis);
                player.play();
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Starts one download per click: validates the selection, resets the progress widgets, then
     * streams, unpacks and deletes on a worker thread.
     */
    private void startDownload() {
        int selectedIndex = comboBox.getSelectedIndex();
        // getSelectedIndex returns -1 when the combo box has no selection, which would otherwise
        // index out of the arrays.
        if (selectedIndex < 0) {
            return; // Если ничего не выбрано
        }

        String urlString = zipUrls[selectedIndex];
        // A relative path, so the file lands in the current working directory, the same directory
        // unzip extracts into.
        String destinationFilePath = zipOptions[selectedIndex];

        // Blocks a second overlapping download; the finally block below turns the button back on
        // whether the download succeeds or fails.
        updateButton.setEnabled(false); // Отключаем кнопку во время скачивания
        progressBar.setValue(0); // Сброс прогресса
        speedLabel.setText("Скорость: 0 KB/s"); // Сброс скорости
        statusLabel.setText("Скачивание...");

        new Thread(() -> {
            try {
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // Length in bytes from the response header, used as the progress maximum. For a
                // 2,000,000 byte archive, after 500,000 bytes the bar value is 500000 and the
                // string shows 25%.
                int fileLength = connection.getContentLength();
                progressBar.setMaximum(fileLength); // Устанавливаем максимальное значение для прогресса

                File destinationFile = new File(destinationFilePath);
                try (InputStream in = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream out = new FileOutputStream(destinationFile)) {

                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long totalBytesRead = 0;
                    long startTime = System.currentTimeMillis();

                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        progressBar.setValue((int) totalBytesRead); // Обновляем прогресс
                        // totalBytesRead is a long, so the product with 100 is computed in long
                        // arithmetic and does not overflow int for archives larger than about 21
                        // MB.
                        progressBar.setString((totalBytesRead * 100 / fileLength) + "%"); // Обновляем строку

                        long elapsedTime = System.currentTimeMillis() - startTime;
                        // Skips the speed update while no whole millisecond has passed, which
                        // would divide by zero.
                        if (elapsedTime > 0) {
                            // Average speed since the start, not the current rate: 1,048,576 bytes
                            // after 2000 ms gives 1024 KB over 2 s, shown as 512.00 KB/s.
                            double speed = totalBytesRead / 1024.0 / (elapsedTime / 1000.0); // Скорость в KB/s
                            speedLabel.setText(String.format("Скорость: %.2f KB/s", speed));
                        }
                    }
                }

                statusLabel.setText("Распаковка...");
                // Распаковываем ZIP-файл
                if (urlString.endsWith(".zip")) {
                    // If unzip throws, the delete below is skipped, the archive stays on disk and
                    // the catch shows the error in the status label.
                    unzip(destinationFilePath, ".");
                    destinationFile.delete(); // Удаляем ZIP после распаковки
                }
                statusLabel.setText("Обновление завершено");
            } catch (Exception e) {
                e.printStackTrace();
                statusLabel.setText("Ошибка: " + e.getMessage());
            } finally {
                updateButton.setEnabled(true); // Включаем кнопку обратно
            }
        }).start();
    }

    /**
     * Extracts every entry of the archive under destDir, creating folders as needed and
     * overwriting existing files; it stops with an IOException at the first entry whose resolved
     * path escapes destDir, leaving earlier entries already written.
     */
    private void unzip(String zipFilePath, String destDir) throws IOException {
        File dir = new File(destDir);
        if (!dir.exists()) dir.mkdirs();
        // The trailing separator keeps a sibling folder whose name only starts with the target
        // name, such as game2 next to game, from passing the prefix test.
        String destCanonical = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(destDir + File.separator + entry.getName());
                // Не даём записям архива выйти за пределы целевой папки
                if (!file.getCanonicalPath().startsWith(destCanonical)) {
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // mkdirs also returns false when the folder already exists, so the isDirectory
                    // check comes first to avoid a false failure.
                    if (!file.isDirectory() && !file.mkdirs()) {
                        throw new IOException("Failed to create directory " + file);
                    }
                } else {
                    // Parent folders are created for file entries too, because an archive may list
                    // files without separate directory entries.
                    File parent = file.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Failed to create directory " + parent);
                    }
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies one entry, not the rest of the archive.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
    }

    private void launchGame() {
        try {
            // The relative Windows path resolves against the working directory where archives are
            // unpacked; exec returns once the process starts and the launcher does not wait for
            // it.
            Runtime.getRuntime().exec("system\\l2.exe");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Ошибка запуска игры: " + e.getMessage());
        }
    }
    private void addLinkLabel(JPanel panel, String text, String url) {
        // The href only styles the text; the click is handled by the mouse listener below. The
        // hover colour swap relies on the hex code in this markup matching the one mouseEntered
        // replaces.
        JLabel label = new JLabel("<html><a href='" + url + "' style='font-size: 9px; text-decoration: overline; color: #F0E68C;'>" + text + "</a></html>");

        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        label.addMouseListener(new MouseAdapter() {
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
                // Swaps the colour by rewriting the label's HTML text, so both handlers must use
                // the exact hex strings written in the markup.
                label.setText(label.getText().replace("#F0E68C", "#FF8C00")); // Изменение цвета при наведении
            }

            @Override
            public void mouseExited(MouseEvent e) {
                label.setText(label.getText().replace("#FF8C00", "#F0E68C")); // Возврат исходного цвета
            }
        });

        panel.add(label);
    }

    /**
     * An inner panel that paints the background image stretched to its size inside rounded
     * corners; the image is read once, and if the read fails only the default panel background is
     * painted.
     */
    class BackgroundPanel extends JPanel {
        private BufferedImage background;

        public BackgroundPanel() {
            try {
                // The name has no leading slash, so it resolves relative to this class's package,
                // which is the default package here, giving the classpath root.
                background = ImageIO.read(getClass().getResourceAsStream("resources/bgfoto5.gif"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // A copy of the graphics context is clipped so the rounded clip does not carry over to
            // child painting; the copy is disposed afterwards.
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setClip(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 20, 20)); // Скругленные углы
            if (background != null) {
                g2d.drawImage(background, 0, 0, getWidth(), getHeight(), this);
            }
            g2d.dispose();
        }
    }

    /**
     * Draws a circular button: the background colour fills an oval and JButton then paints the
     * icon on top, since its own content area fill is turned off.
     */
    private static class RoundButton extends JButton {
        public RoundButton(Color background, Icon icon) {
            super(icon);
            setBackground(background);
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
            // drawOval covers width plus one pixels, so subtracting one keeps the outline inside
            // the button bounds.
            g.drawOval(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }
    
    // Загрузка новостей по ссылке
    private void loadNewsFromUrl(String urlString) {
        // Reads the whole response as UTF-8 lines joined with newlines and sets the text once at
        // the end; any failure replaces the text with an error message instead.
        new Thread(() -> {
            try {
                URL url = new URL(urlString);
                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
                StringBuilder newsContent = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    newsContent.append(line).append("\n");
                }
                reader.close();
                newsArea.setText(newsContent.toString()); // Устанавливаем текст в поле новостей
            } catch (Exception e) {
                e.printStackTrace();
                newsArea.setText("Ошибка загрузки новостей");
            }
        }).start();
    }
    public static void main(String[] args) {
        // Constructs the window on the Swing event thread, so the single-instance check and layout
        // run there.
        SwingUtilities.invokeLater(Updater::new);
    } 
    
}
