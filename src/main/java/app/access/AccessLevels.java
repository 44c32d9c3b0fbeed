package app.access;

public class AccessLevels {
}
