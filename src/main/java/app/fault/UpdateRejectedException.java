package app.fault;

public class UpdateRejectedException extends Exception {
}
