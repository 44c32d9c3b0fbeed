package app.event;

public class DefaultListener {
}
