package app.access;

public interface Pairing {
}
