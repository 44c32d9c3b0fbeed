package app.solrira;

public class StoreWrapper {
}
