/*
 * Tests ExportingFileAppender and TextAreaAppender. The exporting appender writes to a current
 * file and moves its content to a rolled file when a record count or a timer period is reached.
 * The tests check the names built from the date and index patterns, the dated folder, the index
 * kept across a restart, the deletion of empty rolled files, rolling beside a file with no folder,
 * a roll that fails, stack traces, and a close during a timer roll. The text area test checks
 * trimming back to the ideal size.
 */
package com.talberia.utils.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.xml.DOMConfigurator;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppendersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Matches the DatePattern and RolledFolderDatePattern the appender gets, so the expected
	 * folder and file names can be built.
	 */
	private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
	private final Logger log = Logger.getLogger("appenders");

	@After
	public void resetLog4j() {
		LogManager.resetConfiguration();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/**
	 * Timer rolls run on another thread, so the file is polled for up to about five seconds.
	 */
	private static File waitFor(File file) throws Exception {
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(50);
		}
		return file;
	}

	/**
	 * Rolls after every two records into rolled/<date>/, with %d taking the DatePattern date and
	 * %i the IndexPattern index, for example app-<date>.1.log. The ten-minute timer period lies
	 * beyond the test's run.
	 */
	private void configure(File folder) throws Exception {
		File xml = new File(folder, "log4j.xml");
		Files.write(xml.toPath(), ("<log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>"
				+ "<appender name='EXPORT' class='" + ExportingFileAppender.class.getName() + "'>"
				+ "<param name='File' value='" + folder + "/logs/current.log'/>"
				+ "<param name='RolledFilesFolder' value='" + folder + "/rolled'/>"
				+ "<param name='RolledFileNamePattern' value='app-%d%i.log'/>"
				+ "<param name='DatePattern' value='yyyyMMdd'/>"
				+ "<param name='IndexPattern' value='.%d'/>"
				+ "<param name='MaxRecord' value='2'/>"
				+ "<param name='RolledPeriodMillis' value='600000'/>"
				+ "<param name='RolledFolderDatePattern' value='yyyyMMdd'/>"
				+ "<layout class='org.apache.log4j.PatternLayout'><param name='ConversionPattern' value='%m%n'/></layout>"
				+ "</appender><root><level value='info'/><appender-ref ref='EXPORT'/></root>"
				+ "</log4j:configuration>").getBytes());
		DOMConfigurator.configure(xml.getPath());
	}

	@Test
	public void rolledByCountIntoTheDatesFolderAndTheIndexGoesOnAfterARestart() throws Exception {
		File folder = tmp.getRoot();
		File rolled = new File(folder, "rolled/" + today);
		configure(folder);
		for (int i = 1; i <= 4; i++) {
			log.info("record " + i);
		}
		// Four records with a maximum of two make rolled indexes 1 and 2 and leave the current
		// file empty.
		assertEquals("record 1\nrecord 2\n", read(new File(rolled, "app-" + today + ".1.log")));
		assertEquals("record 3\nrecord 4\n", read(new File(rolled, "app-" + today + ".2.log")));
		assertEquals("", read(new File(folder, "logs/current.log")));

		// After a fresh configuration the index goes on at 3 instead of starting again at 1, and
		// the folder then holds three files.
		LogManager.resetConfiguration();
		configure(folder);
		log.info("record 5");
		log.info("record 6");
		assertEquals("record 5\nrecord 6\n", read(new File(rolled, "app-" + today + ".3.log")));
		assertEquals(3, rolled.list().length);
	}

	@Test
	public void rolledByTheTimerAndEmptyRolledFilesDeleted() throws Exception {
		File rolled = new File(tmp.getRoot(), "rolled/" + today);
		ExportingFileAppender appender = new ExportingFileAppender();
		appender.setFile(tmp.getRoot() + "/current.log");
		appender.setLayout(new PatternLayout("%m%n"));
		appender.setRolledFilesFolder(rolled.getParent());
		appender.setRolledFileNamePattern("%d%i");
		// The quoted pattern gives the fixed text day, so with the default index pattern the
		// rolled names are day.1, day.2 and so on.
		appender.setDatePattern("'day'");
		appender.setRolledPeriodMillis(300);
		appender.setAutoDeleteEmptyFile(true);
		appender.activateOptions();
		log.addAppender(appender);

		log.info("a");
		assertEquals("a\n", read(waitFor(new File(rolled, "day.1"))));
		// Over a second with a 300 ms period, the timer rolls several times with no records. Those
		// empty files are deleted, so only two files remain and the second one's index is above 2.
		Thread.sleep(1000);
		log.info("b");
		String[] names = rolled.list();
		for (int i = 0; i < 100 && names.length < 2; i++) {
			Thread.sleep(50);
			names = rolled.list();
		}
		assertEquals(2, names.length);
		// Takes whichever listed name is not day.1, and substring(4) drops "day." to leave its
		// index.
		String last = names[0].equals("day.1") ? names[1] : names[0];
		assertTrue(last, Integer.parseInt(last.substring(4)) > 2);
		assertEquals("b\n", read(new File(rolled, last)));
	}

	@Test
	public void aPatternWithNoIndexRollsByTheTimerOnly() throws Exception {
		ExportingFileAppender appender = new ExportingFileAppender(tmp.getRoot() + "/current.log");
		appender.setLayout(new PatternLayout("%m"));
		appender.setRolledFilesFolder(tmp.getRoot().getPath());
		appender.setRolledFolderDatePattern(null);
		appender.setRolledFileNamePattern("old-%d");
		// The name has no %i, so the record maximum of 1 never rolls, and both records stay until
		// the timer moves them to old-x.
		appender.setDatePattern("'x'");
		appender.setMaximumRecord(1);
		appender.setRolledPeriodMillis(200);
		appender.activateOptions();
		log.addAppender(appender);
		log.info("a");
		log.info("b");
		assertEquals("ab", read(waitFor(new File(tmp.getRoot(), "old-x"))));
	}

	@Test
	public void aFileWithNoFolderIsRolledBesideIt() throws Exception {
		// A bare file name has no parent folder, so the rolled file lands beside it in the working
		// folder, and the finally block removes both files.
		File current = new File("appenders-test.log");
		File rolled = new File("appenders-test.log.1");
		try {
			ExportingFileAppender appender = new ExportingFileAppender(current.getName());
			appender.setLayout(new PatternLayout("%m"));
			appender.setRolledFileNamePattern(current.getName() + "%i");
			appender.setMaximumRecord(1);
			appender.activateOptions();
			log.addAppender(appender);
			log.info("a");
			assertEquals("a", read(rolled));
		} finally {
			current.delete();
			rolled.delete();
		}
	}

	@Test
	public void aFileThatCannotBeRolledKeepsItsRecords() throws Exception {
		File current = new File(tmp.getRoot(), "current.log");
		assertTrue(new File(tmp.getRoot(), "app-.1.log").mkdir()); // the rolled name is taken by a folder
		ExportingFileAppender appender = new ExportingFileAppender(current.getPath());
		appender.setLayout(new PatternLayout("%m"));
		appender.setRolledFileNamePattern("app-%i.log");
		appender.setMaximumRecord(2);
		appender.activateOptions();
		log.addAppender(appender);
		log.info("a");
		log.info("b");
		log.info("c");
		// The roll due after two records fails, yet all three records stay in the current file in
		// order.
		assertEquals("abc", read(current));
	}

	@Test
	public void aStackTraceIsWrittenAfterItsRecord() throws Exception {
		File current = new File(tmp.getRoot(), "current.log");
		ExportingFileAppender appender = new ExportingFileAppender(current.getPath());
		appender.setLayout(new PatternLayout("%m%n"));
		appender.activateOptions();
		log.addAppender(appender);
		log.error("failed", new IllegalStateException("why"));
		// PatternLayout leaves the throwable out, so the appender writes the stack trace lines
		// after the formatted record.
		assertTrue(read(current).startsWith("failed\njava.lang.IllegalStateException: why\n\tat "));
	}

	@Test(timeout = 10000)
	public void closeLetsARolloverThatTheTimerHasBegunEnd() throws Exception {
		ExportingFileAppender appender = new ExportingFileAppender(tmp.getRoot() + "/current.log");
		appender.setLayout(new PatternLayout("%m"));
		appender.setRolledFileNamePattern("old-%d");
		appender.setRolledPeriodMillis(50);
		appender.activateOptions();
		// Holding the appender's lock makes the timer thread block once its roll starts. The
		// thread is found by its group name, which contains the appender's toString. close is then
		// called under the same lock, and the ten-second timeout fails the test if close never
		// returns.
		synchronized (appender) {
			Thread trigger = null;
			while (trigger == null || trigger.getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					ThreadGroup group = thread.getThreadGroup();
					if (group != null && group.getName().contains(appender.toString())) {
						trigger = thread;
					}
				}
			}
			appender.close();
		}
	}

	/**
	 * The area is set statically before the appender is made. The empty invokeAndWait calls return
	 * only after the event thread has handled the additions queued before them.
	 */
	@Test
	public void textAreaGetsEachEventAndIsTrimmedBackToTheIdealSize() throws Exception {
		JTextArea area = new JTextArea();
		TextAreaAppender.setTextArea(area);
		TextAreaAppender appender = new TextAreaAppender();
		appender.setLayout(new PatternLayout("%m;"));
		appender.setIdealSize(10);
		appender.setMaxExcess(5);
		log.addAppender(appender);
		log.info("1234");
		log.info("5678");
		log.info("abc");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		// At 14 characters the text is within the ideal size 10 plus the excess 5, so nothing is
		// cut.
		assertEquals("1234;5678;abc;", area.getText());
		log.info("d");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		// Adding "d;" makes 16 characters, over 15, so the front is cut down to the last 10:
		// "678;abc;d;".
		assertEquals("678;abc;d;", area.getText());
	}
}
