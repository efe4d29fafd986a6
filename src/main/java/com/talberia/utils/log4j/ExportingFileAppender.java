package com.talberia.utils.log4j;

import com.elcom.log4j.helpers.CountingQuietBinWriter;
import com.elcom.log4j.helpers.IndexFormat;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <p>
 * Extends {@link BinFileAppender} to roll the current log file over into the specified directory
 * {@link #rolledFilesFolder}. A time-based trigger rolls the file over periodically; when the rolled file name pattern
 * contains an index placeholder the file is also rolled over once it holds the maximum number of records. When roll
 * over is triggered, the current log file is renamed and a new log file is created.
 */
public class ExportingFileAppender extends BinFileAppender {
	public static final String INDEX_PLACEHOLDER = "%i";
	public static final String DATE_PLACEHOLDER = "%d";
	public static final long DEFAULT_ROLLED_PERIOD_MILLIS = 300000; // 1000 * 60 * 5
	public static final int DEFAULT_MAX_RECORD = 10000;
	public static final String DEFAULT_DATE_PATTERN = ".yyyyMMdd_HHmmssSSS";
	public static final String DEFAULT_ROLLED_FOLDER_NAME_DATE_PATTERN = "yyyyMMdd";
	public static final String DEFAULT_INDEX_PATTERN = ".%d";

	private static void mkdirs(File dir) {
		if (!dir.exists() && !dir.mkdirs()) {
			LogLog.error("Couldn't create folder [" + dir.getPath() + "]");
		}
	}

	private final class RolledFileFilter implements FileFilter {
		private final Pattern pattern;
		private final boolean groupedOnIndex;

		public RolledFileFilter(Date rollingDate) {
			groupedOnIndex = rollingDate != null;

			String fileNamePattern = effectiveRolledFileNamePattern;
			if (fileNamePattern == null) {
				throw new IllegalArgumentException("Rolled files pattern cannot be null");
			}
			String datePlaceholderReplacement = rollingDate == null ? "(.+?)" // if there is no date skip escaping and
																				// just insert regex group 1
					: rolledFileDateFormat == null ? "" : Pattern.quote(rolledFileDateFormat.format(rollingDate));
			String indexPlaceholderReplacement = indexFormat == null ? "" : "(" + indexFormat.getRegex(false) + ")";
			Pattern placeholdersPattern = Pattern
					.compile("(" + Pattern.quote(DATE_PLACEHOLDER) + "|" + Pattern.quote(INDEX_PLACEHOLDER) + ")");
			Matcher placeholdersMatcher = placeholdersPattern.matcher(fileNamePattern);
			StringBuilder patternBuilder = new StringBuilder();
			int prevEnd = 0;
			while (placeholdersMatcher.find()) {
				String replacement = datePlaceholderReplacement;
				if (INDEX_PLACEHOLDER.equals(placeholdersMatcher.group())) {
					replacement = indexPlaceholderReplacement;
				}
				String textPart = fileNamePattern.substring(prevEnd, placeholdersMatcher.start());
				if (textPart.length() > 0) {
					patternBuilder.append(Pattern.quote(textPart));
				}
				patternBuilder.append(replacement);
				prevEnd = placeholdersMatcher.end();
			}
			String lastPart = fileNamePattern.substring(prevEnd);
			if (lastPart.length() > 0) {
				patternBuilder.append(Pattern.quote(lastPart));
			}

			// Join adjacent quoted sections ("\E\Q") that are not themselves escaped
			String regex = patternBuilder.toString();
			regex = regex.replaceAll("(?<!" + Pattern.quote("\\E\\") + ")" + Pattern.quote("\\E\\Q"), "");
			pattern = Pattern.compile(regex);
		}

		public Pattern getPattern() {
			return pattern;
		}

		@Override
		public boolean accept(File file) {
			Matcher matcher = pattern.matcher(file.getName());
			try {
				if (file.isFile() && matcher.matches() && (groupedOnIndex || rolledFileDateFormat == null
						|| rolledFileDateFormat.parse(matcher.group(1)) != null)) {
					return true;
				}
			} catch (ParseException e) {
				// not a rolled file name
			}

			return false;
		}

	}

	private class TimeBasedRollingTrigger implements Runnable {
		private long rollPeriodMillis;
		private Date currentDate;
		private long nextCheck;

		public TimeBasedRollingTrigger(long rollPeriodMillis) {
			this.rollPeriodMillis = rollPeriodMillis;
			this.currentDate = new Date(System.currentTimeMillis());
			this.nextCheck = currentDate.getTime() + rollPeriodMillis;
		}

		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				long now = System.currentTimeMillis();
				if (now >= nextCheck) {
					rollOver(currentDate);
				}

				now = System.currentTimeMillis();
				currentDate = new Date(now);
				nextCheck = currentDate.getTime() + rollPeriodMillis;
				long sleepPeriod = nextCheck - now;
				if (sleepPeriod > 0) {
					try {
						Thread.sleep(sleepPeriod);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}
	}

	private long rolledPeriodMillis = DEFAULT_ROLLED_PERIOD_MILLIS;
	private long maxRecord = DEFAULT_MAX_RECORD;
	private boolean autoDeleteEmptyFile = false;
	private String datePattern = DEFAULT_DATE_PATTERN;
	private String rolledFolderDatePattern = DEFAULT_ROLLED_FOLDER_NAME_DATE_PATTERN;
	private String indexPattern = DEFAULT_INDEX_PATTERN;
	private String rolledFilesFolder;
	private String rolledFileNamePattern;
	private ThreadGroup threadGroup;
	private final AtomicBoolean sizeBasedRolloverAllowed = new AtomicBoolean(false);
	private Thread timeBasedRolloverTrigger;
	private String lastRolledFileName;
	private int last_day_of_month = 0;

	/**
	 * The date format used for generating rolled file names on match of {@link #rolledFileNamePattern}
	 */
	private DateFormat rolledFileDateFormat;

	/**
	 * The actual directory to which rolled files are saved. The field differs from {@link #rolledFilesFolder} if a
	 * rolled folder date pattern was specified, which is then used to produce sub-directories
	 */
	private File effectiveRolledFilesFolderFile;

	/**
	 * The rolled file name pattern that is used in set-up phase. Modifications during {@link #activateOptions()} phase shouldn't be
	 * reflected in {@link #rolledFileNamePattern} but in this field.
	 */
	private String effectiveRolledFileNamePattern;

	/**
	 * Formats and parses the index part of rolled file names
	 */
	private IndexFormat indexFormat;

	public ExportingFileAppender() {
		super();
	}

	public ExportingFileAppender(String filename) throws IOException {
		super(filename);
	}

	public ExportingFileAppender(String filename, boolean append) throws IOException {
		super(filename, append);
	}

	public ExportingFileAppender(String filename, boolean append, boolean bufferedIO, int bufferSize)
			throws IOException {
		super(filename, append, bufferedIO, bufferSize);
	}

	private String substituteDateAndIndexPlaceholders(String datePlaceholderReplacement,
			String indexPlaceholderReplacement) {
		datePlaceholderReplacement = datePlaceholderReplacement == null ? "" : datePlaceholderReplacement;
		indexPlaceholderReplacement = indexPlaceholderReplacement == null ? "" : indexPlaceholderReplacement;

		// Substitute DATE_PLACEHOLDER and INDEX_PLACEHOLDER in the rolled
		// file name patterns
		String pattern = effectiveRolledFileNamePattern;
		Pattern placeholdersPattern = Pattern
				.compile("(" + Pattern.quote(DATE_PLACEHOLDER) + "|" + Pattern.quote(INDEX_PLACEHOLDER) + ")");
		Matcher placeholdersMatcher = placeholdersPattern.matcher(pattern);
		StringBuilder nameBuilder = new StringBuilder();
		int prevEnd = 0;
		while (placeholdersMatcher.find()) {
			String replacement = datePlaceholderReplacement;
			if (INDEX_PLACEHOLDER.equals(placeholdersMatcher.group())) {
				replacement = indexPlaceholderReplacement;
			}

			nameBuilder.append(pattern.substring(prevEnd, placeholdersMatcher.start()) + replacement);
			prevEnd = placeholdersMatcher.end();
		}
		nameBuilder.append(pattern.substring(prevEnd));

		return nameBuilder.toString();
	}

	/**
	 * Rolls over log files according to specification. The current log file is closed and renamed to have the rolled
	 * file name, then a new current log file is opened.
	 * 
	 * @param rollingDate
	 *            the rolling date for which the rolled file name shall be generated
	 */
	synchronized protected void rollOver(final Date rollingDate) {
		final long nowTimestamp = System.currentTimeMillis();
		// Close current file
		closeFile();

		final Date now = rollingDate == null ? new Date(nowTimestamp) : rollingDate;

		// Generate the date-based rolled name of the current log file
		final String datePlaceholderReplacement = rolledFileDateFormat == null ? null
				: rolledFileDateFormat.format(now);
		String indexPlaceholderReplacement = null;
		if (sizeBasedRolloverAllowed.get()) {
			// Generate the index part of the rolled file name
			int i = 0;
			if (lastRolledFileName != null) {
				// If the last rolled file belongs to the same frame as the current one then
				// its index is incremented to produce the next one; otherwise the index
				// starts from 0.
				Matcher matcher = new RolledFileFilter(now).getPattern().matcher(lastRolledFileName);
				if (matcher.matches()) {
					try {
						i = indexFormat.parse(matcher.group(1));
					} catch (NumberFormatException e) {
						// ignore
					}
				}
			}
			// In either case the rolled file sequence is expected to continue
			i = i + 1;
			indexPlaceholderReplacement = indexFormat.format(i);
		}

		// 1. Rotate log files
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
		if (day_of_month != last_day_of_month) {
			last_day_of_month = day_of_month;
			initRolledFilesFolder(now);
		}
		mkdirs(effectiveRolledFilesFolderFile);
		// 1b. Rename the current log file to name composed from rolled-file-name-pattern
		File dest = new File(effectiveRolledFilesFolderFile,
				substituteDateAndIndexPlaceholders(datePlaceholderReplacement, indexPlaceholderReplacement));
		boolean renamed = new File(fileName).renameTo(dest);
		if (renamed) {
			lastRolledFileName = substituteDateAndIndexPlaceholders(datePlaceholderReplacement,
					indexPlaceholderReplacement);
			if (autoDeleteEmptyFile && ((CountingQuietBinWriter) qw).getCount() == 0 && dest.length() == 0) {
				// Delete the rolled file as it is empty
				if (!dest.delete()) {
					LogLog.error("Failed to delete [" + dest.getPath() + "]");
				}
			}
		} else {
			LogLog.error("Failed to rename [" + fileName + "] to [" + dest.getPath() + "]");
		}
		// 2. Open current log file, appending to it if it could not be renamed
		try {
			setFile(fileName, !renamed, this.bufferedIO, this.bufferSize);
		} catch (IOException e) {
			LogLog.error("setFile(" + fileName + ", " + !renamed + ") call failed.", e);
		}
	}

	/*
	 * (non-Java-doc)
	 * 
	 * @see org.apache.log4j.FileAppender#activateOptions()
	 */
	@Override
	synchronized public void activateOptions() {
		shutdownAppenderTasks();

		// Check file name existence
		if (fileName == null) {
			getErrorHandler().error("No file specified");
			return;
		}

		super.activateOptions();

		rolledFileDateFormat = new SimpleDateFormat(DEFAULT_DATE_PATTERN);
		if (datePattern != null) {
			try {
				DateFormat format = new SimpleDateFormat(datePattern);
				rolledFileDateFormat = format;
			} catch (Exception e) { // keep the default date format
				LogLog.warn("Invalid date pattern was specified ([" + datePattern + "]), " + "default pattern ["
						+ DEFAULT_DATE_PATTERN + "] will be used", e);
			}
		}

		indexFormat = new IndexFormat(DEFAULT_INDEX_PATTERN);
		if (indexPattern != null) {
			try {
				indexFormat = new IndexFormat(indexPattern);
			} catch (RuntimeException e) {
				LogLog.warn("Invalid date format was specified [" + indexPattern + "], " + "default pattern ["
						+ DEFAULT_INDEX_PATTERN + "] will be used", e);
			}
		}

		// 1. Determine the effective rolled files location
		initRolledFilesFolder(new Date());

		// 2. Determine rolled file name pattern
		effectiveRolledFileNamePattern = rolledFileNamePattern;
		sizeBasedRolloverAllowed.set(effectiveRolledFileNamePattern != null
				&& effectiveRolledFileNamePattern.contains(INDEX_PLACEHOLDER));

		if (!sizeBasedRolloverAllowed.get()) {
			indexFormat = null;
		}

		if (effectiveRolledFileNamePattern == null || !effectiveRolledFileNamePattern.contains(DATE_PLACEHOLDER)) {
			rolledFileDateFormat = null;
		}

		// 3. Look into rolled files to get where index should start
		lastRolledFileName = findLastRolledFileNameInCurrentDate();

		// 4. Create and start the time-based rolled trigger
		threadGroup = new ThreadGroup("Appender [" + toString() + "] thread group");
		threadGroup.setDaemon(true);
		timeBasedRolloverTrigger = new Thread(threadGroup, new TimeBasedRollingTrigger(rolledPeriodMillis),
				"Time-based log rollover trigger");
		timeBasedRolloverTrigger.setDaemon(true);
		timeBasedRolloverTrigger.setPriority(Thread.NORM_PRIORITY); // Use normal priority
		timeBasedRolloverTrigger.start();
	}

	private void initRolledFilesFolder(Date now) {
		if (rolledFilesFolder == null) {
			effectiveRolledFilesFolderFile = new File(fileName).getAbsoluteFile().getParentFile();
		} else {
			if (rolledFolderDatePattern == null) {
				effectiveRolledFilesFolderFile = new File(rolledFilesFolder);
			} else {
				// Determine rolled folders date pattern
				try {
					DateFormat rolledFolderDateFormat = new SimpleDateFormat(rolledFolderDatePattern);
					effectiveRolledFilesFolderFile = new File(rolledFilesFolder, rolledFolderDateFormat.format(now));
				} catch (Exception e) {
					LogLog.error(
							"Invalid rolled folder date pattern was specified ([" + rolledFolderDatePattern + "]), "
									+ "ignore the rolled folder date pattern",
							e);
					effectiveRolledFilesFolderFile = new File(rolledFilesFolder);
				}
			}
		}
	}

	synchronized private void shutdownAppenderTasks() {
		// 1. Stop timer
		Thread tmpThread = timeBasedRolloverTrigger;
		timeBasedRolloverTrigger = null;
		shutdownAndJoinThread(tmpThread);

		// 2. Forget the last rolled file
		lastRolledFileName = null;

		// 3. Destroy the thread group
		ThreadGroup tmpThreadGroup = threadGroup;
		threadGroup = null;
		if (tmpThreadGroup != null && !tmpThreadGroup.isDestroyed()) {
			try {
				tmpThreadGroup.destroy();
			} catch (Exception e) {
				LogLog.error("Couldn't destroy thread group [" + tmpThreadGroup + ", isDestroyed="
						+ tmpThreadGroup.isDestroyed() + ", activeCount=" + tmpThreadGroup.activeCount() + "]", e);
			}
		}
	}

	/*
	 * (non-Java-doc)
	 * 
	 * @see org.apache.log4j.WriterAppender#close()
	 */
	@Override
	synchronized public void close() {
		shutdownAppenderTasks();
		super.close();
	}

	private void shutdownAndJoinThread(Thread thread) {
		if (thread != null) {
			thread.interrupt();
			try {
				// wait() and not join(): it frees this appender's lock, which the thread may be waiting for to roll over
				while (thread.isAlive()) {
					wait(100);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private String findLastRolledFileNameInCurrentDate() {
		if (effectiveRolledFileNamePattern == null) {
			return null;
		}

		// Look into rolled files to get where index should start
		String result = null;
		Date now = new Date(System.currentTimeMillis());

		List<File> allRolledIncludingArchived = new LinkedList<File>();
		RolledFileFilter rolledFilesFilter = new RolledFileFilter(now);
		File[] effectiveFiles = effectiveRolledFilesFolderFile.listFiles(rolledFilesFilter);
		if (effectiveFiles != null) {
			allRolledIncludingArchived.addAll(Arrays.asList(effectiveFiles));
		}
		if (allRolledIncludingArchived.size() > 0) {
			String datePlaceholderReplacement = rolledFileDateFormat == null ? null
					: rolledFileDateFormat.format(now);
			String indexPlaceholderReplacement = null;
			if (sizeBasedRolloverAllowed.get()) {
				// If there are a lot of rolled files for current date pattern under effective folder we need to find the
				// one that has greatest index
				int currentDateFileIndex = 0;
				for (File file : allRolledIncludingArchived) {
					if (file != null) {
						Matcher matcher = rolledFilesFilter.getPattern().matcher(file.getName());
						if (matcher.matches()) {
							int tmp = indexFormat.parse(matcher.group(1));
							if (tmp > currentDateFileIndex) {
								currentDateFileIndex = tmp;
								result = file.getName();
							}
						}
					}
				}

				if (indexFormat != null) {
					indexPlaceholderReplacement = indexFormat.format(currentDateFileIndex);
				}
			}
			result = substituteDateAndIndexPlaceholders(datePlaceholderReplacement, indexPlaceholderReplacement);
		}

		return result;
	}

	/**
	 * The {@link #setFile(String, boolean, boolean, int)} was overridden to initialize valid value for counting
	 * quiet writer
	 * 
	 * @param fileName
	 *            The name of the file to log to.
	 * @param append
	 *            If true will append to fileName. Otherwise will truncate fileName.
	 * @param bufferedIO
	 *            ignored, the appender's own setting is used
	 * @param bufferSize
	 *            ignored, the appender's own setting is used
	 * @exception IOException
	 */
	@Override
	synchronized public void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
			throws IOException {
		super.setFile(fileName, append, this.bufferedIO, this.bufferSize);
		if (append) {
			((CountingQuietBinWriter) qw).setCount(0);
		}
	}

	/**
	 * Setup {@link BinFileAppender#qw} with {@link CountingQuietBinWriter counting quiet writer}
	 */
	@Override
	protected void setQWForFiles(OutputStream writer) {
		this.qw = new CountingQuietBinWriter(writer, this.errorHandler);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.WriterAppender#subAppend(org.apache.log4j.spi.LoggingEvent)
	 */
	@Override
	protected void subAppend(LoggingEvent event) {
		super.subAppend(event);

		// Rollover if the record count reached the maximum
		if (sizeBasedRolloverAllowed.get() && qw != null && ((CountingQuietBinWriter) qw).getCount() >= maxRecord) {
			rollOver(null);
		}
	}

	@Override
	public String toString() {
		return getName() + " | " + super.toString();
	}

	/**
	 * @return the rolledPeriodMillis
	 */
	public long getRolledPeriodMillis() {
		return rolledPeriodMillis;
	}

	/**
	 * @param rolledPeriodMillis
	 *            the rolledPeriodMillis to set
	 */
	public void setRolledPeriodMillis(long rolledPeriodMillis) {
		this.rolledPeriodMillis = rolledPeriodMillis;
	}

	public long getMaximumRecord() {
		return maxRecord;
	}

	public void setMaxRecord(String maxRecord) {
		try {
			this.maxRecord = Long.parseLong(maxRecord);
		} catch (NumberFormatException ex) {
			this.maxRecord = DEFAULT_MAX_RECORD;
		}
	}

	public void setMaximumRecord(long maxRecord) {
		this.maxRecord = maxRecord;
	}

	/**
	 * @return if the log file is empty at rollover, remove it
	 */
	public boolean getAutoDeleteEmptyFile() {
		return autoDeleteEmptyFile;
	}

	/**
	 * @param flag
	 *            - if log file is empty at rollover then remove it
	 */
	public void setAutoDeleteEmptyFile(boolean flag) {
		this.autoDeleteEmptyFile = flag;
	}

	/**
	 * @param flag
	 *            - if log file is empty at rollover then remove it
	 */
	public void setAutoDeleteEmptyFile(String flag) {
		this.autoDeleteEmptyFile = Boolean.valueOf(flag);
	}

	/**
	 * @return {@link #datePattern}
	 */
	public String getDatePattern() {
		return datePattern;
	}

	/**
	 * @param datePattern
	 *            the datePattern to set
	 */
	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}

	/**
	 * @return {@link #indexPattern}
	 */
	public String getIndexPattern() {
		return indexPattern;
	}

	/**
	 * @param indexFormat
	 *            the indexPattern to set
	 */
	public void setIndexPattern(String indexFormat) {
		this.indexPattern = indexFormat;
	}

	/**
	 * @return {@link #rolledFilesFolder}
	 */
	public String getRolledFilesFolder() {
		return rolledFilesFolder;
	}

	/**
	 * @param backupFolder
	 *            the backupFolder to set
	 */
	public void setRolledFilesFolder(String backupFolder) {
		this.rolledFilesFolder = backupFolder;
	}

	/**
	 * @return {@link #rolledFileNamePattern}
	 */
	public String getRolledFileNamePattern() {
		return rolledFileNamePattern;
	}

	/**
	 * @param backupFilePattern
	 *            the backupFilePattern to set
	 */
	public void setRolledFileNamePattern(String backupFilePattern) {
		this.rolledFileNamePattern = backupFilePattern;
	}

	/**
	 * @return {@link #rolledFolderDatePattern}
	 */
	public String getRolledFolderDatePattern() {
		return rolledFolderDatePattern;
	}

	/**
	 * @param pattern
	 *            the rolledFolderDatePattern to set
	 */
	public void setRolledFolderDatePattern(String pattern) {
		this.rolledFolderDatePattern = pattern;
	}
}
