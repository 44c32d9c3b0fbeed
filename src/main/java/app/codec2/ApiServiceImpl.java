package app.codec2;

public interface ApiServiceImpl {
}
