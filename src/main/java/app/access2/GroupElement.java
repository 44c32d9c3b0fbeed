package app.access2;

public class GroupElement {
}
