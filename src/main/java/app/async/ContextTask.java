package app.async;

public class ContextTask {
}
