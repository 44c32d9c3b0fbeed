package app.event;

public class BasicListener {
}
