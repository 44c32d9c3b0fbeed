package app.codec2;

public interface StreamPreparer {
}
