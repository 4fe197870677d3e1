/*
 * One game, started at the main menu, is shared by the whole class. Each test must therefore leave
 * it at the main menu, since JUnit 4 does not fix the order of tests. Most checks call cGame's and
 * Texts' methods and fields directly through Emulator. Checks that touch the key queue or save
 * records run on the game thread, between frames. The key test then presses real keys to see the
 * same mapping on the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus rest on: key mapping and the key queue, glyph layout and text wrapping, the
 * texts and story blocks, and the save records read back.
 */
public class KeysTextsAndSaveTest
{
    static Emulator e;

    @BeforeClass
    public static void start() throws Exception {
        e = Emulator.atMainMenu();
    }

    @AfterClass
    public static void stop() throws Exception {
        e.stop();
    }

    @Test
    public void digitsActAsGameActionsAndTheQueueHoldsFourKeys() throws Exception {
        // Key codes 50, 52, 53, 54 and 56 map to actions 1, 2, 8, 5 and 6. 51 has no mapping and
        // comes back as itself.
        int[][] mapped = { { 50, 1 }, { 52, 2 }, { 53, 8 }, { 54, 5 }, { 56, 6 }, { 51, 51 } };
        for (int[] pair : mapped) {
            assertEquals(pair[1], e.call("mapKeyCode", pair[0]));
        }
        e.onGameThread(() -> {
            Object canvas = e.get("instance");
            // With the queue emptied, a LEFT press queues action 2. The first pollKey returns it;
            // the second finds the queue empty and returns -10000.
            e.set("keyCount", -1);
            Emulator.invoke(canvas, "keyPressed", Emulator.LEFT);
            assertEquals(2, e.call("pollKey"));
            assertEquals(-10000, e.call("pollKey"));
            // Five presses leave keyCount at 3, four keys, so the fifth is dropped.
            for (int i = 0; i < 5; i++) {
                Emulator.invoke(canvas, "keyPressed", 54);
            }
            assertEquals(3, e.num("keyCount"));
            e.call("clearKeys");
            assertEquals(-10000, e.num("lastKey"));
        });
        // 6 and 4 move the main menu's choice, 3 opens the exit prompt.
        e.press(54);
        assertEquals(1, e.num("menuCursor"));
        e.press(52);
        assertEquals(0, e.num("menuCursor"));
        e.press(51);
        e.awaitState(17);
        e.press(Emulator.RIGHT_SOFT);
        e.awaitState(1);
    }

    @Test
    public void glyphsFollowTheAlphabetWithÑAfterN() throws Exception {
        // Ñ takes index 14, so every letter after N sits one above its place in A to Z. Space is
        // last, at 48.
        assertEquals(0, e.call("glyphIndex", 'A'));
        assertEquals(13, e.call("glyphIndex", 'N'));
        assertEquals(14, e.call("glyphIndex", '\u00d1'));
        assertEquals(15, e.call("glyphIndex", 'O'));
        assertEquals(48, e.call("glyphIndex", ' '));
        // In the bold strip a glyph starts after the widths of all before it: A 9, B 8.
        assertEquals(17, e.call("glyphOffset", 'C', 3));
        // AB in strip 4 is 11 px wide, against 17 in strip 3, so each strip has its own widths.
        assertEquals(11, e.call("textWidth", "AB", 4));
    }

    @Test
    public void textsUseOnlyTheBitmapFontsGlyphs() throws Exception {
        // Texts comes from the same loader as cGame, so these are the arrays the game draws.
        Class<?> texts = e.game.getClassLoader().loadClass("Texts");
        java.util.List<byte[]> all = new java.util.ArrayList<>();
        for (String name : new String[] { "lines", "labels" }) {
            all.addAll(java.util.Arrays.asList((byte[][]) Emulator.field(null, texts.getDeclaredField(name))));
        }
        for (byte[][] list : (byte[][][]) Emulator.field(null, texts.getDeclaredField("lists"))) {
            all.addAll(java.util.Arrays.asList(list));
        }
        for (byte[] bytes : all) {
            // Help pages made of parts hold their layout in %, $ and &.
            for (char c : new String(bytes, "UTF-8").replaceAll("[%$&]", "").toCharArray()) {
                int glyph = (Integer) e.call("glyphIndex", c);
                // Any index outside 0 to 48 has no glyph in the font.
                assertTrue("no glyph for " + c, glyph >= 0 && glyph <= 48);
            }
        }
    }

    // The y below the last line of s drawn in the small font, wrapped to width, from y 100
    static int wrap(String s, int width) throws Exception {
        // The image only supplies a Graphics for drawWrappedText; only the y it returns is
        // checked.
        Graphics graphics = Image.createImage(240, 320).getGraphics();
        return ((Number) e.call("drawWrappedText", graphics, s, 20, 100, width, 2, -1, false)).intValue();
    }

    @Test
    public void wrappedTextBreaksAtTheLastSpaceBeforeTheWidth() throws Exception {
        // The small font's lines are 5 px high with 3 px between them; outside the story text lines
        // wrap 8 px before the width. "AAAA BBBB" is 50 px wide.
        assertEquals(108, wrap("AAAA BBBB", 240));
        // At width 40, lines wrap at 32. "AAAA BBBB" is 50 px, so it breaks at the space into two
        // lines: 100 + 8 + 8 = 116, where one line gives 108.
        assertEquals(116, wrap("AAAA BBBB", 40));
        // With no space to break at, the word stays on one line even past the width.
        assertEquals(108, wrap("AAAAAAAAAA", 40));
        // Each space starts a new line here, so three words make three lines: 124.
        assertEquals(124, wrap("AAAA BBBB AAAA", 40));
    }

    @Test
    public void textBlocksSplitIntoTitleIdLinesAndValues() throws Exception {
        // # separates the fields: title T; id -1, which gives an empty array; lines split at &,
        // with % kept inside a line; values split at commas, with the trailing empty one dropped.
        String[][] blocks = (String[][]) e.call("parseTextBlocks", "T#-1#a&10%b&#1,2,#");
        assertArrayEquals(new String[] { "T" }, blocks[0]);
        assertEquals(0, blocks[1].length);
        assertArrayEquals(new String[] { "a", "10%b" }, blocks[2]);
        assertArrayEquals(new String[] { "1", "2" }, blocks[3]);
        // An id of 7 is kept as one entry.
        assertArrayEquals(new String[] { "7" }, ((String[][]) e.call("parseTextBlocks", "T#7#a&#1,#"))[1]);
        // A text with only a title gives one field, while "A#B#", with two fields, gives null.
        assertEquals(1, ((String[][]) e.call("parseTextBlocks", "T#")).length);
        assertNull(e.call("parseTextBlocks", "A#B#"));
        // The six story blocks of texts.bin all have four fields and no empty line.
        for (int i = 0; i < 6; i++) {
            // readTextBlock returns the text of block i, which parseTextBlocks splits.
            String[][] story = (String[][]) e.call("parseTextBlocks", e.call("readTextBlock", i));
            assertEquals(4, story.length);
            for (String line : story[2]) {
                assertTrue(line.length() > 0);
            }
        }
    }

    @Test
    public void savedRecordsAreReadBackAtTheNextStart() throws Exception {
        e.onGameThread(() -> {
            ((boolean[]) e.get("soundFlags"))[0] = true;
            e.set("missionStatus", new byte[] { 1, -1, 1, -1, -1 });
            e.set("savedChoice", (byte) 0);
            // Three records are saved with sound on and these statuses. savedLevel is then lowered
            // to 1, so reading 3 back shows initSaveSystem loaded it rather than kept the field.
            e.set("savedLevel", (byte) 3);
            for (int step = 1; step <= 3; step++) {
                e.call("saveRecord", step);
            }
            e.set("savedLevel", (byte) 1);
            e.call("initSaveSystem");
            assertTrue(((boolean[]) e.get("soundFlags"))[0]);
            assertArrayEquals(new byte[] { 1, -1, 1, -1, -1 }, (byte[]) e.get("missionStatus"));
            assertEquals(2, e.num("loadedCount"));
            assertEquals(0, e.num("savedChoice"));
            assertEquals(3, e.num("savedLevel"));
            // Without a store the defaults stand.
            e.call("deleteRecordStore");
            e.call("initSaveSystem");
            assertEquals(-1, e.num("savedChoice"));
            assertEquals(1, e.num("savedLevel"));
        });
    }
}
