package app.util;

public class Packet {
}
