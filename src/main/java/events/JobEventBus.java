package events;

public class JobEventBus {
}
