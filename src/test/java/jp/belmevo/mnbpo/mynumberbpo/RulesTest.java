/*
 * Pins down StringUtils.parseUrl and toJsString, which the link-driven tests rest on.
 */
package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Map;

import util.StringUtils;

/** The rules the jobs rest on: link parsing and JS strings. */
public class RulesTest extends AppTestBase {

    @Test
    public void parseUrlAndToJsString() {
        // host is the first segment and file the last segment without .html; values are
        // percent-decoded with + as a space, so p%40ss+w%C3%B6rd gives p@ss wörd and a%3Db stays
        // one value, a=b.
        Map<String, String> login = StringUtils.parseUrl("mnbpo://login/html/004.html?password=p%40ss+w%C3%B6rd&x=a%3Db");
        assertEquals("login", login.get("host"));
        assertEquals("004", login.get("file"));
        assertEquals("p@ss wörd", login.get("password"));
        assertEquals("a=b", login.get("x"));
        Map<String, String> exit = StringUtils.parseUrl("mnbpo://exit/");
        assertEquals("exit", exit.get("host"));
        // No file gives an empty string, not null, and a missing trailing slash still yields the
        // host.
        assertEquals("", exit.get("file"));
        assertEquals("exit", StringUtils.parseUrl("mnbpo://exit").get("host"));
        // toJsString quotes with single quotes and escapes quotes, backslashes and newlines; null
        // becomes an empty literal.
        assertEquals("''", StringUtils.toJsString(null));
        assertEquals("'it\\'s C:\\\\dir\\nnext'", StringUtils.toJsString("it's C:\\dir\nnext"));
    }
}
