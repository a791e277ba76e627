package dispatch;

/** Stand-in for the maker's SDK event dispatcher: the SDK sends no events, so a handler needs no keeping. */
public class Dispatcher {
    private static final Dispatcher INSTANCE = new Dispatcher();

    public static Dispatcher getInstance() {
        return INSTANCE;
    }

    public void register(Object handler) {
    }
}
