package com.talberia.utils.log4j;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;

public class TextAreaAppender extends WriterAppender {
	private static JTextArea jTextArea = null;
	
	private int idealSize;
	private int maxExcess;
	private int rows;
	private int columns;

	/**
	 * Constructor for TextAreaAppender.
	 */
	public TextAreaAppender() {
		super();
	}

	/**
	 * Sets the text area that all instances of this appender write to.
	 * @param jTextArea
	 */
	public static void setTextArea(JTextArea jTextArea) {
		TextAreaAppender.jTextArea = jTextArea;
	}
	
	/**
	 * Set the ideal size of the text area content
	 */
	public void setIdealSize(int idealSize) {
		this.idealSize = idealSize;
	}

	public int getIdealSize() {
		return idealSize;
	}
	
	public void setMaxExcess(int maxExcess) {
		this.maxExcess = maxExcess;
	}
	
	public int getMaxExcess() {
		return maxExcess;
	}
	
	/**
		 * Set the Rows for the text area
		 */
		public void setRows(int rows) {
			this.rows = rows;
		}

		public int getRows() {
			return rows;
		}

	/**
	 * Set the columns for the text area
	 */
	public void setColumns(int columns) {
		this.columns = columns;
	}

	public int getColumns() {
		return columns;
	}
	
	/**
	 * Actual logic for appending the logging event called
	 * by the log4j framework
	 */
	public void append(LoggingEvent loggingEvent) {
		// The text area is a shared GUI component, so it is
		// only updated on the Swing event dispatch thread

		final String message = layout.format(loggingEvent);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JTextArea jTextArea = TextAreaAppender.jTextArea;
				if (jTextArea != null) {
					jTextArea.append(message);
					jTextArea.setCaretPosition(jTextArea.getDocument().getLength());
					int excess = jTextArea.getDocument().getLength() - idealSize;
					if (idealSize > 0 && excess >= maxExcess) {
						// once an ideal size is set, trim the oldest text back to it
						jTextArea.replaceRange("",0,excess);
					}
				}
			}
		});
	}
	
}
