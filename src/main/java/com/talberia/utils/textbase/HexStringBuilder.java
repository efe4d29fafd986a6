package com.talberia.utils.textbase;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

public final class HexStringBuilder implements Appendable {

    private final static char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6',
	    '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private final Appendable appender;

    /**
     * Appends to the given Appendable, or to a new StringBuilder if it is
     * null
     * 
     * @param appender
     */
    public HexStringBuilder(Appendable appender) {
	if (appender == null) {
	    appender = new StringBuilder();
	}
	this.appender = appender;
    }

    /**
     * Default by StringBuilder
     */
    public HexStringBuilder() {
	this(null);
    }

    /**
     * Append a short as 4 hex digits e.g: 0A00
     * 
     * @param in
     */
    public HexStringBuilder append(short in) {
	return append(in, Short.SIZE / 4);
    }

    /**
     * Append the lowest length hex digits of a short
     * 
     * @param in
     * @param length
     *            number of hex digits
     */
    public HexStringBuilder append(short in, int length) {
	return append((long) in, length);
    }

    /**
     * Append a int as 8 hex digits e.g: 00000A00
     * 
     * @param in
     */
    public HexStringBuilder append(int in) {
	return append(in, Integer.SIZE / 4);
    }

    /**
     * Append the lowest length hex digits of an int; app is not used
     * 
     * @param in
     * @param length
     *            number of hex digits
     */
    public HexStringBuilder append(Appendable app, int in, int length) {
	return append(in, length);
    }

    /**
     * Append a long as 16 hex digits e.g: 0000000000000A00
     * 
     * @param in
     */
    public HexStringBuilder append(long in) {
	return append(in, Long.SIZE / 4);
    }

    /**
     * Append the lowest length hex digits of a long, most significant first
     * e.g: for length 16: E0850400 -> 00000000E0850400
     * 
     * @param in
     * @param length
     *            number of hex digits
     */
    public HexStringBuilder append(long in, int length) {
	try {
	    int lim;
	    for (lim = length * (Byte.SIZE / 2) - Byte.SIZE / 2; lim >= 0; lim = lim
		    - Byte.SIZE / 2)
		appender.append(DIGITS[(byte) (in >> lim) & 0x0F]);
	} catch (IOException e) {
	    throw new UncheckedIOException(e);
	}
	return this;
    }

    /**
     * Append an array of byte as hex code
     * 
     * @param bytes
     */

    public HexStringBuilder append(byte[] bytes) {
	return append(ByteBuffer.wrap(bytes));
    }

    /**
     * Append a byte buffer as hex code
     * 
     * @param bytes
     */
    public HexStringBuilder append(ByteBuffer bytes) {
	try {
	    while (bytes.hasRemaining()) {
		byte b = bytes.get();
		appender.append(DIGITS[(byte) ((b & 0xF0) >> 4)]);
		appender.append(DIGITS[(byte) (b & 0x0F)]);
	    }
	} catch (IOException e) {
	    throw new UncheckedIOException(e);
	}
	return this;
    }
    
    @Override
    public String toString(){
        return appender.toString();
    }

    @Override
    public Appendable append(CharSequence csq) throws IOException {
	appender.append(csq);
	return this;
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end)
	    throws IOException {
	appender.append(csq, start, end);
	return this;
    }

    @Override
    public Appendable append(char c) throws IOException {
	appender.append(c);
	return this;
    }
}
