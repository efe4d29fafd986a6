/*
 * Replacement for the maker's com.elcom.log4j.helpers.CountingQuietBinWriter,
 * which no registry serves; written from its callers in ExportingFileAppender
 * and BinFileAppender.
 */
package com.elcom.log4j.helpers;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.ErrorHandler;

/**
 * Writes bytes, handing an IOException to the ErrorHandler instead of throwing it, and counts the records written:
 * one write of a byte array is one record.
 */
public class CountingQuietBinWriter extends FilterOutputStream {
	protected ErrorHandler errorHandler;
	protected long count;

	public CountingQuietBinWriter(OutputStream out, ErrorHandler errorHandler) {
		super(out);
		this.errorHandler = errorHandler;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		try {
			out.write(b, off, len);
			count++;
		} catch (IOException e) {
			errorHandler.error("Failed to write [" + len + "] bytes.", e, ErrorCode.WRITE_FAILURE);
		}
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
