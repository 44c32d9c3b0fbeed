/*
 * Holds one piece of content in encrypted form, with its plain length and a key digest. The
 * constructor encrypts the raw data with the checksum key from the external file data and keeps
 * the resulting bytes. It then computes the key over those encrypted bytes with UploadKeys.keyB.
 * openStream builds a single-chunk content when data is set, and an indexed content over source
 * otherwise.
 */
package app.content;

import app.security.SymmetricKey;
import app.upload2.UploadKeys;
import app.upload3.FragmentationParameters;
import codec.Digester;
import hashing.Hash160;
import java.io.File;
import java.nio.ByteBuffer;
import store.content.Content;
import store.content.IndexedContent;
import store.content.SingleChunkContent;

public final class ByteContent
{
    public final Content openStream() {

        return (this.data != null)
            ? new SingleChunkContent( this.key,
                                      this.length )
            : new IndexedContent( this.source
                                ,			  this.key,
                                			  this.length ) ;
    }

    public ByteContent(  byte[] data,
            ExternalFileData ext_file
    ){
        SymmetricKey checksum = ext_file.getChecksum();

        ByteBuffer contentBuffer = ByteBuffer.wrap(
                data);

        // length records the plaintext size, taken before encryption.
        this.length = data.length;

        ByteBuffer encrypted_contentBuffer1 = checksum.encrypt(contentBuffer, new int[]{0});
        // For a buffer backed by an array, the whole backing array is taken as it is; otherwise
        // the remaining bytes are copied out.
        if(encrypted_contentBuffer1.hasArray()) {
            this.data = encrypted_contentBuffer1.array();
        } else {
            this.data = new byte[encrypted_contentBuffer1.remaining()];
            encrypted_contentBuffer1.get(this.data);
        }

        this.key = Digester.computeKey(
                UploadKeys.keyB, this.data);
    }

    public byte[] data;

    private final long length;

    public Hash160 key;

    private FragmentationParameters source;

    File file;
}
