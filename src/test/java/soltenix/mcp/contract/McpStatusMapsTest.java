/*
 * Checks status lookup and cloud failure mapping against the shipped mcp-contract tables.
 */
package soltenix.mcp.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import soltenix.mcp.contract.McpStatusMaps.Mapping;
import soltenix.mcp.contract.McpStatusMaps.Producer;

class McpStatusMapsTest {

  private static void assertMapping(Mapping mapping, McpRunStatus status, McpErrorCode code) {
    assertEquals(status, mapping.status());
    assertEquals(code, mapping.errorCode());
  }

  @Test
  void looksUpEachProducersRawStatus() {
    assertMapping(McpStatusMaps.lookup(Producer.localGateway, "busy", false), McpRunStatus.failed, McpErrorCode.BUSY);
    assertMapping(McpStatusMaps.lookup(Producer.hostedRuns, "expired", false), McpRunStatus.failed, McpErrorCode.EXPIRED);
    assertMapping(McpStatusMaps.lookup(Producer.orgDeviceRuns, "unavailable", false),
        McpRunStatus.failed, McpErrorCode.TARGET_UNAVAILABLE);
  }

  @Test
  void nullErrorCodeEntryGivesNoCode() {
    assertMapping(McpStatusMaps.lookup(Producer.hostedRuns, "running", false), McpRunStatus.running, null);
  }

  @Test
  void nullAndUnmappedStatusesAreUnknown() {
    assertMapping(McpStatusMaps.lookup(Producer.localGateway, null, false),
        McpRunStatus.unknown, McpErrorCode.RESULT_UNKNOWN);
    assertMapping(McpStatusMaps.lookup(Producer.orgDeviceRuns, "no-such-status", false),
        McpRunStatus.unknown, McpErrorCode.RESULT_UNKNOWN);
  }

  @Test
  void outcomeUnknownOverridesOnlyProducersOtherThanHostedRuns() {
    assertMapping(McpStatusMaps.lookup(Producer.localGateway, "succeeded", true),
        McpRunStatus.unknown, McpErrorCode.RESULT_UNKNOWN);
    assertMapping(McpStatusMaps.lookup(Producer.orgDeviceRuns, "succeeded", true),
        McpRunStatus.unknown, McpErrorCode.RESULT_UNKNOWN);
    assertMapping(McpStatusMaps.lookup(Producer.hostedRuns, "succeeded", true), McpRunStatus.succeeded, null);
  }

  @Test
  void mapsCloudFailureCodes() {
    assertEquals(McpErrorCode.QUOTA_EXHAUSTED, McpStatusMaps.cloudFailure("quota_exhausted"));
    assertEquals(McpErrorCode.CLOUD_RUN_ACCOUNT_CHANGED, McpStatusMaps.cloudFailure("account_changed"));
  }

  @Test
  void absentCloudFailureCodesAreNotRunnable() {
    assertEquals(McpErrorCode.NOT_RUNNABLE, McpStatusMaps.cloudFailure("no_such_failure"));
    assertEquals(McpErrorCode.NOT_RUNNABLE, McpStatusMaps.cloudFailure(null));
  }
}
