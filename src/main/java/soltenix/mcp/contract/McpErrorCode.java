/*
 * Lists the error codes an MCP call can report and says which are worth retrying.
 */
package soltenix.mcp.contract;

public enum McpErrorCode {

  NOT_FOUND,
  NOT_RUNNABLE,
  INVALID_INPUTS,
  TARGET_NOT_ALLOWED,
  TARGET_UNAVAILABLE,
  SIGN_IN_REQUIRED,
  PLAN_REQUIRED,
  CLOUD_RUN_ACCOUNT_CHANGED,
  QUOTA_EXHAUSTED,
  RISK_CONSENT_REQUIRED,
  FILE_INPUT_UNSUPPORTED,
  CONNECTION_REQUIRED,
  BUSY,
  RESULT_UNKNOWN,
  REQUEST_CONFLICT,
  SESSION_REQUIRED,
  UNAUTHORIZED,
  INTERRUPTED,
  EXPIRED,
  RISK_CONSENT_DECLINED,
  INVALID_INPUT;

  /**
   * Only BUSY is retryable; every other code returns false.
   */
  public boolean isRetryable() {
    return this == BUSY;
  }
}
