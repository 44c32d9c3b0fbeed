package codec;

public class ReplayDecoder {
}
