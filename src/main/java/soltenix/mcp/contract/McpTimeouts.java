/*
 * Holds fixed timeout durations; device startup waits twenty seconds.
 */
package soltenix.mcp.contract;

import java.time.Duration;

public final class McpTimeouts {
    public static final Duration DEVICE_STARTUP_WAIT = Duration.ofSeconds(20);
    private McpTimeouts() { }
}
