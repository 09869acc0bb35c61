/*
 * Starts Updater the way a user would and gives tests access to its window. The first call to
 * start binds a local HttpServer, puts the base URL in the update.server property, runs
 * Updater.main and keeps the Updater frame it finds. Each later call returns that same frame. The
 * other helpers call start themselves, so a test may use any of them first. The rest reads private
 * fields by reflection, drives controls, moves the real mouse and polls conditions.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

// Запускает Updater так же, как пользователь (Updater.main), и даёт тестам его окно
class Launcher {
    /**
     * The Cyrillic line makes the news check also depend on the bytes being decoded as UTF-8.
     */
    static final String NEWS = "News line one\nНовости, строка два\n";
    // Что отдаёт сервер обновлений тестов, по пути запроса; остального нет (404)
    static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Stays null until start finds the frame, and is only set while start holds the class lock.
     */
    private static Updater window;

    static synchronized Updater start() throws Exception {
        if (window == null) {
            // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = served.get(exchange.getRequestURI().getPath());
                // A length of -1 tells HttpServer the 404 reply has no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            served.put("/update/news/news.txt", NEWS.getBytes("UTF-8"));
            System.setProperty("update.server", "http://127.0.0.1:" + server.getAddress().getPort());
            Updater.main(new String[0]);
            // The empty task runs only after every event queued before it, including any work
            // queued by main.
            SwingUtilities.invokeAndWait(() -> { }); // окно построено
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Updater) window = (Updater) f;
            }
        }
        return window;
    }

    // Закрытое поле окна, например "statusLabel"
    @SuppressWarnings("unchecked")
    static <T> T field(String name) throws Exception {
        // getDeclaredField sees only fields declared in Updater itself, not inherited ones.
        Field f = Updater.class.getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked, so asking for the wrong type fails with ClassCastException where
        // the caller uses the value.
        return (T) f.get(start());
    }

    // Путь на сервере, с которого скачивается пункт списка
    static String path(int item) throws Exception {
        return new URI(Launcher.<String[]>field("zipUrls")[item]).getPath();
    }

    // Архив из пар имя, содержимое; имя на "/" — папка
    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments are read in pairs, so an odd count throws on entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    // Выбирает пункт в списке, нажимает кнопку обновления, ждёт её включения и возвращает статус
    static String download(int item) throws Exception {
        JComboBox<?> list = field("comboBox");
        JButton button = field("updateButton");
        // The selection and the click both run on the event thread, and doClick fires the button's
        // action listeners during that call.
        SwingUtilities.invokeAndWait(() -> {
            list.setSelectedIndex(item);
            button.doClick();
        });
        // The status is read only once the button is enabled again, or the test fails after the 20
        // seconds that waitFor allows.
        if (!waitFor(button::isEnabled)) throw new AssertionError("the update button stays disabled");
        return Launcher.<JLabel>field("statusLabel").getText();
    }

    // Наводит мышь на середину компонента
    static Robot mouseTo(Component c) throws Exception {
        Robot robot = new Robot();
        Point p = c.getLocationOnScreen();
        // For a component at (100, 50) of size 80×20, the pointer goes to (140, 60).
        robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
        return robot;
    }

    // Нажимает компонент мышью
    static void click(Component c) throws Exception {
        Robot robot = mouseTo(c);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    // Все компоненты данного типа внутри контейнера
    static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Search is depth first in getComponents order, with a parent before its children. Callers
        // that take get(0) rely on this order.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }

    // Ждёт выполнения условия не дольше 20 секунд
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 tries 100 ms apart make the 20 seconds, and one last check runs after the final
        // sleep.
        for (int i = 0; i < 200; i++) {
            if (done.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }
}
