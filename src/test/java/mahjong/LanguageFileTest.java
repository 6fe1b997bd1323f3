/*
 * Feeds text straight to BitmapFont's private parseSections and reads the sections back with
 * getString. Each section starts on the line after a "[number]" key and ends before the next key.
 * "[[" gives a literal "[", and CRLF line ends come back as "\n".
 */
package mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Test;

public class LanguageFileTest {

	private static int parse(String text) throws Exception {
		// a file that is not there leaves an empty table
		assertEquals(0, BitmapFont.loadTextResource("/missing.dat"));
		Method parse = BitmapFont.class.getDeclaredMethod("parseSections", char[].class);
		parse.setAccessible(true);
		return ((Integer) parse.invoke(null, new Object[] {text.toCharArray()})).intValue();
	}

	@Test
	public void sectionsKeepTheirTextFromTheLineAfterTheKeyUpToTheNext() throws Exception {
		// The three keys 0, 1 and 33 give a count of 3; key 2 is absent, so getString gives null
		// for it.
		assertEquals(3, parse("[0]\ntwo\r\nlines\r\n[1]\na [[b] c\n[33]\nlast"));
		assertEquals("two\nlines", BitmapFont.getString(0, false));
		assertEquals("a [b] c", BitmapFont.getString(1, false));
		assertEquals("last", BitmapFont.getString(33, false));
		assertNull(BitmapFont.getString(2, false));
	}

	@Test
	public void aStringReadWithUnloadIsGoneAfterwards() throws Exception {
		parse("[5]\nNew game\n[6]\nHelp");
		// With true as the second argument a string is handed out once and then dropped; with
		// false it stays for later reads.
		assertEquals("New game", BitmapFont.getString(5, true));
		assertNull(BitmapFont.getString(5, true));
		assertEquals("Help", BitmapFont.getString(6, false));
		assertEquals("Help", BitmapFont.getString(6, false));
	}
}
