package com.talberia.utils.textbase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class TextFileReader {

    
    /**
     * Read entire filename which has char set the same to default system file
     * encoding
     * 
     * @param filename
     * @throws IOException
     */
    public static String readFile(String filename) throws IOException {
	return readFile(filename, Charset.defaultCharset());
    }

    /**
     * Read entire filename which has charset indicated by cs
     * 
     * @param filename
     * @param cs
     * @throws IOException
     */
    public static String readFile(String filename, Charset cs)
	    throws IOException {
	StringBuilder builder = new StringBuilder();
	CharBuffer buffer = CharBuffer.allocate(1024 * 1024); // 1M chars
	InputStreamReader reader = new InputStreamReader(new FileInputStream(
		filename), cs);
	try {
	    while (reader.read(buffer) > 0) {
		buffer.flip();
		builder.append(buffer.toString());
		buffer.clear();
	    }
	} finally {
	    reader.close();
	}
	return builder.toString();
    }
}
