package app.async;

public interface BackgroundWork {
}
