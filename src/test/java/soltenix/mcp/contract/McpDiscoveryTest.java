/*
 * Checks the endpoint path per platform, the Windows-only home mirror and the disabled marker.
 * os.name and user.home are switched per case and restored afterward.
 */
package soltenix.mcp.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McpDiscoveryTest {

  @TempDir
  Path home;
  private final String osName = System.getProperty("os.name");
  private final String userHome = System.getProperty("user.home");

  @BeforeEach
  void useTempHome() {
    System.setProperty("user.home", home.toString());
  }

  @AfterEach
  void restoreProperties() {
    System.setProperty("os.name", osName);
    System.setProperty("user.home", userHome);
  }

  /** The variable when set and not blank, else the home-relative fallback, as the jobs state. */
  private Path directory(String variable, String fallback) {
    String value = System.getenv(variable);
    return value == null || value.isBlank() ? home.resolve(fallback) : Path.of(value);
  }

  private static Path endpoint(Path state) {
    return state.resolve("DesktopState/mcp-v1/endpoint.json").toAbsolutePath().normalize();
  }

  @Test
  void defaultEndpointFollowsThePlatform() {
    System.setProperty("os.name", "Windows 11");
    assertEquals(endpoint(directory("LOCALAPPDATA", "AppData/Local").resolve("SolteNix")),
        McpDiscovery.defaultEndpoint());
    System.setProperty("os.name", "Mac OS X");
    assertEquals(endpoint(home.resolve("Library/Caches/SolteNix")), McpDiscovery.defaultEndpoint());
    System.setProperty("os.name", "Linux");
    assertEquals(endpoint(directory("XDG_CACHE_HOME", ".cache").resolve("soltenix")),
        McpDiscovery.defaultEndpoint());
  }

  @Test
  void mirrorsOnlyTheStandardWindowsEndpoint() {
    System.setProperty("os.name", "Windows 10");
    Path standard = McpDiscovery.defaultEndpoint();
    Path mirror = home.resolve(".soltenix/mcp-v1/endpoint.json");
    assertEquals(mirror, McpDiscovery.mirrorOf(Path.of(standard.toString().toUpperCase())));
    assertEquals(mirror, McpDiscovery.mirrorOf(standard.getParent().resolve("../mcp-v1/endpoint.json")));
    assertNull(McpDiscovery.mirrorOf(home.resolve("custom/endpoint.json")));
    assertNull(McpDiscovery.mirrorOf(null));
    System.setProperty("os.name", "Linux");
    assertNull(McpDiscovery.mirrorOf(standard));
  }

  @Test
  void disabledMarkerSitsBesideTheEndpoint() {
    assertEquals(Path.of("/s/mcp-v1/endpoint.json.disabled"),
        McpDiscovery.disabledMarker(Path.of("/s/mcp-v1/endpoint.json")));
  }
}
