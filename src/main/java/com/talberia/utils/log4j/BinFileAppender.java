package com.talberia.utils.log4j;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The byte-stream counterpart of log4j's FileAppender: each event's layout text, and its stack trace where the layout
 * leaves it out, is written to the file as bytes, one record per event, through {@link #qw}.
 */
public class BinFileAppender extends AppenderSkeleton {
	protected String fileName = null;
	private boolean fileAppend = true;
	protected boolean bufferedIO = false;
	protected int bufferSize = 8 * 1024;
	protected OutputStream qw;

	public BinFileAppender() {
	}

	public BinFileAppender(String filename) throws IOException {
		this(filename, true);
	}

	public BinFileAppender(String filename, boolean append) throws IOException {
		this(filename, append, false, 8 * 1024);
	}

	public BinFileAppender(String filename, boolean append, boolean bufferedIO, int bufferSize) throws IOException {
		setFile(filename, append, bufferedIO, bufferSize);
	}

	public void setFile(String file) {
		fileName = file.trim();
	}

	@Override
	public void activateOptions() {
		try {
			setFile(fileName, fileAppend, bufferedIO, bufferSize);
		} catch (IOException e) {
			errorHandler.error("setFile(" + fileName + "," + fileAppend + ") call failed.", e,
					ErrorCode.FILE_OPEN_FAILURE);
		}
	}

	/**
	 * Opens fileName, closing the previous file, and hands the stream to {@link #setQWForFiles(OutputStream)}
	 */
	public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
			throws IOException {
		closeFile();
		File parent = new File(fileName).getParentFile();
		if (parent != null) {
			parent.mkdirs(); // a new log file's folder is made, as log4j's FileAppender does
		}
		OutputStream ostream = new FileOutputStream(fileName, append);
		if (bufferedIO) {
			ostream = new BufferedOutputStream(ostream, bufferSize);
		}
		setQWForFiles(ostream);
		this.fileName = fileName;
		this.fileAppend = append;
		this.bufferedIO = bufferedIO;
		this.bufferSize = bufferSize;
	}

	protected void setQWForFiles(OutputStream writer) {
		this.qw = writer;
	}

	/**
	 * Closes {@link #qw}, which stays set
	 */
	protected void closeFile() {
		if (qw != null) {
			try {
				qw.close();
			} catch (IOException e) {
				LogLog.error("Could not close " + qw, e);
			}
		}
	}

	@Override
	protected void append(LoggingEvent event) {
		if (qw == null) {
			errorHandler.error("No output stream set for the appender named [" + name + "].");
			return;
		}
		subAppend(event);
	}

	protected void subAppend(LoggingEvent event) {
		try {
			String record = layout.format(event);
			if (layout.ignoresThrowable() && event.getThrowableStrRep() != null) {
				for (String line : event.getThrowableStrRep()) {
					record += line + Layout.LINE_SEP;
				}
			}
			qw.write(record.getBytes());
		} catch (IOException e) {
			errorHandler.error("Failed to write [" + fileName + "].", e, ErrorCode.WRITE_FAILURE);
		}
	}

	@Override
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		closeFile();
	}

	@Override
	public boolean requiresLayout() {
		return true;
	}
}
