package events;

public class JobEvent {
}
