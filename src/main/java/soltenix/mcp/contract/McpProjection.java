/*
 * Turns an MCP run result map into a redacted copy whose estimated compact JSON size stays within
 * MAX_JSON_BYTES. A needs_repair result goes to its own receipt builder. Any other result is
 * copied through redact and redactObject, which mask values under secret-looking keys and scrub
 * every string through redactText, a chain of pattern passes. size, quotedSize and characterSize
 * estimate escaped UTF-8 JSON bytes without whitespace. When the copy is too large, fit and
 * fitResult trim values in place, and a truncation marker records that something was cut.
 */
package soltenix.mcp.contract;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class McpProjection {

  public static final String MASK = "[redacted]";
  /**
   * Budget for the estimated JSON size, 16384 bytes.
   */
  public static final int MAX_JSON_BYTES = 16 * 1024;

  /**
   * Matched after normalize; these names stay visible even though several end in a secret suffix
   * such as token or auth.
   */
  private static final Set<String> PUBLIC_NAMES = Set.of("tokentype", "tokenid",
          "clientsecretexpiresat", "codechallenge", "pagetoken", "nextpagetoken", "synctoken",
          "continuationtoken", "isauth", "oauth");
  private static final Set<String> SECRET_NAMES = Set.of("authorization", "proxyauthorization", "cookie", "setcookie",
          "auth", "sig", "idtokenhint", "pwd", "authentication", "sessionid", "xsessionid", "key", "oauthrequest");
  /**
   * A normalized name ending in one of these, or in one of them plus s, is secret; for example,
   * refresh_token normalizes to refreshtoken and matches token.
   */
  private static final List<String> SECRET_SUFFIXES = List.of("token", "secret", "password", "passwd", "apikey",
          "accesskey", "signature", "credential", "assertion", "verifier", "privatekey", "auth");
  /**
   * Catches names such as signature2, which the suffix check misses because of the trailing
   * digits.
   */
  private static final Pattern NUMBERED_SIGNATURE = Pattern.compile(".*signature\\d+");
  /**
   * Masked only as URL query or fragment parameters, not as map keys or in free text.
   */
  private static final Set<String> URL_ONLY_NAMES = Set.of("code", "state", "ticket");
  /**
   * Matches credential-shaped substrings by prefix and shape. Group 1 keeps an auth scheme word
   * with its spacing and group 2 keeps a webhook path up to its secret part, so only what follows
   * them is masked.
   */
  private static final Pattern TOKENS = Pattern.compile("""
      (?i)(\\bBearer[ \\t+]+)[a-z0-9._~+/=-]+|(?<![a-z0-9_])(?:ntn_|xox[a-z]{1,4}-|xapp-|gh[pousr]_|github_pat_|glpat-|ya29\\.|GOCSPX-)[a-z0-9_./-]++|(?<![a-z0-9_])1//[a-z0-9_./-]{20,}+|(?<![a-z0-9_])(?:secret_|sk-)[a-z0-9_-]{16,}+|AIza[0-9a-z_-]{35}|AKIA[0-9a-z]{16}|(?<![a-z0-9_])avh1_[a-z0-9_-]{43}|(?<![a-z0-9_])avrpt_[a-z0-9_-]++|(?<![a-z0-9_])(?:avr1|avm1|avoa1|avor1)\\.[a-z0-9_-]++\\.[a-z0-9_-]++|(?<![a-z0-9_-])eyJ[a-z0-9_-]*+\\.eyJ[a-z0-9_-]++(?:\\.[a-z0-9_-]++)?|((?:hooks\\.slack\\.com/(?:services|triggers|workflows)|(?:(?:canary|ptb)\\.)?discord(?:app)?\\.com/api(?:/v\\d+)?/webhooks/\\d+)/)[a-z0-9_/-]++|-----BEGIN [A-Z ]{0,20}PRIVATE KEY-----[\\s\\S]*?(?:-----END [A-Z ]{0,20}PRIVATE KEY-----|\\z)|\\bBasic[ \\t]+(?!realm=|authentication\\b)[a-z0-9+/=]{8,}+(?![a-z0-9+/=])|(?<![a-z0-9])4/0[a-z0-9_-]{20,}+""");
  /**
   * Keeps the parameter name and its equals sign, raw or percent-encoded once or twice, and masks
   * the value.
   */
  private static final Pattern OAUTH_REQUEST = Pattern.compile("(?i)(oauth_request(?:=|%3d|%253d))[a-z0-9_-]++");
  private static final Pattern URL = Pattern.compile("(?i)\\b[a-z][a-z0-9+.-]*://[^\\s<>\"']+");
  /**
   * The scheme is captured so that userinfo before @ can be replaced while the scheme survives.
   */
  private static final Pattern USERINFO = Pattern.compile("(?i)^([a-z][a-z0-9+.-]*://)[^/?#@]+@");
  /**
   * Matches one name=value after ?, & or #; the name may hold percent escapes, which redactUrl
   * decodes before testing it.
   */
  private static final Pattern QUERY = Pattern.compile("""
      ([?&#])((?:[\\w.\\[\\]-]|%[0-9a-fA-F]{2})++)=([^&#]*)""");
  /**
   * Matches name=value or name: value in free text, allowing a quote after the name and a single-
   * or double-quoted value with backslash escapes; the lookbehind prevents a match starting inside
   * a longer word.
   */
  private static final Pattern NAMED_VALUE = Pattern.compile("""
      (?<![\\w%-])([\\w-]++)["']?[ \\t]*([=:])[ \\t]*("(?:\\\\.|[^"\\\\])*"|'(?:\\\\.|[^'\\\\])*'|[^\\s,;}"'&]+)""");

  private McpProjection() {
  }

  public static Map<String, Object> project(Map<String, ?> result) {
    return project(result, false);
  }

  public static Map<String, Object> project(Map<String, ?> result, boolean upstreamTruncated) {
    // A needs_repair status that comes with a repair map skips the generic path entirely.
    if (McpRunStatus.needs_repair.name().equals(result.get("status")) && result.get("repair") instanceof Map) {
      return projectRepair(result, (Map<?, ?>) result.get("repair"));
    }
    Map<String, Object> projected = redactObject(result);
    // Results that carry outputs mark truncation as outputsTruncated; the others use truncated.
    String marker = result.containsKey("outputs") || result.containsKey("outputsTruncated")
            ? "outputsTruncated" : "truncated";
    if (upstreamTruncated || Boolean.TRUE.equals(result.get("truncated"))) {
      projected.put(marker, true);
    }
    if (size(projected) <= MAX_JSON_BYTES) {
      return projected;
    }
    // The marker is set before fitting, so fitResult places it first and it appears in every
    // oversized answer.
    projected.put(marker, true);
    return fitResult(projected, marker);
  }

  /**
   * Builds a fixed-shape receipt: run_id, status, terminal false, next choose_repair, and a repair
   * card holding heal_id and candidates. String fields first go in as empty placeholders and are
   * queued as RepairText, so the structure is sized first and the text is filled in afterward
   * within whatever room remains.
   */
  private static Map<String, Object> projectRepair(Map<String, ?> result, Map<?, ?> repair) {
    Map<String, Object> receipt = new LinkedHashMap<>();
    receipt.put("run_id", result.get("run_id"));
    receipt.put("status", McpRunStatus.needs_repair.name());
    receipt.put("terminal", false);
    receipt.put("next", "choose_repair");
    Map<String, Object> card = new LinkedHashMap<>();
    card.put("heal_id", repair.get("heal_id"));
    List<Map<String, Object>> candidates = new ArrayList<>();
    card.put("candidates", candidates);
    receipt.put("repair", card);
    // Assumed truncated until the end shows that nothing was cut.
    receipt.put("truncated", true);
    List<RepairText> text = new ArrayList<>();
    copyRepairFields(repair, card, Set.of("heal_id", "candidates"), text);
    List<?> entries = repair.get("candidates") instanceof List<?> list ? list : List.of();
    for (Object item : entries) {
      // Entries that are not maps, or that lack a string id, are skipped and still count as
      // truncation, because the list sizes then differ.
      if (!(item instanceof Map<?, ?> fields) || !(fields.get("id") instanceof String)) {
        continue;
      }
      Map<String, Object> candidate = new LinkedHashMap<>();
      candidate.put("id", fields.get("id"));
      List<RepairText> candidateText = new ArrayList<>();
      copyRepairFields(fields, candidate, Set.of("id"), candidateText);
      candidates.add(candidate);
      // A candidate whose skeleton overflows the budget is removed again and its text is dropped;
      // later, smaller candidates may still fit.
      if (size(receipt) > MAX_JSON_BYTES) {
        candidates.remove(candidates.size() - 1);
      } else {
        text.addAll(candidateText);
      }
    }
    // room is the budget left for string contents after every placeholder's two quote bytes are
    // counted.
    int room = MAX_JSON_BYTES - (int) size(receipt);
    boolean truncated = Boolean.TRUE.equals(result.get("truncated")) || entries.size() != candidates.size();
    // Shortest strings go first, and each gets an equal share of what is left, so space a short
    // string does not use rolls over to longer ones. For example, with room 100 and contents of
    // 10, 40 and 200 bytes, the first gets 33 and uses 10, leaving 90. The second gets 45 and uses
    // 40. The last gets 50 and is cut to 50.
    text.sort(Comparator.comparingLong(field -> quotedSize(field.value)));
    for (int i = 0; i < text.size(); i++) {
      RepairText field = text.get(i);
      String fitted = (String) fit(field.value, 2 + room / (text.size() - i));
      field.target.put(field.name, fitted);
      room -= (int) quotedSize(fitted) - 2;
      // Any shortened text sets the flag.
      truncated |= !fitted.equals(field.value);
    }
    if (!truncated) {
      receipt.remove("truncated");
    }
    return receipt;
  }

  /**
   * Copies only string and boolean fields whose keys are not reserved; other value types are
   * dropped. Keys must be strings, because the cast throws otherwise. String keys are scrubbed
   * with redactText. String values under secret names become MASK and the rest are scrubbed. The
   * target holds an empty string until projectRepair fills it.
   */
  private static void copyRepairFields(Map<?, ?> source, Map<String, Object> target, Set<String> reserved,
      List<RepairText> text) {
    source.forEach((rawKey, value) -> {
      String key = (String) rawKey;
      if (reserved.contains(key)) {
        return;
      }
      if (value instanceof String) {
        String safeKey = redactText(key);
        target.put(safeKey, "");
        text.add(new RepairText(target, safeKey, secretName(normalize(key)) ? MASK : redactText((String) value)));
      } else if (value instanceof Boolean) {
        target.put(key, value);
      }
    });
  }

  /**
   * A pending string write: the target map, the key, and the full redacted value before fitting.
   */
  private static final class RepairText {
    final Map<String, Object> target;
    final String name;
    final String value;

    RepairText(Map<String, Object> target, String name, String value) {
      this.target = target;
      this.name = name;
      this.value = value;
    }
  }

  @SuppressWarnings("unchecked")
  private static Object redact(Object value) {
    if (value instanceof Map) {
      return redactObject((Map<?, ?>) value);
    }
    if (value instanceof List) {
      List<Object> redacted = new ArrayList<>();
      for (Object element : (List<?>) value) {
        redacted.add(redact(element));
      }
      return redacted;
    }
    return value instanceof String ? redactText((String) value) : value;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> redactObject(Map<?, ?> source) {
    // A field that describes a password input, through type password or a secret-looking name,
    // also has its default and options masked, although those keys are not secret names.
    Object name = source.get("name");
    boolean sensitiveInput = "password".equalsIgnoreCase(String.valueOf(source.get("type")))
            || name instanceof String && secretName(normalize((String) name));
    Map<String, Object> result = new LinkedHashMap<>();
    source.forEach((rawKey, value) -> {
      String key = (String) rawKey;
      boolean sensitiveDefault = sensitiveInput && ("default".equals(key) || "options".equals(key));
      // Keys are scrubbed too. A secret key gets MASK in place of its whole value, however deeply
      // nested. Keys that scrub to the same text collapse into one entry, and the later one wins.
      result.put(redactText(key), sensitiveDefault || secretName(normalize(key)) ? MASK : redact(value));
    });
    return result;
  }

  /**
   * Keeps only letters and digits, lowercased, so Api-Key, api_key and APIKEY all become apikey.
   */
  private static String normalize(String name) {
    StringBuilder normalized = new StringBuilder();
    name.codePoints().filter(Character::isLetterOrDigit)
            .forEach(c -> normalized.appendCodePoint(Character.toLowerCase(c)));
    return normalized.toString();
  }

  private static boolean secretName(String name) {
    // Exemptions are checked first, so for example token_type and access_token_expires_in stay
    // visible despite the token suffix.
    if (PUBLIC_NAMES.contains(name) || name.endsWith("tokenexpiresin")
            || name.endsWith("tokenexpiresat")) {
      return false;
    }
    if (SECRET_NAMES.contains(name) || NUMBERED_SIGNATURE.matcher(name).matches()) {
      return true;
    }
    for (String suffix : SECRET_SUFFIXES) {
      if (name.endsWith(suffix) || name.endsWith(suffix + "s")) {
        return true;
      }
    }
    return false;
  }

  private static String redactText(String text) {
    // The order matters: oauth_request values first, then whole URLs, then token shapes anywhere,
    // and name=value pairs last, whose values may already be MASK by then.
    String handles = OAUTH_REQUEST.matcher(text)
            .replaceAll(match -> Matcher.quoteReplacement(match.group(1) + MASK));
    String urls = URL.matcher(handles).replaceAll(match -> Matcher.quoteReplacement(redactUrl(match.group())));
    String tokens = TOKENS.matcher(urls).replaceAll(match -> {
      // Keeps whichever prefix group matched, so only the credential itself is replaced.
      String prefix = match.group(1) != null ? match.group(1) : match.group(2);
      return Matcher.quoteReplacement((prefix == null ? "" : prefix) + MASK);
    });
    return NAMED_VALUE.matcher(tokens).replaceAll(match -> {
      String name = normalize(match.group(1));
      String value = match.group(3);
      if (!secretName(name)) {
        return Matcher.quoteReplacement(match.group());
      }
      // Here the captured value is only the scheme word, because the space stops it; the TOKENS
      // pass has already masked what follows, so the pair is left as is.
      if (name.equals("authorization") && value.equalsIgnoreCase("Bearer")) {
        return Matcher.quoteReplacement(match.group());
      }
      // The name, quote, separator and spacing before the value are kept verbatim; a quoted value
      // keeps its quotes around MASK.
      String prefix = match.group().substring(0, match.start(3) - match.start());
      // value is never empty, because each alternative of group 3 needs at least one character.
      char first = value.charAt(0);
      String replacement = first == '"' || first == '\'' ? first + MASK + first : MASK;
      return Matcher.quoteReplacement(prefix + replacement);
    });
  }

  private static String redactUrl(String url) {
    // Replaces the user:password part before @ with MASK.
    String redacted = USERINFO.matcher(url).replaceFirst("$1" + MASK + "@");
    int queryStart = redacted.indexOf('?');
    int fragmentStart = redacted.indexOf('#');
    // The parameter search starts at whichever of ? and # comes first, so path segments are never
    // read as parameters; with neither present, only userinfo is scrubbed.
    int start = queryStart < 0 ? fragmentStart
            : fragmentStart < 0 ? queryStart : Math.min(queryStart, fragmentStart);
    if (start < 0) {
      return redacted;
    }
    // replaceAll resets any region, so the matcher reads only the text from start onward.
    Matcher parameters = QUERY.matcher(redacted.substring(start));
    return redacted.substring(0, start) + parameters.replaceAll(match -> {
      // Names are percent-decoded before normalizing, so access%5Ftoken is still caught; the
      // original encoded name is kept and only the value is replaced.
      String name = normalize(URLDecoder.decode(match.group(2), StandardCharsets.UTF_8));
      return Matcher.quoteReplacement(secretName(name) || URL_ONLY_NAMES.contains(name)
              ? match.group(1) + match.group(2) + "=" + MASK : match.group());
    });
  }

  /**
   * Rebuilds an oversized result in passes. The marker and the status fields go in first, whole if
   * they fit. Every other field except screenshot then goes in as an empty placeholder of its
   * type. Each kept field is then grown back as far as the remaining room allows, and screenshot
   * is added last, and only whole. This keeps identity and status first, and keeps every field
   * that fits as an empty value.
   */
  private static Map<String, Object> fitResult(Map<String, Object> values, String marker) {
    Map<String, Object> result = new LinkedHashMap<>();
    result.put(marker, true);
    for (String field : List.of("run_id", "status", "terminal", "outputsAvailable",
        "errorCode", "stopResult", "truncated")) {
      // The containsKey check skips a field whose name equals the marker already placed.
      if (values.containsKey(field) && !result.containsKey(field)) {
        putIfFits(result, field, values.get(field));
      }
    }
    values.forEach((key, value) -> {
      if (!result.containsKey(key) && !"screenshot".equals(key)) {
        putIfFits(result, key, empty(value));
      }
    });
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      String field = entry.getKey();
      if (result.containsKey(field)) {
        // Room for this field is the free budget plus what its placeholder already uses.
        int room = MAX_JSON_BYTES - (int) size(result) + (int) size(result.get(field));
        result.put(field, fit(entry.getValue(), room));
      }
    }
    if (values.containsKey("screenshot")) {
      putIfFits(result, "screenshot", values.get("screenshot"));
    }
    return result;
  }

  private static void putIfFits(Map<String, Object> result, String key, Object value) {
    // Cost of adding an entry: a comma unless the map is empty, plus the quoted key, the colon and
    // the size of the value.
    if (size(result) + (result.isEmpty() ? 0 : 1) + quotedSize(key) + 1 + size(value) <= MAX_JSON_BYTES) {
      result.put(key, value);
    }
  }

  /**
   * Returns the smallest value of the same JSON type; anything else becomes null, which sizes as 4
   * bytes.
   */
  private static Object empty(Object value) {
    if (value instanceof Map<?, ?>) {
      return Map.of();
    }
    if (value instanceof List<?>) {
      return List.of();
    }
    if (value instanceof String) {
      return "";
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private static Object fit(Object value, int room) {
    // Returns the value unchanged if it fits in room bytes; otherwise returns a shortened value of
    // the same type.
    if (size(value) <= room) {
      return value;
    }
    if (value instanceof String) {
      String text = (String) value;
      int end = 0;
      // Two bytes are reserved for the quotes, and whole code points are added while their escaped
      // size fits, so a surrogate pair is never split.
      int remaining = room - 2;
      while (end < text.length()) {
        int bytes = characterSize(text, end);
        if (bytes > remaining) {
          break;
        }
        remaining -= bytes;
        end += Character.charCount(text.codePointAt(end));
      }
      return text.substring(0, end);
    }
    if (value instanceof List) {
      // Lists keep only the leading items that fit whole, stopping at the first one that does not;
      // items are never shortened.
      List<Object> prefix = new ArrayList<>();
      long remaining = room - 2;
      for (Object item : (List<Object>) value) {
        long cost = size(item) + (prefix.isEmpty() ? 0 : 1);
        if (cost > remaining) {
          break;
        }
        prefix.add(item);
        remaining -= cost;
      }
      return prefix;
    }
    if (value instanceof Map) {
      Map<String, Object> prefix = new LinkedHashMap<>();
      int remaining = room - 2;
      // Skips an entry whose key plus empty value cannot fit, otherwise fits its value recursively
      // into what remains; later, smaller entries can still be added.
      for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
        String key = entry.getKey();
        long overhead = quotedSize(key) + 1 + (prefix.isEmpty() ? 0 : 1);
        if (overhead + size(empty(entry.getValue())) > remaining) {
          continue;
        }
        Object fitted = fit(entry.getValue(), remaining - (int) overhead);
        prefix.put(key, fitted);
        remaining -= (int) (overhead + size(fitted));
      }
      return prefix;
    }
    // An oversized number or boolean becomes null.
    return null;
  }

  @SuppressWarnings("unchecked")
  private static long size(Object value) {
    // Counts braces or brackets, one separator between items, quoted keys with colons, strings
    // through quotedSize, and anything else as the length of String.valueOf. For example, {"a":1}
    // gives 2 + (3 + 2 + 1) - 1 = 7.
    if (value instanceof Map) {
      long bytes = 2;
      for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
        bytes += quotedSize(entry.getKey()) + 2 + size(entry.getValue());
      }
      return bytes - (((Map<?, ?>) value).isEmpty() ? 0 : 1);
    }
    if (value instanceof List) {
      long bytes = 2;
      for (Object item : (List<Object>) value) {
        bytes += size(item) + 1;
      }
      return bytes - (((List<?>) value).isEmpty() ? 0 : 1);
    }
    return value instanceof String ? quotedSize((String) value) : String.valueOf(value).length();
  }

  private static long quotedSize(String text) {
    long bytes = 2;
    for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
      bytes += characterSize(text, i);
    }
    return bytes;
  }

  private static int characterSize(String text, int offset) {
    int codePoint = text.codePointAt(offset);
    // Escaped UTF-8 size of one code point: 2 for quote, backslash, the short control escapes and
    // a / after <; 6 for other control characters, C1 controls, the U+2000 to U+20FF block and
    // unpaired surrogates; otherwise the UTF-8 length.
    if (codePoint == '"' || codePoint == '\\' || "\b\t\n\f\r".indexOf(codePoint) >= 0
            || codePoint == '/' && offset > 0 && text.charAt(offset - 1) == '<') {
      return 2;
    }
    if (codePoint < 0x20
            || codePoint >= 0x80 && codePoint < 0xA0
            || codePoint >= 0x2000 && codePoint < 0x2100
            || codePoint >= 0xD800 && codePoint < 0xE000) {
      return 6;
    }
    if (codePoint < 0x80) {
      return 1;
    }
    if (codePoint < 0x800) {
      return 2;
    }
    // Code points above U+FFFF take four bytes and advance two chars in the calling loops.
    return codePoint < 0x10000 ? 3 : 4;
  }
}
