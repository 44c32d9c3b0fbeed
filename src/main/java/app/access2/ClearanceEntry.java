package app.access2;

public class ClearanceEntry {
}
