/*
 * Works out where the MCP endpoint file lives for the current user: a per-platform state directory
 * plus DesktopState/mcp-v1/endpoint.json, an optional Windows mirror under the home directory, and
 * a sibling disabled marker. defaultEndpoint and mirrorOf both build the Windows path through
 * localAppData and endpointIn, so the two stay in step; McpLocalLauncher reuses localAppData and
 * defaultEndpoint.
 */
package soltenix.mcp.contract;

import java.nio.file.Path;
import java.util.Locale;

public final class McpDiscovery {

  private McpDiscovery() {
  }

  /**
   * Only appends mcp-v1/endpoint.json and does no normalizing, so callers that compare paths
   * normalize afterward.
   */
  public static Path endpointIn(Path desktopState) {
    return desktopState.resolve("mcp-v1").resolve("endpoint.json");
  }

  /** Default per-user endpoint under the platform's per-user application directory. */
  public static Path defaultEndpoint() {
    // Lowercased with Locale.ROOT so the startsWith checks do not depend on the default locale.
    String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    Path state;
    if (os.startsWith("windows")) {
      state = localAppData().resolve("SolteNix");
    } else if (os.startsWith("mac")) {
      state = Path.of(System.getProperty("user.home"), "Library/Caches/SolteNix");
    } else {
      // Other systems use XDG_CACHE_HOME, or ~/.cache when it is unset or blank, with a lowercase
      // soltenix folder.
      state = directory("XDG_CACHE_HOME", ".cache").resolve("soltenix");
    }
    // Absolute and normalized so that equality checks against it compare like with like.
    return endpointIn(state.resolve("DesktopState")).toAbsolutePath().normalize();
  }

  /**
   * The <strong>Windows-only</strong> mirror of the endpoint under {@code $HOME/.soltenix/mcp-v1},
   * or {@code null} when none applies. This is returned only when {@code endpoint} is exactly the
   * standard Windows endpoint (compared case-insensitively); non-Windows platforms, {@code null}
   * and custom endpoints return {@code null}.
   */
  public static Path mirrorOf(Path endpoint) {
    if (endpoint == null) {
      return null;
    }
    if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows")) {
      return null;
    }
    Path standard = endpointIn(localAppData().resolve("SolteNix").resolve("DesktopState"))
        .toAbsolutePath().normalize();
    Path actual = endpoint.toAbsolutePath().normalize();
    // Both sides are absolute, normalized strings, so a relative spelling or a different letter
    // case of the same path still matches.
    if (!actual.toString().equalsIgnoreCase(standard.toString())) {
      return null;
    }
    return homeEndpoint(Path.of(System.getProperty("user.home")));
  }

  /**
   * For example, home /u/a gives /u/a/.soltenix/mcp-v1/endpoint.json.
   */
  static Path homeEndpoint(Path home) {
    return home.toAbsolutePath().normalize().resolve(".soltenix").resolve("mcp-v1").resolve("endpoint.json");
  }

  static Path localAppData() {
    return directory("LOCALAPPDATA", "AppData/Local");
  }

  /**
   * A missing or blank variable falls back to user.home plus the given relative path; for example,
   * an unset LOCALAPPDATA gives ~/AppData/Local.
   */
  private static Path directory(String variable, String fallback) {
    String value = System.getenv(variable);
    return value == null || value.isBlank() ? Path.of(System.getProperty("user.home"), fallback) : Path.of(value);
  }

  /**
   * For example, endpoint.json gives endpoint.json.disabled in the same directory.
   */
  public static Path disabledMarker(Path endpoint) {
    return endpoint.resolveSibling(endpoint.getFileName() + ".disabled");
  }
}
