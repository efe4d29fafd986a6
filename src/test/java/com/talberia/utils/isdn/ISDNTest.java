/*
 * Tests the number plans in ISDNFormat and Network against config/isdn.xml: each plan's output for
 * each written form of a number, what is refused, an empty network code, and a reload after the
 * file changes. Loading a plan file sets static state that ISDNFormat reads, so tests that load
 * another file load config/isdn.xml again before they end.
 */
package com.talberia.utils.isdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ISDNTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only the constructor's loading is needed, so the instance is not kept.
	 */
	@BeforeClass
	public static void loadThePlan() {
		new ISDNConfig("config/isdn.xml");
	}

	/**
	 * Gives one number in four forms (plain, with a leading zero, with 00 and with + before the
	 * prefix) and then a number that starts with the network code.
	 */
	private static void assertFormats(ISDNFormat format, String local, String national, String international,
			String network) {
		assertEquals(local, format.format("92273891"));
		assertEquals(national, format.format("092273891"));
		assertEquals(international, format.format("0097292273891"));
		assertEquals(international, format.format("+97292273891"));
		assertEquals(network, format.format("521234567"));
	}

	@Test
	public void eachPlanFormatsEachKindOfNumber() {
		assertFormats(ISDNFormat.INTERNATIONAL, "97292273891", "97292273891", "97292273891", "972521234567");
		assertFormats(ISDNFormat.NATIONAL, "92273891", "92273891", "92273891", "521234567");
		assertFormats(ISDNFormat.NETWORK, "92273891", "92273891", "92273891", "521234567");
		// ORIGINAL returns the input unchanged, with its + kept.
		assertEquals("+97292273891", ISDNFormat.ORIGINAL.format("+97292273891"));
	}

	@Test
	public void whatIsNotANumberIsRefusedOrGivesTheDefault() {
		assertTrue(ISDNFormat.NATIONAL.isPhoneNumber("97292273891"));
		assertFalse(ISDNFormat.NATIONAL.isPhoneNumber("12-34"));
		assertFalse(ISDNFormat.NATIONAL.isPhoneNumber(null));
		// The two-argument format returns the default where the one-argument form throws
		// UtilException.
		assertEquals("n/a", ISDNFormat.INTERNATIONAL.format("12-34", "n/a"));
		assertEquals("n/a", ISDNFormat.NETWORK.format("abc", "n/a"));
		try {
			ISDNFormat.NATIONAL.format("abc");
			throw new AssertionError("no UtilException");
		} catch (UtilException expected) {
		}
	}

	@Test
	public void anEmptyNetworkCodeMakesNoNumberANetworkNumber() throws Exception {
		File file = tmp.newFile("isdn.xml");
		String xml = new String(Files.readAllBytes(new File("config/isdn.xml").toPath()));
		Files.write(file.toPath(), xml.replace("<NETWORK_FC>5<", "<NETWORK_FC><").getBytes());
		new ISDNConfig(file.getPath());
		// The Network is made while the changed plan is loaded, and the assertions after the
		// shipped plan is loaded back show that it keeps the empty code.
		Network network = new Network();
		loadThePlan();
		// With an empty code, a national number is not taken for a network number, and an
		// international number is still cut down to its national part.
		assertFalse(network.isNetworkPhoneNumber("092273891"));
		assertEquals("92273891", network.format("0097292273891"));
	}

	@Test
	public void aChangedSettingsFileIsReloaded() throws Exception {
		File file = tmp.newFile("isdn.xml");
		String xml = new String(Files.readAllBytes(new File("config/isdn.xml").toPath()));
		Files.write(file.toPath(), xml.getBytes());
		ISDNConfig config = new ISDNConfig(file.getPath(), true, 50);
		// Changes only the prefix in the file.
		Files.write(file.toPath(), xml.replace("<PREFIX>972", "<PREFIX>44").getBytes());
		file.setLastModified(file.lastModified() + 2000);
		// Polls for up to about five seconds for the reload thread to publish the new prefix.
		for (int i = 0; i < 100 && !"44".equals(ISDNConfig.prefix); i++) {
			Thread.sleep(50);
		}
		config.stopReloadThread();
		assertEquals("44", ISDNConfig.prefix);
		// Loads the shipped plan again so that other tests see its prefix.
		loadThePlan();
		assertEquals("972", ISDNConfig.prefix);
	}
}
