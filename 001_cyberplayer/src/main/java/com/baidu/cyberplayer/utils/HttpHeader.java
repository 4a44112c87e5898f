/*
 * Holds one header name/value pair and scans header text line by line for the value of a named
 * header. The string and byte-array lookups both funnel into the reader version, which compares
 * names case-insensitively and stops at the first empty line, which ends the header block.
 */
package com.baidu.cyberplayer.utils;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

public class HttpHeader {
  private String    name;
  private String    value;

  public HttpHeader (String name, String value) {
    setName (name);
    setValue (value);
  }

  /**
   * Splits at the first colon and trims both sides, so "Content-Length: 42" gives name
   * "Content-Length" and value "42"; null input or a line without a colon leaves both empty.
   */
  public HttpHeader (String line) {
    setName ("");
    setValue ("");
    if (line == null)
      return;

    int pos = line.indexOf (':');
    if (pos < 0)
      return;

    String   key = line.substring (0, pos);
    String value = line.substring (pos + 1);
    setName (key.trim());
    setValue (value.trim());
  }

  public void setName (String name) { this.name = name; }
  public void setValue (String value) { this.value = value; }
  public String getName() { return name; }
  public String getValue() { return value; }
  public boolean hasName() {
    if (name != null) {
      if (name.length() > 0)
        return true;
    }
    return false;
  }

  /**
   * Returns the first matching value, or an empty string when nothing matches before an empty line
   * or the end of input, or when reading fails.
   */
  public static final String findHeaderValue (LineNumberReader reader, String name) {
    name = name.toUpperCase();
    try {
      String line = reader.readLine();
      while ((line != null) && (0 < line.length())) {
        HttpHeader header = new HttpHeader (line);
        if (header.hasName ()) {
          if (header.getName().toUpperCase().equals (name))
            return header.getValue();
          line = reader.readLine();
        } else {
          line = reader.readLine();
        }
      }
			return "";
    } catch (IOException e) {
      ErrorLogger.log (e);
    }
    return "";
  }

  public static final String findHeaderValue (String headers, String name) {
    StringReader sreader = new StringReader (headers);
    LineNumberReader reader = new LineNumberReader (sreader);
    return findHeaderValue (reader, name);
  }

  /**
   * The bytes are decoded with the platform default charset.
   */
  public static final String findHeaderValue (byte [] headers, String name) {
    return findHeaderValue (new String (headers), name);
  }

  /**
   * Gives 0 when the header is missing, empty or not a valid int, because parse failures are
   * swallowed.
   */
  public static final int findHeaderIntValue (byte [] headers, String name) {
    try {
      return Integer.parseInt (findHeaderValue (headers, name));
    } catch (Exception e) {
    }
		return 0;
  }
}
