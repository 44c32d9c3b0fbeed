package async;

public interface Stoppable {
}
