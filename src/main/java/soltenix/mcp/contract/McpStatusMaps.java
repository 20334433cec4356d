/*
 * Loads two JSON-shaped tables from classpath resources under /mcp-contract/ once, during class
 * initialization, and answers lookups from them. lookup turns a producer's raw status string into
 * a run status plus an optional error code, falling back to a shared unknown mapping. cloudFailure
 * turns a failure code into an error code. A small StreamTokenizer-based reader parses each
 * resource strictly, and any resource or parse error stops class initialization.
 */
package soltenix.mcp.contract;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class McpStatusMaps {
    public enum Producer { localGateway, hostedRuns, orgDeviceRuns }
    /**
     * Pair returned by lookup; errorCode is null when the table entry gives a bare null.
     */
    public static final class Mapping {
        private final McpRunStatus status;
        private final McpErrorCode errorCode;
        private Mapping(McpRunStatus status, McpErrorCode errorCode) { this.status = status; this.errorCode = errorCode; }
        public McpRunStatus status() { return status; }
        public McpErrorCode errorCode() { return errorCode; }
    }
    /**
     * Shared fallback for null or unmapped statuses, and for outcome-unknown statuses from
     * producers other than hostedRuns.
     */
    private static final Mapping UNKNOWN = new Mapping(McpRunStatus.unknown, McpErrorCode.RESULT_UNKNOWN);
    /**
     * Loaded during static initialization, so a load failure makes the class fail to initialize
     * and no lookup can run on a partial table.
     */
    private static final Map<Producer, Map<String, Mapping>> MAPS = load("status-maps.json", TableReader::read);
    private static final Map<String, McpErrorCode> CLOUD_FAILURES = load("cloud-failures.json", TableReader::readCloudFailures);

    private McpStatusMaps() { }

    public static Mapping lookup(Producer producer, String rawStatus, boolean outcomeUnknown) {
        Objects.requireNonNull(producer, "producer");
        // Because && binds tighter than ||, outcomeUnknown forces UNKNOWN only for localGateway
        // and orgDeviceRuns; for example, (localGateway, "x", true) returns UNKNOWN without
        // consulting the table, while hostedRuns still maps a known status.
        if (rawStatus == null || producer != Producer.hostedRuns && outcomeUnknown) return UNKNOWN;
        // MAPS.get cannot return null here because read rejects a table that lacks any producer.
        return MAPS.get(producer).getOrDefault(rawStatus, UNKNOWN);
    }

    public static McpErrorCode cloudFailure(String failureCode) {
        // Codes absent from the table, including null, default to NOT_RUNNABLE.
        return CLOUD_FAILURES.getOrDefault(failureCode, McpErrorCode.NOT_RUNNABLE);
    }

    @FunctionalInterface private interface ReadTable<T> { T read(TableReader reader) throws IOException; }

    /**
     * Closes the stream through try-with-resources, logs a warning, and wraps I/O errors and the
     * IllegalArgumentException from enum valueOf on an unknown name in an IllegalStateException.
     */
    private static <T> T load(String file, ReadTable<T> read) {
        String resource = "/mcp-contract/" + file;
        try (InputStream stream = McpStatusMaps.class.getResourceAsStream(resource)) {
            if (stream == null) throw new IOException("Missing " + resource);
            return read.read(new TableReader(stream));
        } catch (IOException | IllegalArgumentException failure) {
            System.getLogger(McpStatusMaps.class.getName()).log(System.Logger.Level.WARNING, "Failed to load " + resource, failure);
            throw new IllegalStateException("Failed to load " + resource, failure);
        }
    }

    /**
     * Accepts only objects with quoted keys and quoted string values, plus a bare null for
     * errorCode; anything else fails with the current line number.
     */
    private static final class TableReader {
        private final StreamTokenizer tokens;
        TableReader(InputStream stream) {
            tokens = new StreamTokenizer(new InputStreamReader(stream, StandardCharsets.UTF_8));
        }
        /**
         * Requires one top-level object keyed by Producer names, each exactly once, followed by
         * end of input; omitting orgDeviceRuns, for example, fails the size check.
         */
        Map<Producer, Map<String, Mapping>> read() throws IOException {
            Map<Producer, Map<String, Mapping>> table = new EnumMap<>(Producer.class);
            expect('{');
            do {
                Producer producer = Producer.valueOf(string());
                expect(':');
                if (table.put(producer, readProducer()) != null) throw invalid();
            } while (nextMember());
            expect(StreamTokenizer.TT_EOF);
            if (table.size() != Producer.values().length) throw invalid();
            return table;
        }

        /**
         * Duplicate failure keys are rejected rather than overwritten.
         */
        Map<String, McpErrorCode> readCloudFailures() throws IOException {
            Map<String, McpErrorCode> entries = new HashMap<>();
            expect('{');
            do {
                String failure = string();
                expect(':');
                if (entries.put(failure, McpErrorCode.valueOf(string())) != null) throw invalid();
            } while (nextMember());
            expect(StreamTokenizer.TT_EOF);
            return entries;
        }

        /**
         * Each entry must be {"status": ..., "errorCode": ...} with the fields in that order;
         * swapping them fails the name check in field.
         */
        private Map<String, Mapping> readProducer() throws IOException {
            Map<String, Mapping> entries = new HashMap<>();
            expect('{');
            do {
                String rawStatus = string();
                expect(':');
                expect('{');
                field("status"); McpRunStatus status = McpRunStatus.valueOf(string());
                expect(',');
                field("errorCode");
                int token = tokens.nextToken();
                McpErrorCode code;
                // A '"' token is a quoted string, while an unquoted null arrives as a word token.
                if (token == '"') code = McpErrorCode.valueOf(tokens.sval);
                else if (token == StreamTokenizer.TT_WORD && "null".equals(tokens.sval)) code = null;
                else throw invalid();
                expect('}');
                if (entries.put(rawStatus, new Mapping(status, code)) != null) throw invalid();
            } while (nextMember());
            return entries;
        }

        /**
         * A comma means another member follows and a closing brace ends the object; an empty
         * object fails earlier because string() requires a quote.
         */
        private boolean nextMember() throws IOException {
            int token = tokens.nextToken();
            if (token != '}' && token != ',') throw invalid();
            return token == ',';
        }

        private void field(String name) throws IOException {
            if (!name.equals(string())) throw invalid();
            expect(':');
        }

        /**
         * StreamTokenizer reports a quoted string with the quote character as its type and the
         * unquoted text in sval.
         */
        private String string() throws IOException {
            expect('"');
            return tokens.sval;
        }

        private void expect(int token) throws IOException {
            if (tokens.nextToken() != token) throw invalid();
        }

        private IOException invalid() { return new IOException("Invalid mapping at line " + tokens.lineno()); }
    }
}
