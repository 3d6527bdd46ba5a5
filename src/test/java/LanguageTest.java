/*
 * Starts the phone under a French locale, checks the chosen text table and font widths, then reads
 * every bundled text file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The text table follows the phone's locale, and each language has every entry that is drawn. */
public class LanguageTest
{
    /**
     * Indices of entries that every table must have non-blank.
     */
    private static final int[] DRAWN = {1, 2, 3, 4, 5, 14, 16, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
        30, 31, 32, 33, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45};

    @Test
    public void aFrenchPhoneGetsTheFrenchTable() throws Exception
    {
        System.setProperty("microedition.locale", "fr-FR");
        Phone.start();
        assertEquals(1, GameCanvas.language);
        assertEquals("VOYAGER", GameCanvas.texts[24]);
        // The accented capitals must measure the same as the plain letters written beside them in
        // the code.
        assertEquals("the code's letters for the font's accented capitals", GameCanvas.textWidth("NÁPOVĚDA", 0), GameCanvas.textWidth("NaPOVqDA", 0));
        for (String code : new String[] {"en", "fr", "de", "it", "es", "cs"})
        {
            // Each table is split on newlines, so a line's position is its index; an index past
            // the end throws and fails the test.
            String[] table = new String(GameCanvas.class.getResourceAsStream("/text_" + code + ".txt").readAllBytes(), "UTF-8").split("\n");
            for (int index : DRAWN)
                assertNotEquals(code + " " + index, "", table[index].trim());
        }
    }
}
