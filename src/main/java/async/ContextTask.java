package async;

public class ContextTask {
}
