/*
 * Checks how the helper launch is derived from a bundle folder: jre/bin and helper/mcp-server.jar
 * side by side, with the store alias for runtimes under WindowsApps.
 */
package soltenix.mcp.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McpLocalLauncherTest {

  @TempDir
  Path root;

  private static Path touch(Path file) throws IOException {
    Files.createDirectories(file.getParent());
    return Files.createFile(file);
  }

  @Test
  void launchesTheBundledJavaWithTheHelperJar() throws IOException {
    Path bundle = root.resolve("bundle");
    Path java = touch(bundle.resolve("jre/bin/java"));
    Path jar = touch(bundle.resolve("helper/mcp-server.jar"));
    Path endpoint = root.resolve("endpoint.json");
    List<String> args = List.of("-jar", jar.toString(), "--endpoint", endpoint.toString());
    for (McpLocalLauncher launcher : List.of(McpLocalLauncher.fromJavaHome(bundle.resolve("jre"), endpoint),
        McpLocalLauncher.fromJar(jar, endpoint))) {
      assertEquals(java.toString(), launcher.command());
      assertEquals(args, launcher.args());
      assertFalse(launcher.isStoreAlias());
    }
    Path exe = touch(bundle.resolve("jre/bin/java.exe"));
    assertEquals(exe.toString(), McpLocalLauncher.fromJar(jar, endpoint).command());
  }

  @Test
  void givesNullWithoutACompleteBundle() throws IOException {
    Path bundle = root.resolve("bundle");
    Path endpoint = root.resolve("endpoint.json");
    touch(bundle.resolve("jre/bin/java"));
    assertNull(McpLocalLauncher.fromJavaHome(bundle.resolve("jre"), endpoint));
    Path stray = touch(bundle.resolve("lib/mcp-server.jar"));
    assertNull(McpLocalLauncher.fromJar(stray, endpoint));
    assertNull(McpLocalLauncher.fromJavaHome(root.getRoot(), endpoint));
    Path jar = touch(root.resolve("nojre/helper/mcp-server.jar"));
    assertNull(McpLocalLauncher.fromJar(jar, endpoint));
  }

  @Test
  void runtimeUnderWindowsAppsUsesTheStoreAlias() throws IOException {
    Path bundle = root.resolve("WindowsApps/SolteNix");
    touch(bundle.resolve("jre/bin/java.exe"));
    Path jar = touch(bundle.resolve("helper/mcp-server.jar"));
    Path alias = McpDiscovery.localAppData().resolve("Microsoft/WindowsApps/soltenix-mcp.exe")
        .toAbsolutePath().normalize();
    McpLocalLauncher bare = McpLocalLauncher.fromJar(jar, McpDiscovery.defaultEndpoint());
    assertEquals(alias.toString(), bare.command());
    assertEquals(List.of(), bare.args());
    assertTrue(bare.isStoreAlias());
    Path custom = root.resolve("endpoint.json");
    assertEquals(List.of("--endpoint", custom.toString()), McpLocalLauncher.fromJar(jar, custom).args());
  }
}
