package callbacks2;

public class DiskAccess {
}
