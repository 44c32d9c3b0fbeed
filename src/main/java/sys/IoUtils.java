/*
 * Static stream and file helpers built around copy, which moves data through a 128 KiB buffer
 * until end of stream. readAllBytes gathers a stream into memory, and readAndClose, readFile and
 * toByteArrayStream build on it, differing in whether they close the source. lineSeparator is
 * captured once at class load.
 */
package sys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream and file helpers: copying, and reading fully.
 */
public class IoUtils{

    private static final Logger log = LoggerFactory.getLogger(IoUtils.class);

    public static final char fileSeparator = File.separatorChar;
    public static final String lineSeparator;

    static{
        // Holds whatever PrintWriter.println writes, which is the platform line separator.
        StringWriter tmp = new StringWriter(4);
        new PrintWriter(tmp).println();
        lineSeparator = tmp.toString();
    }

    public static void closeQuietly(Closeable sink){
        try{
            if(sink != null) sink.close();
        }catch(IOException failure){
            // ignored
        }
    }

    /**
     * Reads all remaining data from a stream. Does not close the stream.
     */
    public static byte[] readAllBytes(InputStream stream) throws IOException {
        // available() only sizes the initial buffer; the buffer grows as copy writes more.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(stream.available());
        try{
            copy(stream,buffer);
            return buffer.toByteArray();
        }finally{
            buffer.close();
        }
    }

    public static byte[] readAndClose(InputStream stream) throws IOException {
        try{
            return readAllBytes(stream);
        }finally{
            stream.close();
        }
    }

    /**
     * Neither stream is closed; the return value is the total number of bytes moved.
     */
    public static int copy(InputStream src, OutputStream sink) throws IOException {
        byte[] buffer = new byte[1024 * 128];
        int result = 0;
        int step;
        while(-1 != (step = src.read(buffer))){
            sink.write(buffer,0,step);
            result += step;
        }
        return result;
    }

    public static void copyFile(File src, File dst) throws IOException {
        if(!dst.exists()) dst.createNewFile();
        // The source is opened first and closed last, so the destination is closed before the
        // source on every path.
        final FileInputStream srcStream = new FileInputStream(src);
        try{
            final FileOutputStream dstStream = new FileOutputStream(dst);
            try{
                copy(srcStream,dstStream);
            }finally{
                dstStream.close();
            }
        }finally{
            srcStream.close();
        }
    }

    public static byte[] readFile(File file) throws IOException {
        return readAndClose(new FileInputStream(file));
    }

    public static ByteArrayInputStream toByteArrayStream(InputStream preWrap) throws IOException {
        ByteArrayInputStream read;
        if(preWrap instanceof ByteArrayInputStream)
            read = (ByteArrayInputStream)preWrap;
        else{
            // Other streams are read fully into memory and left open.
            byte[] data = readAllBytes(preWrap);
            read = new ByteArrayInputStream(data);
        }
        return read;
    }

}
