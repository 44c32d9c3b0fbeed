package util;

public class AudioFocusListener {
}
