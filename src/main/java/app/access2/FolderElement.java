package app.access2;

public class FolderElement {
}
