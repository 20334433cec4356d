/*
 * Checks that projected results are redacted, fit the 16 KiB budget with the right truncation
 * marker, and that needs_repair results become receipts that say when they were cut.
 */
package soltenix.mcp.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class McpProjectionTest {

  private static final String MASK = McpProjection.MASK;

  /** Compact JSON of the test values, which hold only ASCII text without escapes. */
  private static String json(Object value) {
    if (value instanceof Map<?, ?> map) {
      return map.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
          .collect(Collectors.joining(",", "{", "}"));
    }
    if (value instanceof List<?> list) {
      return list.stream().map(McpProjectionTest::json).collect(Collectors.joining(",", "[", "]"));
    }
    return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
  }

  private static Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  @Test
  void masksSecretKeysButKeepsPublicNames() {
    Map<String, Object> projected = McpProjection.project(map("run_id", "r1", "status", "succeeded",
        "outputs", map("auth", map("refresh_token", "abc", "token_type", "Bearer",
            "access_token_expires_in", 3600), "items", List.of(map("Api-Key", "k1"), map("code", "42")))));
    assertEquals(map("run_id", "r1", "status", "succeeded", "outputs", map("auth", MASK,
        "items", List.of(map("Api-Key", MASK), map("code", "42")))), projected);
    Map<?, ?> nested = (Map<?, ?>) McpProjection.project(map("outputs", map("session",
        map("client_secrets", "s", "token_type", "Bearer", "tokenExpiresAt", 9, "signature2", "x")))).get("outputs");
    assertEquals(map("client_secrets", MASK, "token_type", "Bearer", "tokenExpiresAt", 9, "signature2", MASK),
        nested.get("session"));
  }

  @Test
  void masksCredentialShapesInText() {
    String github = "ghp_" + "a".repeat(36);
    String jwt = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.c2ln";
    String text = "Bearer abc.def " + github + " " + jwt + " AKIA" + "B".repeat(16)
        + " -----BEGIN PRIVATE KEY-----\nMIIE\n-----END PRIVATE KEY----- done";
    assertEquals("Bearer " + MASK + " " + MASK + " " + MASK + " " + MASK + " " + MASK + " done",
        McpProjection.project(map("message", text)).get("message"));
  }

  @Test
  void masksUrlUserinfoAndSecretParameters() {
    String url = "https://user:pw@example.com/cb&code=1?code=123&state=xyz&page=2&access%5Ftoken=abc#ticket=9";
    assertEquals("https://" + MASK + "@example.com/cb&code=1?code=" + MASK + "&state=" + MASK
        + "&page=2&access%5Ftoken=" + MASK + "#ticket=" + MASK,
        McpProjection.project(map("link", url)).get("link"));
  }

  @Test
  void masksNamedValuesInFreeTextAndKeys() {
    Map<String, Object> projected = McpProjection.project(map(
        "log", "password=hunter2 api_key: \"q\\\"x\" state=open Authorization: Bearer zzz",
        "cookie=abc", "kept"));
    assertEquals("password=" + MASK + " api_key: \"" + MASK + "\" state=open Authorization: Bearer " + MASK,
        projected.get("log"));
    assertEquals("kept", projected.get("cookie=" + MASK));
  }

  @Test
  void masksDefaultAndOptionsOfPasswordInputs() {
    Map<String, Object> projected = McpProjection.project(map("inputs", List.of(
        map("type", "password", "default", "p", "options", List.of("a")),
        map("name", "api_token", "default", "t"),
        map("name", "city", "default", "Oslo", "options", List.of("Oslo")))));
    assertEquals(List.of(map("type", "password", "default", MASK, "options", MASK),
        map("name", "api_token", "default", MASK),
        map("name", "city", "default", "Oslo", "options", List.of("Oslo"))), projected.get("inputs"));
  }

  @Test
  void cutsOversizedOutputsWithTheMarkerAndIdentityFirst() {
    Map<String, Object> projected = McpProjection.project(map("outputs", map("text", "x".repeat(40_000)),
        "status", "succeeded", "run_id", "r1", "screenshot", "s".repeat(100)));
    String answer = json(projected);
    assertTrue(answer.length() <= McpProjection.MAX_JSON_BYTES, answer.length() + " bytes");
    assertTrue(answer.length() > McpProjection.MAX_JSON_BYTES - 200, "room left unused");
    assertEquals(List.of("outputsTruncated", "run_id", "status", "outputs"), new ArrayList<>(projected.keySet()));
  }

  @Test
  void dropsAnOversizedScreenshotWhole() {
    Map<String, Object> projected = McpProjection.project(map("run_id", "r1", "status", "failed",
        "errorCode", "BUSY", "screenshot", "s".repeat(20_000)));
    assertEquals(map("truncated", true, "run_id", "r1", "status", "failed", "errorCode", "BUSY"), projected);
  }

  @Test
  void marksUpstreamTruncationOnlyWhenToldOrCarried() {
    assertFalse(McpProjection.project(map("run_id", "r1")).containsKey("truncated"));
    assertEquals(true, McpProjection.project(map("run_id", "r1"), true).get("truncated"));
    assertEquals(true, McpProjection.project(map("outputs", List.of()), true).get("outputsTruncated"));
    assertEquals(true, McpProjection.project(map("outputs", List.of(), "truncated", true)).get("outputsTruncated"));
  }

  @Test
  void buildsARepairReceipt() {
    Map<String, Object> receipt = McpProjection.project(map("run_id", "r1", "status", "needs_repair",
        "repair", map("heal_id", "h1", "hint", "password=abc", "candidates",
            List.of(map("id", "c1", "label", "Retry", "safe", true, "count", 3)))));
    assertEquals(map("run_id", "r1", "status", "needs_repair", "terminal", false, "next", "choose_repair",
        "repair", map("heal_id", "h1", "candidates", List.of(map("id", "c1", "label", "Retry", "safe", true)),
            "hint", "password=" + MASK)), receipt);
  }

  @Test
  void repairReceiptSaysWhenItWasCut() {
    Map<String, Object> skipped = McpProjection.project(map("run_id", "r1", "status", "needs_repair",
        "repair", map("heal_id", "h1", "candidates", List.of(map("id", "c1"), map("label", "no id")))));
    assertEquals(true, skipped.get("truncated"));
    assertEquals(List.of(map("id", "c1")), ((Map<?, ?>) skipped.get("repair")).get("candidates"));
    Map<String, Object> cut = McpProjection.project(map("run_id", "r1", "status", "needs_repair",
        "repair", map("heal_id", "h1", "candidates", List.of(map("id", "c1", "label", "y".repeat(30_000))))));
    assertEquals(true, cut.get("truncated"));
    assertTrue(json(cut).length() <= McpProjection.MAX_JSON_BYTES);
  }
}
