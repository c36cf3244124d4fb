/*
 * Splits a string on a single delimiter character, returning one token per nextToken call and
 * keeping empty tokens between adjacent delimiters. A delimiter preceded by the escape character
 * stays in the token and the escape character is removed. position marks where the next token
 * starts, and a trailing delimiter yields no extra empty token.
 */
package com.torsavio.syncml.sdk.utils;

import java.util.NoSuchElementException;

public final class StringTokenizerStrict {
  private final String str;
  private final char delimiter;
  private final char escape;
  private int position, maxPosition;

  public StringTokenizerStrict(String str, char delimiter, char escape) {
    this.str = str;
    this.delimiter = delimiter;
    this.escape = escape;
    position = 0;
    maxPosition = str.length();
  }
  public StringTokenizerStrict(String str, char delimiter) {
    this(str, delimiter, '\0');
  }

  public final String nextToken() {
    if (position >= maxPosition) throw new NoSuchElementException();
    int from = position;
    int start = position;
    StringBuffer translated = null;
    int pos;
    for (pos = from; pos < maxPosition; pos++) {
      if (str.charAt(pos) == delimiter) if ((pos == 0) || (str.charAt(pos - 1) != escape))
        break;
      else {
        if (translated == null) translated = new StringBuffer();
        // With a backslash as escape, a\,b,c gives a,b and then c.
        translated.append(str.substring(start, pos - 1)).append(str.charAt(pos));
        start = pos + 1;
      }
    }
    String token;
    if (translated == null) token = str.substring(from, pos);
    else token = translated.append(str.substring(start, pos)).toString();
    position = pos + 1;
    return token;
  }

  public final boolean hasMoreTokens() {
    return !(position >= maxPosition);
  }

}
