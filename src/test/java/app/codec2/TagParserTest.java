/*
 * Feeds markup through Tokenizer and TagParser the way a page is read. parseTag is called until it
 * returns false, and each call leaves either a tag, whose name and attributes can be queried, or a
 * run of text in text with isText set. The first test walks a title, a body tag with repeated,
 * bare and empty attributes, and words including one longer than the token buffer. The second
 * checks that empty and stray tokens are skipped instead of looping.
 */
package app.codec2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The markup tokenizer and tag parser as MarkupPage joins them for a page file: a Tokenizer over
 * the file's cp1251 bytes, parseTag in a loop, the title read up to the next tag, attributes by
 * name. (A parse that ends logs through the error log, which reads Android's storage.)
 */
@RunWith(RobolectricTestRunner.class)
public class TagParserTest {

	private static Tokenizer page(String text) throws UnsupportedEncodingException {
		// Encoding as windows-1251 gives one byte per Cyrillic letter, the way page files are
		// stored.
		return new Tokenizer(new ByteArrayInputStream(text.getBytes("windows-1251")));
	}

	@Test
	public void pageTagsAttributesTitleAndWordsFollowTheTokenRules() throws Exception {
		// The run has no space in it, so only the buffer limit can split it.
		String run = String.join("", Collections.nCopies(250, "z"));
		Tokenizer tokens = page("<title>Ёлка и Їжак</title>\n<body width=\"0.5\" WIDTH=\"0.7\" bare heidth=\"\">\tслово " + run + " </body>");
		TagParser tag = new TagParser();

		assertTrue(tag.parseTag(tokens));
		// Tag names match regardless of case.
		assertTrue(tag.isTagName("TITLE"));
		// readUntil returns the text before the '<' and leaves the closing tag for the next
		// parseTag.
		assertEquals("Ёлка и Їжак", tokens.readUntil('<'));
		assertTrue(tag.parseTag(tokens));
		assertTrue(tag.isTagName("/title"));
		assertTrue(tag.parseTag(tokens));
		assertTrue(tag.isTagName("body"));
		assertTrue(tag.findAttribute("width"));
		assertEquals("0.7", tag.getLastValue()); // the last of a repeated name wins
		assertFalse(tag.findAttribute("bare")); // a name without a quoted value is dropped
		assertFalse(tag.findAttribute("heidth")); // and so is an empty value
		assertTrue(tag.parseTag(tokens));
		assertTrue(tag.isText);
		assertEquals("слово", tag.text);
		assertTrue(tag.parseTag(tokens));
		String head = tag.text;
		assertTrue(tag.parseTag(tokens)); // a word longer than the token buffer comes in two parts
		assertEquals(run, head + tag.text);
		assertTrue(tag.parseTag(tokens));
		assertTrue(tag.isTagName("/body"));
		assertFalse(tag.parseTag(tokens)); // the end of the input
		assertNull(page("<").readUntil('<')); // nothing before the char
	}

	@Test
	public void tokensThatYieldNothingAreSkipped() throws Exception {
		// An empty tag, a stray '>', the word b and the tag c: the first two must be skipped, so
		// the first call yields b and the second yields c.
		Tokenizer tokens = page("<> >b <c>");
		TagParser tag = new TagParser();
		// on a thread of its own, so a parser that loops cannot hang the build
		Thread parse = new Thread(() -> {
			if (tag.parseTag(tokens) && tag.isText && "b".equals(tag.text)) {
				tag.parseTag(tokens);
			}
		});
		// A daemon thread does not keep the JVM alive if parseTag never returns.
		parse.setDaemon(true);
		parse.start();
		// Waits at most 5 s, and the tag checks below run only after the join.
		parse.join(5000);

		assertFalse("parseTag still running", parse.isAlive());
		assertTrue(tag.isTagName("c"));
	}
}
