/*
 * Writer that prints each completed line to System.out, prefixed with the header. Characters build
 * up until a newline, which is dropped, and flush and close print any partial line. Empty lines
 * print nothing: writing a, two newlines and b prints the header plus a once and keeps b buffered
 * until a flush.
 */
package util;

import java.io.Writer;

public final class LineLogWriter extends Writer {
    private StringBuilder buffer;
    private final String header;

    public LineLogWriter(String header) {
        this.buffer = new StringBuilder(128);
        this.header = header;
    }
    
    @Override
    public final void close() {
        flushLine();
    }

    @Override
    public final void flush() {
        flushLine();
    }
    
    @Override
    public final void write(char[] cbuf, int off, int len) {
        for (int i=0; i < len; i++) {
            final char c = cbuf[off + i];
            
            if (c == '\n') {
                flushLine();
            }
            else {
                this.buffer.append(c);
            }
        }
    }
    
    
    private void flushLine() {
        if (this.buffer.length() > 0) {
            final String header = this.header;
            System.out.println(header + this.buffer.toString());
            this.buffer.delete(0, this.buffer.length());
        }
    }
    
}
