package listeners;

public class FolderManager {
}
