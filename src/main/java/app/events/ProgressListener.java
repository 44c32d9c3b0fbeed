package app.events;

public interface ProgressListener {
}
