package app.util;

public class IntCollector {
}
