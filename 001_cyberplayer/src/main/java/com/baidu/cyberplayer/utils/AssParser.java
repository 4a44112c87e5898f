package com.baidu.cyberplayer.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the Dialogue lines of an ASS/SSA file's [Events] section. The section's Format line
 * says where Start, End and Text stand; override tags in braces are dropped and \N, \n and \h
 * become line breaks and spaces. Cues are sorted by start time.
 */
public class AssParser extends SubtitleParser {

    @Override
    public List<SubtitleItem> parse(String path) {
        File file = new File(path);
        ArrayList<SubtitleItem> result = new ArrayList<SubtitleItem>();
        BufferedReader br = null;
        try {
            // Reuses the SRT parser's charset detection, so both formats are decoded alike.
            String encode = new SrtParser().detectEncoding(file);
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), encode));
            String[] format = null;
            boolean events = false;
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Any other section header switches events off, so Dialogue lines outside [Events]
                // are ignored.
                if (line.startsWith("[")) {
                    events = line.equalsIgnoreCase("[Events]");
                } else if (events && line.startsWith("Format:")) {
                    // substring(7) drops "Format:". The names keep their spaces and are trimmed
                    // when matched.
                    format = line.substring(7).split(",");
                } else if (events && format != null && line.startsWith("Dialogue:")) {
                    // Dialogue lines that come before a Format line are skipped.
                    SubtitleItem item = parseDialogue(format, line.substring(9));
                    if (item != null) {
                        result.add(item);
                    }
                }
            }
        } catch (IOException e) {
            Logger.warn("AssParser", "parse subtitle", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        // The sort is stable, so cues with equal starts keep their file order.
        result.sort(Comparator.comparingInt(SubtitleItem::getStartTime));
        return result;
    }

    private SubtitleItem parseDialogue(String[] format, String line) {
        // The limit stops splitting at format.length fields, so a Text field last in the Format
        // keeps its commas.
        String[] fields = line.split(",", format.length);
        if (fields.length < format.length) {
            return null;
        }
        SubtitleItem item = new SubtitleItem();
        try {
            for (int i = 0; i < format.length; i++) {
                String name = format[i].trim();
                if (name.equalsIgnoreCase("Start")) {
                    item.setStartTime(parseTime(fields[i].trim()));
                } else if (name.equalsIgnoreCase("End")) {
                    item.setEndTime(parseTime(fields[i].trim()));
                } else if (name.equalsIgnoreCase("Text")) {
                    // Brace tags such as {\b1} go first. Then \N and \n become newlines and \h
                    // becomes a space.
                    item.setText(fields[i].replaceAll("\\{[^}]*\\}", "").replace("\\N", "\n")
                            .replace("\\n", "\n").replace("\\h", " "));
                }
            }
        } catch (NumberFormatException e) {
            // A malformed time drops only this cue, and reading goes on with the next line.
            Logger.debug("AssParser", "parse time error", e);
            return null;
        }
        return item;
    }

    // h:mm:ss.cc, where cc are hundredths of a second
    private int parseTime(String time) {
        String[] parts = time.split("[:.]");
        // Example: 0:01:02.50 gives 60000 + 2000 + 50 * 10 = 62500 ms.
        return Integer.parseInt(parts[0]) * 3600000 + Integer.parseInt(parts[1]) * 60000
                + Integer.parseInt(parts[2]) * 1000 + Integer.parseInt(parts[3]) * 10;
    }
}
