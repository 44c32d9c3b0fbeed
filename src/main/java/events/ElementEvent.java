package events;

public class ElementEvent {
}
