package dispatch;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the maker's SDK event dispatcher: keeps the registered handlers; the SDK sends no events. */
public class Dispatcher {
    private static final Dispatcher INSTANCE = new Dispatcher();
    private final List<Object> handlers = new ArrayList<>();

    public static Dispatcher getInstance() {
        return INSTANCE;
    }

    public void register(Object handler) {
        if (!handlers.contains(handler)) handlers.add(handler);
    }
}
