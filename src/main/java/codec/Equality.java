package codec;

public class Equality {
}
