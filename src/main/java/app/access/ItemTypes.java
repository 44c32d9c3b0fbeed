package app.access;

public class ItemTypes {
}
