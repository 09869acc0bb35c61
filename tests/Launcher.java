import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

// Запускает Updater так же, как пользователь (Updater.main), и даёт тестам его окно
class Launcher {
    private static Updater window;

    static synchronized Updater start() throws Exception {
        if (window == null) {
            Updater.main(new String[0]);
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
        Field f = Updater.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(start());
    }

    // Все компоненты данного типа внутри контейнера
    static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }

    // Ждёт выполнения условия не дольше 20 секунд
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (done.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }
}
