package app.access;

public class PauseTimer {
}
