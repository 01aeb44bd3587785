/*
 * Recursive-descent JSON parser producing LinkedHashMap for objects, ArrayList for arrays, String,
 * Boolean, Double and null. A Parser holds the text and one cursor; each parse method starts at
 * the cursor and leaves it just past what it consumed. All syntax errors surface as
 * IllegalArgumentException, NumberFormatException included, which callers such as
 * BatchResponseCodec wrap.
 */
package com.meltatix.server.internal.codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Small JSON decoder for transport responses. */
public final class JsonDecoder {
  private JsonDecoder() {}

  public static Object decode(String json) {
    // Each call gets its own Parser, so no cursor state is shared between calls or threads.
    return new Parser(json).parse();
  }

  private static final class Parser {
    private final String value;
    private int index;

    Parser(String value) {
      this.value = value;
    }

    Object parse() {
      skipWhitespace();
      Object parsed = parseValue();
      skipWhitespace();
      // The whole input must be one value; {} followed by x fails here.
      if (index != value.length()) throw new IllegalArgumentException("trailing JSON content");
      return parsed;
    }

    private Object parseValue() {
      skipWhitespace();
      if (index >= value.length()) throw new IllegalArgumentException("unexpected end of JSON");
      char ch = value.charAt(index);
      if (ch == '{') return parseObject();
      if (ch == '[') return parseArray();
      if (ch == '"') return parseString();
      // Literals are matched by prefix, so trueX consumes true and then fails at the
      // trailing-content or separator check.
      if (value.startsWith("true", index)) { index += 4; return Boolean.TRUE; }
      if (value.startsWith("false", index)) { index += 5; return Boolean.FALSE; }
      if (value.startsWith("null", index)) { index += 4; return null; }
      // Input matching nothing else lands here; with no number characters the literal is empty and
      // Long.parseLong throws NumberFormatException.
      return parseNumber();
    }

    private Map<String, Object> parseObject() {
      Map<String, Object> out = new LinkedHashMap<>();
      // Skips the opening brace that parseValue already saw.
      index++;
      skipWhitespace();
      if (take('}')) return out;
      while (true) {
        skipWhitespace();
        // Keys must be quoted; parseString's expect rejects a bare key.
        String key = parseString();
        skipWhitespace();
        expect(':');
        // A duplicate key overwrites the earlier value but keeps the key's first position in the
        // map.
        out.put(key, parseValue());
        skipWhitespace();
        if (take('}')) return out;
        // After a value only a comma or closing brace may follow; for a trailing comma before },
        // the next parseString fails on expect.
        expect(',');
      }
    }

    private List<Object> parseArray() {
      List<Object> out = new ArrayList<>();
      index++;
      skipWhitespace();
      if (take(']')) return out;
      while (true) {
        out.add(parseValue());
        skipWhitespace();
        if (take(']')) return out;
        expect(',');
      }
    }

    private String parseString() {
      expect('"');
      StringBuilder out = new StringBuilder();
      while (index < value.length()) {
        char ch = value.charAt(index++);
        if (ch == '"') return out.toString();
        if (ch != '\\') {
          // Raw characters below 0x20 must arrive escaped; a literal newline inside a string
          // fails.
          if (ch < 0x20) throw new IllegalArgumentException("unescaped JSON control character");
          out.append(ch);
          continue;
        }
        if (index >= value.length()) throw new IllegalArgumentException("invalid JSON escape");
        char escaped = value.charAt(index++);
        if (escaped == 'b') out.append('\b');
        else if (escaped == 'f') out.append('\f');
        else if (escaped == 'n') out.append('\n');
        else if (escaped == 'r') out.append('\r');
        else if (escaped == 't') out.append('\t');
        else if (escaped == 'u') out.append(parseUnicodeEscape());
        else if (escaped == '"' || escaped == '\\' || escaped == '/') out.append(escaped);
        else throw new IllegalArgumentException("invalid JSON escape");
      }
      throw new IllegalArgumentException("unterminated JSON string");
    }

    private char parseUnicodeEscape() {
      if (index + 4 > value.length()) throw new IllegalArgumentException("invalid JSON unicode escape");
      int result = 0;
      for (int i = 0; i < 4; i++) {
        int digit = Character.digit(value.charAt(index++), 16);
        if (digit < 0) throw new IllegalArgumentException("invalid JSON unicode escape");
        // Four hex digits fold into one value: 0, 0, e, 9 gives ((0*16+0)*16+14)*16+9 = 233.
        result = (result << 4) | digit;
      }
      return (char) result;
    }

    /** Numbers are always returned as doubles; integer literals are parsed as longs first. */
    private Number parseNumber() {
      int start = index;
      while (index < value.length() && "-0123456789.eE+".indexOf(value.charAt(index)) >= 0) index++;
      String literal = value.substring(start, index);
      if (literal.indexOf('.') >= 0 || literal.indexOf('e') >= 0 || literal.indexOf('E') >= 0) {
        return Double.valueOf(literal);
      }
      // Integers go through long first, so 200 becomes 200.0, and a literal beyond the long range
      // throws NumberFormatException.
      return (double) Long.parseLong(literal);
    }

    private void skipWhitespace() {
      while (index < value.length() && Character.isWhitespace(value.charAt(index))) index++;
    }

    private void expect(char ch) {
      if (!take(ch)) throw new IllegalArgumentException("expected '" + ch + "'");
    }

    private boolean take(char ch) {
      // take consumes a character only when it matches, so a failed take leaves the cursor
      // unchanged for the caller's next check.
      if (index < value.length() && value.charAt(index) == ch) {
        index++;
        return true;
      }
      return false;
    }
  }
}
