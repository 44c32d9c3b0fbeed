package sys;

public class ArrayTools {
}
