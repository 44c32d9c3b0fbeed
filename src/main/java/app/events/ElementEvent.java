package app.events;

public class ElementEvent {
}
