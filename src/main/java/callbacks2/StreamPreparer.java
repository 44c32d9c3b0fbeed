package callbacks2;

/**
 * Tells a listener the descriptor of streamed content once its stream is ready, flagged with
 * whether the content is complete.
 */
public final class StreamPreparer implements Runnable {
	private final StreamingDownloadContent content;
	private final ContentListener listener;

	public StreamPreparer(StreamingDownloadContent content, ContentListener listener) {
		this.content = content;
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.onDescriptorWithFlag(content.getChunkDescriptor(), content.isComplete());
	}
}
