/*
 * Reply carrying one optional CountryCode, written as a presence byte plus CountryCode.writeTo
 * output and read back through CountryCode.readFrom. handle hands the value to an ItemListener.
 */
package app.relation;

import app.codec2.CountryCode;
import net.zalvilix.ItemListener;

import java.nio.ByteBuffer;

public class CountryRecord extends BaseElement {

	private CountryCode countryValue;


	public CountryRecord(CountryCode value) {
		this.countryValue = value;
	}

	@Override
	public final void handle(Object consumer) {
		((ItemListener)consumer).onItem(
				countryValue);
	}

	@Override
	public final byte getType() {
		return (byte)105;
	}

	public CountryRecord(ByteBuffer in) {
		super(in);
		assert in != null;
		// A 0 flag yields null, so a null value round-trips; any other flag means the code
		// follows.
		if (in.get() == 0) {
			countryValue = null;
		} else {
			countryValue = CountryCode.readFrom(in);
		}
	}

	@Override
	public void toBytes(ByteBuffer out) {
		super.toBytes(out);
		assert out != null;
		if (countryValue == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			countryValue.writeTo(out);
		}
	}

	@Override
	public String toString() {
		String ans = super.toString();
		ans += "\t\tcountry0: "+ countryValue +"\n";
		return ans;
	}
}
