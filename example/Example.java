/*
 * A caller of the contract library: one call per part, on input built here, with the results
 * printed. Run after the build with: java -cp target/classes example/Example.java
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import soltenix.mcp.contract.McpDiscovery;
import soltenix.mcp.contract.McpLocalLauncher;
import soltenix.mcp.contract.McpProjection;
import soltenix.mcp.contract.McpStatusMaps;
import soltenix.mcp.contract.McpStatusMaps.Producer;

public class Example {

  public static void main(String[] args) throws Exception {
    Path endpoint = McpDiscovery.defaultEndpoint();
    System.out.println("endpoint: " + endpoint);
    System.out.println("disabled marker: " + McpDiscovery.disabledMarker(endpoint));

    // A bundle folder with the runtime and the helper jar side by side.
    Path bundle = Files.createTempDirectory("mcp-bundle");
    Files.createDirectories(bundle.resolve("jre/bin"));
    Files.createFile(bundle.resolve("jre/bin/java"));
    Files.createDirectories(bundle.resolve("helper"));
    Files.createFile(bundle.resolve("helper/mcp-server.jar"));
    McpLocalLauncher launcher = McpLocalLauncher.fromJavaHome(bundle.resolve("jre"), endpoint);
    System.out.println("launch: " + launcher.command() + " " + String.join(" ", launcher.args()));

    Map<String, Object> result = Map.of("run_id", "r1", "status", "succeeded", "outputs",
        Map.of("api_key", "sk-0123456789abcdef0123", "link", "https://example.com/cb?access_token=abc&page=2"));
    System.out.println("projection: " + McpProjection.project(result));

    McpStatusMaps.Mapping mapping = McpStatusMaps.lookup(Producer.orgDeviceRuns, "busy", false);
    System.out.println("orgDeviceRuns busy: " + mapping.status() + " / " + mapping.errorCode());
    System.out.println("cloud failure quota_exhausted: " + McpStatusMaps.cloudFailure("quota_exhausted"));
  }
}
