package app.codec2;

/**
 * The arguments the program was started with.
 */
public final class CommandLine {
	public final String[] arguments;

	public CommandLine(String[] arguments) {
		this.arguments = arguments == null ? new String[0] : arguments;
	}
}
