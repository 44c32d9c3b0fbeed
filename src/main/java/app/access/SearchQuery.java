package app.access;

public class SearchQuery {
}
