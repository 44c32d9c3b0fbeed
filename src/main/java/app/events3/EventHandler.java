package app.events3;

public class EventHandler {
}
