package flags;

public class RuntimeFlags {
}
