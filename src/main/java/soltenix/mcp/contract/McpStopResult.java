/*
 * Possible outcomes reported for a request to stop a run.
 */
package soltenix.mcp.contract;

public enum McpStopResult { submitted, rejected, unconfirmed, alreadyTerminal }
