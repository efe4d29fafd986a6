package com.talberia.utils.textbase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

/**
 * Read lines of text backwards, from the newest to the oldest, via memory
 * mapped byte buffers on a large text file.
 */
public class TextFileReservedReader {

    static class Position {
	private byte token;
	private int ocurrence = 0;
	private int position;

	public Position(byte token, int ocurrence, int position) {
	    this.token = token;
	    this.ocurrence = ocurrence;
	    this.position = position;
	}

	public final byte getToken() {
	    return token;
	}

	public final void setToken(byte token) {
	    this.token = token;
	}

	public final int getOcurrence() {
	    return ocurrence;
	}

	public final void setOcurrence(int ocurrence) {
	    this.ocurrence = ocurrence;
	}

	public final int getPosition() {
	    return position;
	}

	public final void setPosition(int position) {
	    this.position = position;
	}
    }

    public static int BUFFER_100K = (100) << 10;
    public static int BUFFER_1M = 1 << 20; // 1MB
    public static int BUFFER_2M = 1 << 21; // 2MB

    private RandomAccessFile file;
    private final boolean closeFile;
   
    private Charset charset;

    private MappedByteBuffer buffer;
    private long currentpos;
    public void reset() throws IOException {
	this.reset(file.length());
    }

    public void reset(long position) throws IOException {
	if (position < 0)
	    position = 0;
	if (position > file.length())
	    position = file.length();
	this.currentpos = position;
	buffer = null;
	remap();
    }

    /**
     * Map the block of at most BUFFER_1M bytes that precedes the unread part
     * of the file.
     * 
     * @throws IOException
     */
    private void remap() throws IOException {
	if (buffer != null) {
	    currentpos += buffer.remaining();
	}
	long length = BUFFER_1M;
	if (length > this.currentpos) {
	    length = this.currentpos;
	}
	this.currentpos = this.currentpos - length;

	buffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY,
		this.currentpos, length);
    }

    public TextFileReservedReader(RandomAccessFile file, Charset charset,
	    boolean autocloseFile) throws IOException {
	this.file = file;
	this.closeFile = autocloseFile;
	this.charset = charset;
	if (this.file == null) {
	    throw new NullPointerException("file");
	}
	this.currentpos=file.getFilePointer();
	reset();
    }

    public TextFileReservedReader(String filename, Charset charset)
	    throws IOException {
	this(new RandomAccessFile(filename, "r"), charset, true);
    }

    public TextFileReservedReader(String filename) throws IOException {
	this(filename, Charset.defaultCharset());
    }

  
    /**
     * Read up to maxlines lines preceding the current position. If no line is
     * read, return an empty string
     * 
     * @throws IOException
     */
    public String nextLines(int maxlines) throws IOException {
	try {
	    StringBuilder builder = new StringBuilder();
	    while (true) {
		Position p = rfindToken(buffer, (byte) '\n', maxlines);
		if (p.getOcurrence() > 0
			&& p.getPosition() > buffer.position()) {
		    if (buffer.get(p.getPosition() - 1) == '\r') {
			p.setPosition(p.getPosition() - 1);
		    }
		}
		if (p.getOcurrence() >= maxlines) {
		    ByteBuffer buffer2 = buffer.duplicate();
		    buffer2.position(p.getPosition());
		    buffer.limit(p.getPosition());
		    builder.insert(0, charset.decode(buffer2).toString());
		    break;
		} else {
		    if (currentpos == 0) {
			builder.insert(0,
				charset.decode(buffer).toString());
			break;
		    }

		    if (p.getOcurrence() > 0) {
			ByteBuffer buffer2 = buffer.duplicate();
			buffer2.position(p.getPosition());
			buffer.limit(p.getPosition());
			builder.insert(0,
				charset.decode(buffer2).toString());
			maxlines -= p.getOcurrence();
		    } else if (buffer.remaining() == buffer.capacity()) {
			throw new IOException(
				"Invalid text file or line is too long");
		    }
		    remap();
		}
	    }
	    return builder.toString();
	} catch (IOException e) {
	    throw e;
	}
    }

    /*
     * Scan buf backwards from its limit for up to occurrence copies of c.
     * Returns how many were found and the position of the last one found, or
     * the limit if none was found.
     */
    private Position rfindToken(ByteBuffer buf, byte c, int occurrence) {
	int pos = buf.limit();
	int occur = 0;
	for (int i = buf.limit() - 1; occur < occurrence && i >= buf.position(); i--) {
	    if (buf.get(i) == c) {
		pos = i;
		occur++;
	    }
	}
	return new Position(c, occur, pos);
    }

    /**
     * Close the underlying file if this reader owns it.
     */
    public void close() throws IOException {
	if (closeFile && file != null)
	    file.close();
	file = null;
	buffer = null;
    }
}
