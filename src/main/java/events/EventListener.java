package events;

public class EventListener {
}
