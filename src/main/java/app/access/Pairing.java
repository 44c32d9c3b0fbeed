package app.access;

/**
 * The secondary part of an identifier: a key pair or a transaction reference.
 */
public interface Pairing {
}
