/*
 * JUnit 4 tests for the textbase helpers: hex text building, separator regexes, decode and token
 * replacement, forward and backward file reading, time helpers and ToStringBuilder. Tests that
 * read files first write them through write into the rule's folder, then read them back. Tests
 * share no state beyond that folder.
 */
package com.talberia.utils.textbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextbaseTest {
    /**
     * The rule gives each test a new folder and deletes it afterwards, so files never leak between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Encodes text in the given charset and returns the new file's path; readers must decode with
     * the same charset to get the text back.
     */
    private String write(String text, Charset cs) throws Exception {
	File f = tmp.newFile();
	Files.write(f.toPath(), text.getBytes(cs));
	return f.getPath();
    }

    @Test
    public void hexDigitsAppendedToTheGivenAppendable() {
	StringBuilder out = new StringBuilder("x");
	HexStringBuilder hex = new HexStringBuilder(out);
	hex.append((short) 0x0A00).append(0xE0850400).append(0xABL)
		.append(0x1234, 2).append(new byte[] { 0x0F, (byte) 0xF0 })
		.append(ByteBuffer.wrap(new byte[] { 0x7A }));
	// Each value keeps its full width: short 0x0A00 gives 0A00, the int gives 8 digits, long 0xAB
	// gives 16 digits ending AB, append(0x1234, 2) gives only 34, then 0FF0 and 7A.
	assertEquals("x0A00E085040000000000000000AB340FF07A", out.toString());
	assertEquals("00FF", new HexStringBuilder().append((short) 255).toString());
    }

    @Test
    public void closePatternNeedsTheTrailingSeparatorOpenPatternDoesNot() {
	String sep = PatternBuilder.VERTICAL_SLASH_FIELD_SEPARATE;
	// The captured field and the next field must each end in the separator, so "a||" matches but
	// "a|b" fails.
	String close = PatternBuilder.closePattern(sep, true, false);
	assertEquals("([^\\|]*)\\|[^\\|]*\\|", close);
	assertTrue(Pattern.matches(close, "a||"));
	assertFalse(Pattern.matches(close, "a|b"));
	// No trailing separator is needed, but at least one separator is: "abc" fails.
	String open = PatternBuilder.openPattern(sep, true, true);
	assertTrue(Pattern.matches(open, "a|b|c"));
	assertFalse(Pattern.matches(open, "abc"));
    }

    @Test
    public void decodeTakesTheMatchingCaseThenTheDefault() {
	// After the value come case/result pairs; an odd trailing argument is the default, and without
	// one a miss gives null.
	assertEquals("two", StringEX.decode("B", "A", "one", "B", "two", "other"));
	assertEquals("other", StringEX.decode("C", "A", "one", "B", "two", "other"));
	assertEquals(null, StringEX.decode("C", "A", "one", "B", "two"));
	// Plain decode matches case-sensitively, so "a" misses "A".
	assertEquals(null, StringEX.decode("a", "A", "one"));
	assertEquals("one", StringEX.decodeIgnoreCase("a", "A", "one"));
	assertEquals("two", StringEX.decodeIgnoreCase("b", "A", "one", "B", "two"));
    }

    @Test
    public void replaceTokenKeepsATokenWithNoReplacement() {
	StringEX s = new StringEX("%A% and {b} and %C%, 3%% off");
	assertEquals("1 and {b} and %C%, 3%% off",
		s.replaceToken(StringEX.DEFAULT_TOKEN_PATTERN1, "%A%", "1"));
	// The fourth argument replaces tokens that have no pair, so %C% becomes N/A while {b} and 3%%
	// stay.
	assertEquals("1 and {b} and N/A, 3%% off",
		s.replaceToken(StringEX.DEFAULT_TOKEN_PATTERN1, "%A%", "1", "N/A"));
	assertEquals("%A% and 2 and %C%, 3%% off",
		s.replaceTokenIgnoreCase(StringEX.DEFAULT_TOKEN_PATTERN2, "{B}", "2"));
	// $ and backslash in replacements are inserted literally, not read as group references.
	assertEquals("US$5 in C:\\x", new StringEX("%P% in %Q%").replaceToken(StringEX.DEFAULT_TOKEN_PATTERN1,
		"%P%", "US$5", "%Q%", "C:\\x"));
    }

    @Test
    public void readFileInTheGivenCharset() throws Exception {
	String text = "Quý khách\nline 2\n";
	assertEquals(text, TextFileReader.readFile(write(text, StandardCharsets.UTF_16), StandardCharsets.UTF_16));
	assertEquals(text, TextFileReader.readFile(write(text, Charset.defaultCharset())));
    }

    @Test
    public void nextLinesReadsBackwardsFromTheEnd() throws Exception {
	// Chunks come from the end back; each begins with the newline before its first line, and an
	// empty string means the start was reached.
	TextFileReservedReader reader = new TextFileReservedReader(write("a\nb\nc\nd", StandardCharsets.UTF_8));
	assertEquals("\nc\nd", reader.nextLines(2));
	assertEquals("\nb", reader.nextLines(1));
	assertEquals("a", reader.nextLines(5));
	assertEquals("", reader.nextLines(5));
	// reset goes back to the file's end.
	reader.reset();
	assertEquals("a\nb\nc\nd", reader.nextLines(10));
	reader.close();
    }

    @Test
    public void nextLinesReadsNoMoreThanMaxlinesWhereABlockStarts() throws Exception {
	StringBuilder text = new StringBuilder("x");
	while (text.length() < TextFileReservedReader.BUFFER_1M + 101)
	    text.append("\nx"); // one call finds 2 of its 7 lines before the 1 MB block starts
	TextFileReservedReader reader = new TextFileReservedReader(write(text.toString(), StandardCharsets.UTF_8));
	long read = 0;
	// Chunk lengths are summed until an empty chunk, so the total proves no text is lost or read
	// twice.
	for (String lines; !(lines = reader.nextLines(7)).isEmpty(); read += lines.length())
	    assertTrue(lines.chars().filter(c -> c == '\n').count() <= 7);
	assertEquals(text.length(), read);
	reader.close();
    }

    @Test
    public void nextLinesKeepsCarriageReturnsWithTheirLines() throws Exception {
	TextFileReservedReader reader = new TextFileReservedReader(write("one\r\ntwo\r\nthree", StandardCharsets.UTF_8),
		StandardCharsets.UTF_8);
	// The carriage return stays with the newline at the chunk's start.
	assertEquals("\r\nthree", reader.nextLines(1));
	assertEquals("\r\ntwo", reader.nextLines(1));
	assertEquals("one", reader.nextLines(1));
	reader.close();
    }

    @Test
    public void timeTexts() {
	// The 61000 ms gap is shown in four units, each truncated: 61 s gives 6ds and 1m, and 1500 ms
	// gives 1s and 0ds.
	assertEquals("[61000ms,61s,6ds,1m]", TimeUtils.getDurations(1000, 62000));
	assertEquals("[1500ms,1s,0ds,0m]", TimeUtils.getDescSeconds(1500));
	Calendar day = Calendar.getInstance();
	day.setTime(TimeUtils.getDay());
	// getDay is midnight today, so every time field is zero.
	assertEquals(0, day.get(Calendar.HOUR_OF_DAY) + day.get(Calendar.MINUTE) + day.get(Calendar.SECOND)
		+ day.get(Calendar.MILLISECOND));
	assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void addDayCrossesTheMonthsEndAtMidnight() {
	// 2024 is a leap year, so three days from February 28 pass February 29 and March 1, and the
	// time of day drops to midnight.
	assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 2).getTime(),
		TimeUtils.addDay(new GregorianCalendar(2024, Calendar.FEBRUARY, 28, 15, 30).getTime(), 3));
    }

    @Test
    public void toStringBuilderSkipsOrShowsNulls() {
	ToStringBuilder skip = new ToStringBuilder("Name", true);
	skip.appendField("a", 1).appendField("n", (Object) null).appendField("b", "x").appendField("c", 2L)
		.appendField("d", 0.5);
	assertEquals("Name [a=1,b=x,c=2,d=0.5]", skip.toString());
	ToStringBuilder show = new ToStringBuilder("Name", false);
	show.appendField("n", (Object) null).appendField("a", 1);
	assertEquals("Name [n=null,a=1]", show.toString());
    }
}
