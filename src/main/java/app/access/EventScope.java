package app.access;

public class EventScope {
}
