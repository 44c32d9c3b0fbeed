package app.access;

public class EventCategory {
}
