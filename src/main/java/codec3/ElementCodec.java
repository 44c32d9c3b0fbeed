/*
 * Reads and writes elements through a buffered codec, binding each decoded element to the session
 * view given at construction.
 */
package codec3;

import app.cache.codec.BufferedCodec;
import app.entity.Element;
import app.entity.SessionView;
import java.nio.ByteBuffer;

public class ElementCodec extends BufferedCodec {
  public final Element decode(ByteBuffer buffer) {
    Element v = Element.readElement(buffer);
    // Every decoded element gets this same template session object.
    v.setSession(template);
    return v;
  }

  @Override
  protected final void write(Object element, ByteBuffer byteBuffer) {
    Element e = (Element)element;
    e.toBytes(byteBuffer);
  }

  @Override
  public final Object read(ByteBuffer byteBuffer) {
    return decode(byteBuffer);
  }

  public ElementCodec(SessionView template) {
    this.template = template;
    assert template != null;
  }

  private SessionView template;
}
