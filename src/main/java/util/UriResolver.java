package util;

public class UriResolver {
}
