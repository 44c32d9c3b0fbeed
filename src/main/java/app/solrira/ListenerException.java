package app.solrira;

public class ListenerException extends Exception {
}
