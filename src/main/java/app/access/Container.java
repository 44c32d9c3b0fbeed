package app.access;

public class Container {
}
