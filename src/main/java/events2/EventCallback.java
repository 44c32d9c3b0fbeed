package events2;

public interface EventCallback {
}
