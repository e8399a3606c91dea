/*
 * Tests two HTML pilot rules without a window: the form data set that
 * DefaultActionHandler.formData builds from a parsed form, and Refresh meta tags followed through
 * a chain of local files. parse builds a DDocument from a string with Lex2 and DOMBuilder, and
 * byTag picks the i-th element of a tag in document order.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.storm.StormBase;

import java.awt.Panel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ViewRulesTest {

    private static DDocument parse(String page) throws Exception {
        DDocument doc = DOM.getInstance(null).createDDocument(null, true);
        Lex2 lex = new Lex2(new DOMBuilder(doc, null));
        // Encoded and decoded as UTF-8, so é reaches the DOM as one character.
        lex.setInputStream(new ByteArrayInputStream(page.getBytes("UTF-8")), "UTF-8");
        lex.parse();
        return doc;
    }

    private static DElement byTag(DDocument doc, String tag, int i) {
        return (DElement) doc.getElementsByTagName(tag).item(i);
    }

    @Test
    public void formDataSetHoldsTheSuccessfulControlsUrlEncoded() throws Exception {
        // In order, the inputs are q 0, h 1, off 2, noname 3, c 4, u 5, r 6, r 7, rs 8, b 9, go
        // 10, other 11 and img 12. The tests pick the submitter and the changed controls by these
        // indexes.
        DDocument doc = parse("<form><input name=q value='a b&c=d/\u00e9'>"
            + "<input type=hidden name=h value=1><input name=off value=x disabled><input value=noname>"
            + "<input type=checkbox name=c checked><input type=checkbox name=u value=1>"
            + "<input type=radio name=r value=1><input type=radio name=r value=2 checked>"
            + "<select name=s><option>first one<option value=v2>second</select>"
            + "<select name=m multiple><option selected>x<option>y<option selected>z</select>"
            + "<textarea name=t>line1\nline2</textarea><input type=reset name=rs><input type=button name=b>"
            + "<input type=submit name=go value=Go><input type=submit name=other value=No>"
            + "<input type=image name=img src=i.png></form><form></form>");
        DElement form = byTag(doc, "form", 0);
        // The disabled, nameless, unchecked, reset and button controls are left out. Spaces become
        // +, and &, =, / and é (UTF-8 C3 A9) are percent-encoded. A checked checkbox without a
        // value sends on, and an option without a value sends its text. Each selected option of
        // the multiple select is sent, and the textarea newline becomes CR LF.
        String fields = "q=a+b%26c%3Dd%2F%C3%A9&h=1&c=on&r=2&s=first+one&m=x&m=z&t=line1%0D%0Aline2";
        // Only the chosen submitter is added, after the fields. The image input instead adds img.x
        // and img.y from the coordinates passed in, 7 and 3.
        assertEquals(fields + "&go=Go", DefaultActionHandler.formData(form, byTag(doc, "input", 10), 0, 0));
        assertEquals(fields + "&img.x=7&img.y=3", DefaultActionHandler.formData(form, byTag(doc, "input", 12), 7, 3));

        ((DInputElement) byTag(doc, "input", 0)).setValue("typed");
        ((DInputElement) byTag(doc, "input", 6)).setChecked(true);
        ((DOptionElement) byTag(doc, "option", 1)).setSelected(true);
        // The live state is used: checking radio 6 unchecks radio 7, giving r=1, and the second
        // option sends its value v2. A null submitter adds no pair.
        assertEquals("q=typed&h=1&c=on&r=1&s=v2&m=x&m=z&t=line1%0D%0Aline2",
            DefaultActionHandler.formData(form, null, 0, 0));
        // A form without controls yields the empty string.
        assertEquals("", DefaultActionHandler.formData(byTag(doc, "form", 1), null, 0, 0));
    }

    @Test
    public void metaRefreshTakesQuotedUrlsCommasAndAMissingDelay() throws Exception {
        File dir = Files.createTempDirectory("refresh").toFile();
        // Three spellings of the delay and URL: quoted after a semicolon and a space, a comma
        // separator, and no delay at all. Each page points one hop further.
        String[] contents = {"0; URL='b.html'", "0,url=c.html", "url=d.html"};
        // Writes a.html, b.html and c.html, each with the i-th content; d.html ends the chain.
        for (int i = 0; i < 3; i++)
            Files.writeString(new File(dir, (char) ('a' + i) + ".html").toPath(),
                "<html><head><meta http-equiv=Refresh content=\"" + contents[i] + "\"></head></html>");
        Files.writeString(new File(dir, "d.html").toPath(), "<html><body>end</body></html>");
        StormBase base = new StormBase();
        base.setContainer(new Panel(), "main");
        try {
            base.renderContent(new File(dir, "a.html").toURI().toString(), null, "main");
            // Polls up to ten seconds. String.valueOf keeps a null location from throwing before
            // the first page is set.
            long end = System.currentTimeMillis() + 10000;
            while (!String.valueOf(base.findViewportByName("main").getLocation()).endsWith("/d.html")
                    && System.currentTimeMillis() < end)
                Thread.sleep(50);
            assertTrue(base.findViewportByName("main").getLocation().endsWith("/d.html"));
        } finally {
            // Disposed even when the assertion fails.
            base.dispose();
        }
    }
}
