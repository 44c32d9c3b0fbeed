package app.access;

public class SlotCodes {
}
