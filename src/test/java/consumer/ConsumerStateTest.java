package consumer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ConsumerStateTest {

	@Test
	public void aStateReadsBackFromItsCodeAndAnUnknownCodeReadsAsNull() {
		for (ConsumerState state : ConsumerState.values()) {
			ByteBuffer buffer = ByteBuffer.allocate(4);
			state.writeTo(buffer);
			buffer.flip();
			assertSame(state, ConsumerState.readFrom(buffer));
		}
		assertNull(ConsumerState.readFrom((ByteBuffer) ByteBuffer.allocate(4).putInt(-12345).flip()));
	}
}
