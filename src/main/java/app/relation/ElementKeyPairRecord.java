/*
 * Reply of type 11 that carries two optional ElementKeys and gives them to a PairListener in
 * constructor order. Each key is encoded as its own presence byte plus key data, first key before
 * second. The reading constructor must consume them in that same order.
 */
package app.relation;

import app.access.ElementKey;
import net.zalvilix.PairListener;

import java.nio.ByteBuffer;

public class ElementKeyPairRecord extends BaseElement {

	private ElementKey elementKey0;
	private ElementKey elementKey1;


	/**
	 * The parameter names don't match the roles: the first argument becomes elementKey0 and is
	 * passed first to onPair.
	 */
	public ElementKeyPairRecord(ElementKey second, ElementKey pair) {
		this.elementKey0 = second;
		this.elementKey1 = pair;
	}

	@Override
	public final void handle(Object consumer) {
		((PairListener)consumer).onPair(
				elementKey0, elementKey1);
	}

	@Override
	public final byte getType() {
		return (byte)11;
	}

	public ElementKeyPairRecord(ByteBuffer in) {
		super(in);
		assert in != null;
		if (in.get() == 0) {
			elementKey0 = null;
		} else {
			elementKey0 = ElementKey.read(in);
		}
		if (in.get() == 0) {
			elementKey1 = null;
		} else {
			elementKey1 = ElementKey.read(in);
		}
	}

	@Override
	public void toBytes(ByteBuffer out) {
		super.toBytes(out);
		assert out != null;
		if (elementKey0 == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			elementKey0.write(out);
		}
		if (elementKey1 == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			elementKey1.write(out);
		}
	}

	@Override
	public String toString() {
		String ans = super.toString();
		ans += "\t\telementkey0: "+ elementKey0 +"\n";
		ans += "\t\telementkey1: "+ elementKey1 +"\n";
		return ans;
	}
}
