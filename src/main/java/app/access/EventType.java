package app.access;

public class EventType {
}
