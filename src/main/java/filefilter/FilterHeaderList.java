/*
 * Serializable list of filter headers in which the last header with the current version decides
 * the state. updateHeader appends a header, except that a current-version header that is not
 * visible removes every current-version header instead. findActive and hasActive then read the
 * latest remaining one.
 */
package filefilter;

import app.codec2.Serializer;
import java.nio.ByteBuffer;
import app.serial.reader.BaseMessage;
import protocol.BaseRuntimeException;
import sys.ArrayUtils;

/**
 * List of filter headers.
 */
public final class FilterHeaderList extends BaseMessage implements Cloneable
{
public FilterHeader[] headers ;

public Object clone()
{
  return copyList();
  }

public FilterHeaderList(FilterHeader header)
{
// An invisible header, such as a new FilterHeader before flag 1 is set, yields an empty list.
headers = header.isVisible()?
          new FilterHeader[] { header }:
          new FilterHeader[] {} ;

}

public final void updateHeader(FilterHeader header)
{
  if(header.isCurrentVersion() && !header.isVisible())
    {
    // Example: for [A v8, B v7, C v8] this removes C, then A, leaving [B]; the incoming header
    // itself is not stored.
    for(FilterHeader old = findActive() ; old != null; old = findActive())
      headers = ArrayUtils.removeElement(headers,old,new FilterHeader[headers.length-1]) ;
    return;
    }

headers = ArrayUtils.appendElement(headers,header,new FilterHeader[headers.length+1]) ;
}

public final FilterHeader findActive()
{
  // Scans from the end so the most recently appended current-version header wins; headers of other
  // versions are skipped.
  for(int i=headers.length-1; i>=0; --i)
    if(headers[i].isCurrentVersion())
      return headers[i];

  return null ;
}

public final boolean hasActive()
{
 FilterHeader active = findActive();
 return active!=null && active.isVisible();
}

public final FilterHeaderList copyList()
{
  try {
    return (FilterHeaderList) super.clone();
    }
  catch(CloneNotSupportedException ex)
    {
    throw new BaseRuntimeException(ex);
    }
}

// used when deserializing
public FilterHeaderList()
{
}

public final short getTypeId()
{
    return 1422;
}

public final int readFields(ByteBuffer in)
{
int size = super.readFields(in);
byte extraCount = in.get();

for(int i=0; i<extraCount; i++) {

    int tag = Serializer.readLength(in);
    int fieldId = in.getInt();
    int fieldStart = in.position();
    switch (fieldId) {
        case 97513095:
            int max = Serializer.readCount(in);
            // The array size comes from the count that writeFields writes before the headers.
            headers = new FilterHeader[max];
            for(int j=0; j<max; j++) {
              headers[j]=FilterHeader.read(in);
            }
            break;
        default:
            addExtraField(in, tag, fieldId, size);
    }

    readExtraField(in, fieldStart, tag, fieldId);
    }

return size + 1;
}

public final int writeFields(ByteBuffer out)
{
int place=super.writeFields(out);
byte count=0 ;
int size = writeLengthPlaceholder(out);

if(headers!=null) {
    ++count;
    int mark=writeHeaderPlaceholder(out,97513095);
          
    // The count precedes the headers so readFields can size its array before reading them.
    Serializer.writeCount(headers.length,out);
        
    for(FilterHeader header:headers)
    {
      header.writeTo(out);
      }
          
    patchLength(out,mark);
    }

writeFieldGroup(out,count,size,place);

return place+1;
}
}
