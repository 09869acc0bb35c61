import java.awt.Window;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

// Отдельный процесс с настоящим Updater: мышью нажимает OK в окне ошибки
// или круглую кнопку закрытия и печатает текст окна ошибки.
// Если программа после нажатия не завершилась, выходит с кодом 3.
public class Child {
    /**
     * Polls every 100 ms for about 20 seconds until a window shows.
     */
    public static void main(String[] args) throws Exception {
        Updater.main(args);
        for (int i = 0; i < 200; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (!w.isShowing()) continue;
                List<JButton> buttons = Launcher.find(w, JButton.class);
                // In an error dialog, print its message, then click the first button found in it.
                if (w instanceof JDialog) {
                    System.out.println(Launcher.find(w, JOptionPane.class).get(0).getMessage());
                } else {
                    // In the main window, keep only the round close button so the click cannot hit
                    // another button.
                    buttons.removeIf(b -> !b.getClass().getName().equals("Updater$RoundButton"));
                }
                Launcher.click(buttons.get(0));
                // The click should end the process; still running after 10 s means exit code 3.
                Thread.sleep(10000);
                System.exit(3);
            }
        }
        System.exit(3);
    }

    // Запускает такой процесс и возвращает его код выхода и вывод
    static String run() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "Child").redirectErrorStream(true).start();
        // Kill a hung child after 60 s so the test run cannot block.
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        return p.waitFor() + " " + new String(p.getInputStream().readAllBytes(), "UTF-8");
    }
}
