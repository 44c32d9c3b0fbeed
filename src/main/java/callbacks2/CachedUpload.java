package callbacks2;

public class CachedUpload {
}
