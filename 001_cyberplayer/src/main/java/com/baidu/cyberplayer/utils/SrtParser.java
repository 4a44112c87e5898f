/*
 * Reads an SRT subtitle file into a list of SubtitleItem entries with start and end times in
 * milliseconds and markup-free text. parseFile first picks a charset from up to the first 1024
 * bytes via detectEncoding, then scans lines: a line holding an hh:mm:ss,mmm timestamp is parsed
 * by parseTimeLine, and the lines after it up to a blank line become that item's text after
 * removeMarkup. Lines without a timestamp, such as cue numbers, are skipped, and an exception ends
 * parsing with whatever items were collected so far.
 */
package com.baidu.cyberplayer.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SrtParser extends SubtitleParser {

    public SrtParser() {
    }

    @Override
    public List<SubtitleItem> parse(String path) {
        return parseFile(new File(path));
    }

    public List<SubtitleItem> parseFile(File file) {
        String encode = "utf-8";
        List<SubtitleItem> result = new ArrayList<SubtitleItem>();

        try {
            encode = detectEncoding(file);
            BufferedReader br = null;

            try {
                br = new BufferedReader(new InputStreamReader(
                            new FileInputStream(file), encode), 192 * 1024);
                SubtitleItem item = null;
                String line = null;
                Pattern SRT_TIME_MATCHER = Pattern
                                           .compile("\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d");

                while ((line = br.readLine()) != null) {
                    // find() matches anywhere in the line, so a line like "00:00:01,000 -->
                    // 00:00:02,500" starts an item while cue-number lines fall through.
                    if (SRT_TIME_MATCHER.matcher(line).find()) {
                        try {
                            // A malformed timestamp is logged and only that line is skipped; the
                            // text lines after it are then scanned as ordinary lines.
                            item = parseTimeLine(line);
                        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                            Logger.debug("SrtParser",
                                         "paseTime error", e);
                            continue;
                        }

                        // The first text line is taken unconditionally; if it is empty the cue has
                        // no text and that blank line ends it, otherwise further lines are joined
                        // with newlines until a blank line or end of file.
                        String text = br.readLine();
                        StringBuilder sb = new StringBuilder(text);
                        line = text.isEmpty() ? text : br.readLine();

                        while (!"".equals(line) && line != null) {
                            sb.append("\n").append(line);
                            line = br.readLine();
                        }

                        sb = removeMarkup(sb);
                        item.setText(sb.toString());
                        result.add(item);
                    }
                }
            } catch (IOException io) {
                Logger.warn("SrtParser",
                            "parse subtitle", io);
            } finally {
                if (br != null)
                    try {
                        br.close();
                    } catch (IOException io) {
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // Strips {...} and <...> formatting tags from the subtitle text.
    private StringBuilder removeMarkup(final StringBuilder text) {
        final String CURLY_START = "{";
        final String CURLY_END = "}";

        final String ANGLE_START = "<";
        final String ANGLE_END = ">";

        int start, end = 0;
        // Each pass deletes the first brace pair, closing brace included, so "{\an8}Hi" becomes
        // "Hi"; an opening brace with no later closing one stops the loop instead of spinning.
        while ((start = text.indexOf(CURLY_START)) != -1) {
            end = text.indexOf(CURLY_END, start);

            if (end > start) {
                text.delete(start, end + 1);
            } else {
                break;
            }
        }

        // Angle tags are removed the same way after braces, so "<i>Hi</i>" becomes "Hi"; since the
        // search always restarts at the first '<', an unmatched one stops all further angle
        // stripping.
        while ((start = text.indexOf(ANGLE_START)) != -1) {
            end = text.indexOf(ANGLE_END, start);

            if (end > start) {
                text.delete(start, end + 1);
            } else {
                break;
            }
        }

        return text;
    }

    /**
     * Reads fixed-width fields: skips to the first digit, takes two digits each for hours, minutes
     * and seconds with one separator after each, then three for milliseconds; "00:01:02,345" gives
     * 345 + 2*1000 + 1*60000 = 62345 ms. Lines too short for this throw
     * StringIndexOutOfBoundsException, which parseFile catches together with
     * NumberFormatException.
     */
    private SubtitleItem parseTimeLine(final String timeText) throws NumberFormatException {
        SubtitleItem item = new SubtitleItem();

        int start = 0;
        while (start < timeText.length() && !Character.isDigit(timeText.charAt(start))) {
            start++;
        }

        int end = start + 2;
        int hours = Integer.valueOf(timeText.substring(start, end));
        start = end + 1;

        end = start + 2;
        int minutes = Integer.valueOf(timeText.substring(start, end));
        start = end + 1;

        end = start + 2;
        int seconds = Integer.valueOf(timeText.substring(start, end));
        start = end + 1;

        end = start + 3;
        int milliseconds = Integer.valueOf(timeText.substring(start, end));
        item.setStartTime(milliseconds + seconds * 1000 + minutes * 60 * 1000 + (hours * 60 * 60 * 1000));

        // Skips the character after the start milliseconds, then every non-digit, such as " --> ",
        // to reach the end time.
        start = end + 1;
        // Read end time
        while (start < timeText.length() && !Character.isDigit(timeText.charAt(start))) {
            start++;
        }

        end = start + 2;
        hours = Integer.valueOf(timeText.substring(start, end));
        start = end + 1;

        end = start + 2;
        minutes = Integer.valueOf(timeText.substring(start, end));
        start = end + 1;

        end = start + 2;
        seconds = Integer.valueOf(timeText.substring(start, end));
        start = end + 1;

        // The end milliseconds take however many digits follow, and none gives 0, so ",5" reads as
        // 5 ms rather than 500.
        end = start;
        while (end < timeText.length() && Character.isDigit(timeText.charAt(end))) {
            end++;
        }

        if (start == end) {
            milliseconds = 0;
        } else {
            milliseconds = Integer.valueOf(timeText.substring(start, end));
        }
        item.setEndTime(milliseconds + seconds * 1000 + minutes * 60 * 1000 + (hours * 60 * 60 * 1000));

        return item;
    }

    /**
     * Reads at most 1024 bytes into a 1025-byte buffer, so any unread tail stays zero, and passes
     * the whole buffer to the detector; if reading fails, "utf-8" is returned.
     */
    public String detectEncoding(File file) throws IOException {
        String defaultCharset = "utf-8";

        FileInputStream fileInputStream = null;
        BufferedInputStream bufferedInputStream = null;

        try {
            fileInputStream = new FileInputStream(file);
            bufferedInputStream = new BufferedInputStream(fileInputStream);

            long length = file.length() > 1024 ? 1024 : file.length();
            byte[] firstBytes = new byte[1025];
            bufferedInputStream.read(firstBytes, 0, (int) length);

            defaultCharset = CharsetResolver.resolve(new DefaultCharsetDetector()
                                   .detect(firstBytes));

            // A detector result of ASCII is replaced by GBK and OTHER by UTF-8; any other name is
            // returned as resolved.
            if (defaultCharset.equalsIgnoreCase("ASCII")) {
                defaultCharset = "GBK";
            } else if (defaultCharset.equalsIgnoreCase("OTHER")) {
                defaultCharset = "UTF-8";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }

            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
        }

        return defaultCharset;
    }
}
