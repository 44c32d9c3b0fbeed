package async;

public class BackgroundTask {
}
