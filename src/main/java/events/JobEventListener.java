package events;

public interface JobEventListener {
}
