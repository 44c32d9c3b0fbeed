package callbacks2;

public class StreamPreparer {
}
