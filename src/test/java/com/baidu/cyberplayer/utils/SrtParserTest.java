/*
 * Checks SrtParser on temporary files: the same cues encoded as UTF-8 and as GBK must decode to
 * the same text, and a malformed cue is dropped without losing the cue after it.
 */
package com.baidu.cyberplayer.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class SrtParserTest {
    /**
     * parse takes only a path, so the parser itself must work out the file's encoding.
     */
    private static List<SubtitleItem> parse(String text, String charset) throws Exception {
        File f = File.createTempFile("cues", ".srt");
        // Writes the text in the given charset, so the bytes on disk differ between the two runs.
        Files.write(f.toPath(), text.getBytes(Charset.forName(charset)));
        return new SrtParser().parse(f.getPath());
    }

    @Test
    public void utf8AndGbkFilesReadRight() throws Exception {
        String srt = "1\n00:00:01,000 --> 00:00:03,000\n你好，世界\n\n2\n00:00:04,000 --> 00:00:06,000\n我们今天去看电影吧\n";
        for (String charset : new String[] {"UTF-8", "GBK"}) {
            List<SubtitleItem> cues = parse(srt, charset);
            assertEquals(charset, "你好，世界", cues.get(0).getText());
            assertEquals(charset, "我们今天去看电影吧", cues.get(1).getText());
        }
    }

    @Test
    public void cueWithBlankFirstLineOrCutTimeLineKeepsTheNextCue() throws Exception {
        // Cue 1 has an empty text, cue 2's time line is cut short, and cue 3's end time has a
        // one-digit fraction.
        List<SubtitleItem> cues = parse("1\n00:00:01,000 --> 00:00:02,000\n\n"
                + "2\n00:00:02,500 --> 00:00\nCut\n\n"
                + "3\n01:02:03,456 --> 01:02:04,5\nNext\n", "UTF-8");
        // Cue 2 is dropped; cues 1 and 3 remain.
        assertEquals(2, cues.size());
        assertEquals("", cues.get(0).getText());
        assertEquals("Next", cues.get(1).getText());
        // 01:02:03,456 is 3600000 + 120000 + 3000 + 456 = 3723456 ms.
        assertEquals(3723456, cues.get(1).getStartTime());
    }
}
