/*
 * Works out the command and arguments that start the local MCP helper server, given either the
 * bundled Java runtime's home or the helper jar itself. Each entry point derives the other
 * location (jre and helper/mcp-server.jar share one bundle directory) and hands off to find, which
 * returns null unless both files exist. When the runtime sits under a WindowsApps directory, the
 * command becomes a per-user alias in place of java.exe, with no arguments when the endpoint is
 * the default one.
 */
package soltenix.mcp.contract;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class McpLocalLauncher {

  private static final String HELPER_PATH = "helper/mcp-server.jar";
  private static final String STORE_ALIAS = "soltenix-mcp.exe";

  private final Path command;
  private final List<String> args;

  private McpLocalLauncher(Path command, List<String> args) {
    this.command = command;
    this.args = args;
  }

  /**
   * The parent of javaHome is the bundle root; a path with no parent yields null.
   */
  public static McpLocalLauncher fromJavaHome(Path javaHome, Path endpoint) {
    Path jre = javaHome.toAbsolutePath().normalize();
    Path bundle = jre.getParent();
    return bundle == null ? null : find(jre, bundle.resolve(HELPER_PATH), endpoint);
  }

  public static McpLocalLauncher fromJar(Path helperJar, Path endpoint) {
    Path jar = helperJar.toAbsolutePath().normalize();
    // Path.endsWith compares whole name elements, so only a jar reached through
    // helper/mcp-server.jar passes; the two getParent calls then climb to the bundle root that
    // holds jre.
    if (!jar.endsWith(Path.of(HELPER_PATH))) {
      return null;
    }
    return find(jar.getParent().getParent().resolve("jre"), jar, endpoint);
  }

  private static McpLocalLauncher find(Path jre, Path jar, Path endpoint) {
    Path windows = jre.resolve("bin/java.exe");
    // Prefers bin/java.exe and falls back to bin/java, so one bundle layout serves Windows and
    // other systems.
    Path java = Files.isRegularFile(windows) ? windows : jre.resolve("bin/java");
    if (!Files.isRegularFile(java) || !Files.isRegularFile(jar)) {
      return null;
    }
    List<String> discoveryArgs = List.of("--endpoint", endpoint.toString());
    if (java.equals(windows)) {
      // Iterating a Path yields its name elements; any element equal to WindowsApps, ignoring
      // case, switches to the alias under LOCALAPPDATA.
      for (Path part : jre) {
        if (part.toString().equalsIgnoreCase("WindowsApps")) {
          Path alias = McpDiscovery.localAppData()
              .resolve("Microsoft/WindowsApps")
              .resolve(STORE_ALIAS);
          // Path.equals does not normalize, so only an endpoint equal to the absolute, normalized
          // default runs the alias bare; any other endpoint is passed explicitly.
          List<String> args = endpoint.equals(McpDiscovery.defaultEndpoint()) ? List.of() : discoveryArgs;
          return new McpLocalLauncher(alias.toAbsolutePath().normalize(), args);
        }
      }
    }
    return new McpLocalLauncher(java, List.of("-jar", jar.toString(), "--endpoint", endpoint.toString()));
  }

  public String command() {
    return command.toString();
  }

  public List<String> args() {
    return args;
  }

  /**
   * True only when the command's file name exactly equals the alias name, case-sensitively.
   */
  public boolean isStoreAlias() {
    return command.getFileName().toString().equals(STORE_ALIAS);
  }
}
