package callbacks2;

public class CachedLoad {
}
