/*
 * Keeps multicast settings per application name in one static Properties table, under the name
 * plus ".MULTICAST_ADDRESS", ".MULTICAST_PORT" and ".MULTICAST_LEVEL". load merges a file into the
 * table, and get builds a MultiGroup whose defaults are overridden by whichever of those keys
 * exist, so load must come first. put and save go the other way, from groups to table to file.
 * When the file is missing, load writes a file of default groups and leaves the table empty, so
 * get returns pure defaults.
 */
package com.talberia.utils.log4fun.udp;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Properties;

public class MulticastConfig {

	/**
	 * Shared by all callers. load adds to it without clearing, so loading several files
	 * accumulates keys, with the later file winning on duplicates.
	 */
	private static Properties properties;
	static {
		properties = new Properties();
	}

	/**
	 * Header that save passes to Properties.store, written as comment lines above the entries to
	 * describe the key format.
	 */
	private static String getComment() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		PrintStream writer = new PrintStream(stream);
		writer.println("#This is config for multicast logging. ");
		writer.println("#<ApplicationClassName>.MULTICAST_ADDRESS = <address>");
		writer.println("#<ApplicationClassName>.MULTICAST_PORT = <port>");
		writer.println("#<ApplicationClassName>.MULTICAST_LEVEL = <level>");
		writer.println("#Ex.This is for in (ApplicationClassName is INInterface):");
		writer.println("#INInterface.MULTICAST_ADDRESS = 235.1.1.1");
		writer.println("#INInterface.MULTICAST_PORT = 8288");
		writer.println("#INInterface.MULTICAST_LEVEL = ALL");
		writer.println("#This is for pm:");
		writer.println("#PMInterface.MULTICAST_ADDRESS = 235.1.1.1");
		writer.println("#PMInterface.MULTICAST_PORT = 8288");
		writer.println("#PMInterface.MULTICAST_LEVEL = WARN");
		writer.println("#This is for ez:");
		writer.println("#EZInterface.MULTICAST_ADDRESS = 235.1.1.1");
		writer.println("#EZInterface.MULTICAST_PORT = 8288");
		writer.println("#EZInterface.MULTICAST_PORT = DEBUG");
		writer.println("#This is for cmd console:");
		writer.println("#CmdConsole.MULTICAST_ADDRESS = 235.1.1.1");
		writer.println("#CmdConsole.MULTICAST_PORT = 8288");
		writer.println("#CmdConsole.MULTICAST_LEVEL = ERROR");

		writer.flush();
		return new String(stream.toString());
	}

	/**
	 * One group's address, port and log4j level name. Fields start at defaults, so loading from a
	 * table with no matching keys keeps them.
	 */
	public static class MultiGroup implements Serializable {
		private static final long serialVersionUID = -2109675949469458482L;

		@Override
		public String toString() {
			// The level is left out, giving "address:port".
			return MULTICAST_ADDRESS + ":" + MULTICAST_PORT;
		}

		private String MULTICAST_ADDRESS = "235.1.1.1";
		private int MULTICAST_PORT = 8288;
		private String MULTICAST_LEVEL = "ALL";

		void save(Properties properties, String appclassname) {
			properties.setProperty(appclassname + ".MULTICAST_ADDRESS", MULTICAST_ADDRESS);
			properties.setProperty(appclassname + ".MULTICAST_PORT", "" + MULTICAST_PORT);
			properties.setProperty(appclassname + ".MULTICAST_LEVEL", MULTICAST_LEVEL);
		}

		/**
		 * Each key falls back to the field's current value, so missing keys keep the defaults. A
		 * port that is not a number, e.g. "abc", prints a stack trace and keeps the previous port,
		 * while address and level are still taken from the table.
		 */
		void load(Properties properties, String appclassname) {
			MULTICAST_ADDRESS = properties.getProperty(appclassname + ".MULTICAST_ADDRESS",
					MULTICAST_ADDRESS);
			MULTICAST_LEVEL = properties.getProperty(appclassname + ".MULTICAST_LEVEL",
					MULTICAST_LEVEL);
			try {
				MULTICAST_PORT = Integer.parseInt(
						properties.getProperty(appclassname + ".MULTICAST_PORT", "" + MULTICAST_PORT));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		public MultiGroup() {
			super();
		}

		/**
		 * The level stays at its default.
		 */
		public MultiGroup(String MULTICAST_ADDRESS, int MULTICAST_PORT) {
			super();
			this.MULTICAST_ADDRESS = MULTICAST_ADDRESS;
			this.MULTICAST_PORT = MULTICAST_PORT;
		}

		public final String getMULTICAST_ADDRESS() {
			return MULTICAST_ADDRESS;
		}

		public final void setMULTICAST_ADDRESS(String multicast_address) {
			MULTICAST_ADDRESS = multicast_address;
		}

		public final int getMULTICAST_PORT() {
			return MULTICAST_PORT;
		}

		public final void setMULTICAST_PORT(int multicast_port) {
			MULTICAST_PORT = multicast_port;
		}

		public final String getMULTICAST_LEVEL() {
			return MULTICAST_LEVEL;
		}

		public final void setMULTICAST_LEVEL(String multicast_level) {
			MULTICAST_LEVEL = multicast_level;
		}

	}

	public static void load(String filename) {
		// A missing file triggers testDefaultValue, which writes a default file under the same
		// name and empties the table. Other read errors are only printed.
		try (FileInputStream in = new FileInputStream(filename)) {
			properties.load(in);
		} catch (FileNotFoundException e) {
			testDefaultValue(filename);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void save(String filename) {
		try (FileOutputStream out = new FileOutputStream(filename)) {
			properties.store(out, getComment());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites that name's three keys in the table; nothing reaches disk until save.
	 */
	public static void put(MultiGroup group, String appclassname) {
		group.save(properties, appclassname);
	}

	public static MultiGroup get(String appclassname) {
		MultiGroup gr = new MultiGroup();
		gr.load(properties, appclassname);
		return gr;
	}

	/**
	 * Clears the table, including anything loaded earlier, and writes four default groups to the
	 * file. It then clears again, so the table ends empty.
	 */
	static void testDefaultValue(String filename) {
		clear();
		put(new MultiGroup(), "INInterface");
		put(new MultiGroup(), "PMInterface");
		put(new MultiGroup(), "EZInterface");
		put(new MultiGroup(), "CmdConsole");
		save(filename);
		clear();
	}

	private static void clear() {
		properties.clear();
	}

	public static void main(String[] args) {
		// Writes a default config into the working directory.
		testDefaultValue("./multicast.cfg");
	}
}
