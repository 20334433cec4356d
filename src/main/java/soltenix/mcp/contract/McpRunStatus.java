/*
 * Lists the run states; only queued, running and needs_repair are non-terminal.
 */
package soltenix.mcp.contract;

public enum McpRunStatus {

  queued,
  running,
  succeeded,
  failed,
  stopped,
  unknown,
  needs_repair;

  public boolean isTerminal() {
    return this != queued && this != running && this != needs_repair;
  }
}
