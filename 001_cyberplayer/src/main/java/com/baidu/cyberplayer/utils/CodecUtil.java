package com.baidu.cyberplayer.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests, stream reading and device facts (CPU, ability) used by the player, the licence check and
 * the statistics. Also known in the other parts as DeviceUtils, MediaIdUtil, MediaUtils and
 * StreamUtil; the second names of the members below are the forms those parts call.
 */
public final class CodecUtil {

    /** cpu信息结构体，包括类型、核个数和最大频率(MHz) */
    public static class CpuInfo {
        public String type = "unknown";
        public int count = 0;
        /**
         * 0 means unknown, and getDeviceAbility then returns 0.
         */
        public int maxFreq = 0;
    }

    private CodecUtil() {
    }

    /** Lower-case hex MD5 of the UTF-8 text; null for null. */
    public static String hash(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // The mask makes the byte unsigned, so -1 prints as ff, not ffffffff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm or encoding gives null, the same as a null input, so callers
            // cannot tell them apart.
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Same result as hash.
     */
    public static String digest(String text) {
        return hash(text);
    }

    /** The same media path always gives the same id. */
    public static String getMediaId(String path) {
        return hash(path);
    }

    /** Reads the whole stream as UTF-8 text; null when reading fails. The stream is not closed. */
    public static String readString(InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads until end of stream. A stream that never ends blocks here.
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Bytes that are not valid UTF-8 become replacement characters rather than an error.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isNetworkUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Reads /proc/cpuinfo and the cpufreq entries under /sys; what they don't give falls back to
     * the JVM's processor count and os.arch, and a maximum frequency of 0 (unknown).
     */
    public static CpuInfo getCpuInfo() {
        CpuInfo info = new CpuInfo();
        int processors = 0;
        String model = null;
        double mhz = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                // The line is split at its first colon. For the model, the first non-empty value
                // of either key wins.
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                // Each "processor" line counts one logical CPU.
                if (key.equals("processor")) {
                    processors++;
                } else if (model == null && (key.equals("model name") || key.equals("Processor"))
                        && value.length() > 0) {
                    model = value;
                } else if (key.equals("cpu MHz")) {
                    try {
                        // Keeps the highest "cpu MHz" over all cores. An unparsable value is
                        // skipped.
                        mhz = Math.max(mhz, Double.parseDouble(value));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        info.type = model != null ? model : System.getProperty("os.arch", "unknown");
        info.count = processors > 0 ? processors : Runtime.getRuntime().availableProcessors();
        int maxKHz = 0;
        // cpufreq gives kHz and the highest over the counted cores is kept. For example, 1800000
        // becomes 1800 MHz below.
        for (int i = 0; i < info.count; i++) {
            maxKHz = Math.max(maxKHz, readInt("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq"));
        }
        // Falls back to the cpuinfo MHz, truncated, when no cpufreq entry could be read.
        info.maxFreq = maxKHz > 0 ? maxKHz / 1000 : (int) mhz;
        return info;
    }

    private static int readInt(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            // A missing file, an empty file (null line) or text that is not a number all give 0.
            return Integer.parseInt(reader.readLine().trim());
        } catch (Exception e) {
            return 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Ability in (0, 1]: the smaller of the CPU's share of 4 cores at 1.5 GHz and the screen's share
     * of 1280x720. 0 when the CPU or the screen is unknown.
     */
    public static double getDeviceAbility(CpuInfo cpu, int screenWidth, int screenHeight) {
        if (cpu == null || cpu.count <= 0 || cpu.maxFreq <= 0 || screenWidth <= 0 || screenHeight <= 0) {
            return 0.0;
        }
        // Example: 4 cores at 1800 MHz give 7200 / 6000, which is capped at 1.0. 2 cores at 1200
        // MHz give 0.4.
        double cpuShare = Math.min(1.0, cpu.count * (double) cpu.maxFreq / (4 * 1500));
        // 1920x1080 is capped at 1.0. 960x540 gives 518400 / 921600 = 0.5625.
        double screenShare = Math.min(1.0, (double) screenWidth * screenHeight / (1280 * 720));
        return Math.min(cpuShare, screenShare);
    }
}
