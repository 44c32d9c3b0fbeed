package app.access;

public class MusicBinder {
}
