package app.access;

public class NextReceiver {
}
