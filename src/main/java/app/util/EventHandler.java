package app.util;

/** The app's handler on the SDK dispatcher; the app reacts to none of its events. */
public class EventHandler {
}
