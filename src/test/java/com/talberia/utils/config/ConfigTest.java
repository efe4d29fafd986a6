/*
 * Tests the settings base class through a small subclass: construction reads the file into fields
 * and logs each property, and with auto-reload on, a changed modified time makes the reload thread
 * read the fields again. A second test checks which log config path ConfigPath.init builds.
 */
package com.talberia.utils.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talberia.utils.config.base.AbsConfigUtils;
import com.talberia.utils.config.base.XMLConfigExt;
import com.talberia.utils.config.resource.ConfigPath;

public class ConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * readProperties fills the fields from xmlConfig, and reloadProcess only counts calls so the
	 * test can poll for a finished reload.
	 */
	static class AppConfig extends AbsConfigUtils {
		String name;
		int size;
		int reloads;

		AppConfig(String file, boolean autoReload, long delay) {
			super(file, autoReload, delay);
		}

		@Override
		public void readProperties() throws Exception {
			name = xmlConfig.getString("name");
			// With no size element the default 1 is taken, as the first assertions check.
			size = xmlConfig.getInt("size", 1);
		}

		@Override
		public void reloadProcess() throws Exception {
			reloads++;
		}
	}

	static File write(File file, String body) throws Exception {
		Files.write(file.toPath(), ("<config>" + body + "</config>").getBytes());
		// Moves the modified time two seconds ahead so that a rewrite in the same clock tick still
		// shows as a change.
		file.setLastModified(file.lastModified() + 2000);
		return file;
	}

	@Test
	public void settingsReadLoggedAndReloadedWhenTheFileChanges() throws Exception {
		StringWriter logged = new StringWriter();
		WriterAppender capture = new WriterAppender(new PatternLayout("%m%n"), logged);
		Logger log = Logger.getLogger(XMLConfigExt.class);
		// The appender is attached before construction because the properties are logged while the
		// constructor runs.
		log.addAppender(capture);
		File file = write(tmp.newFile("app.xml"), "<name>first</name>");
		AppConfig config = new AppConfig(file.getPath(), true, 50);
		log.removeAppender(capture);
		assertEquals("first", config.name);
		assertEquals(1, config.size);
		assertTrue(logged.toString(), logged.toString().contains("] [AppConfig] property: name = first\n"));

		write(file, "<name>second</name><size>7</size>");
		// Polls every 50 ms, for about five seconds at most, and stops once reloadProcess has run.
		for (int i = 0; i < 100 && config.reloads == 0; i++) {
			Thread.sleep(50);
		}
		config.stopReloadThread();
		assertEquals("second", config.name);
		assertEquals(7, config.size);
		assertTrue(config.getReloadConfigServ().isShutdown());
	}

	@Test
	public void configPathWithAnEmptyLogFileNameTakesLog4jXml() {
		ConfigPath.init("conf/", "");
		assertEquals("conf/log4j.xml", ConfigPath.LOG_CONFIG);
		ConfigPath.init("conf/", "log.properties");
		assertEquals("conf/log.properties", ConfigPath.LOG_CONFIG);
		// Resets the static ConfigPath values so that the values set here do not carry into other
		// tests in the JVM.
		ConfigPath.init("./config/", null);
	}
}
