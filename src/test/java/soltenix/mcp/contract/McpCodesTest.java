/*
 * Checks which error codes are retryable, which run states are terminal, and the stop results and
 * timeout that callers read.
 */
package soltenix.mcp.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class McpCodesTest {

  @Test
  void onlyBusyIsRetryable() {
    for (McpErrorCode code : McpErrorCode.values()) {
      assertEquals(code == McpErrorCode.BUSY, code.isRetryable(), code.name());
    }
  }

  @Test
  void allButQueuedRunningAndNeedsRepairAreTerminal() {
    Set<McpRunStatus> open = EnumSet.of(McpRunStatus.queued, McpRunStatus.running, McpRunStatus.needs_repair);
    for (McpRunStatus status : McpRunStatus.values()) {
      assertEquals(!open.contains(status), status.isTerminal(), status.name());
    }
  }

  @Test
  void stopResultsAndDeviceStartupWait() {
    assertEquals(List.of(McpStopResult.submitted, McpStopResult.rejected, McpStopResult.unconfirmed,
        McpStopResult.alreadyTerminal), List.of(McpStopResult.values()));
    assertEquals(Duration.ofSeconds(20), McpTimeouts.DEVICE_STARTUP_WAIT);
  }
}
