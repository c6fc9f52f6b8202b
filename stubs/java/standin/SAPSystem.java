/*
 * Stand-in for an SAP system (an ERP host, which is not rebuilt here): the one system of
 * system.properties, with the tables of the <TABLE>.txt files beside it (first line: FIELD:length
 * pairs separated by commas, then a row a line, values separated by |). It answers logons and
 * RFC_READ_TABLE, through the JCo replacement in com.sap.mw.jco.
 */
package standin;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SAPSystem {

    private static final Pattern TERM = Pattern.compile("(\\w+)\\s*=\\s*'([^']*)'");
    private static final Properties system = new Properties();

    static {
        try (InputStream in = SAPSystem.class.getResourceAsStream("system.properties")) {
            system.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private SAPSystem() {
    }

    public static void logon(String host, String sysNum, String client, String user, String password) {
        if (!Objects.equals(host, system.getProperty("host")) || !Objects.equals(sysNum, system.getProperty("sysnr"))) {
            throw new IllegalStateException("partner not reached: host " + host + ", system number " + sysNum);
        }
        if (!Objects.equals(client, system.getProperty("client")) || !Objects.equals(user, system.getProperty("user"))
                || !Objects.equals(password, system.getProperty("password"))) {
            throw new IllegalStateException("logon error: client, user or password is not valid");
        }
    }

    public static IFunctionTemplate getFunctionTemplate(String name) {
        return "RFC_READ_TABLE".equals(name) ? () -> new JCO.Function(name, "OPTIONS", "FIELDS", "DATA") : null;
    }

    /** Runs RFC_READ_TABLE, the one function module of this system. */
    public static void execute(JCO.Function function) throws IOException {
        String tableName = (String) function.getImportParameterList().getValue("QUERY_TABLE");
        String[] lines;
        try (InputStream in = tableName == null ? null : SAPSystem.class.getResourceAsStream(tableName + ".txt")) {
            if (in == null) {
                throw new IllegalArgumentException("TABLE_NOT_AVAILABLE");
            }
            lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R");
        }
        Map<String, Integer> columns = new HashMap<>();
        Map<String, Integer> lengths = new HashMap<>();
        String[] header = lines[0].split(",");
        for (int i = 0; i < header.length; i++) {
            String[] field = header[i].split(":");
            columns.put(field[0], i);
            lengths.put(field[0], Integer.valueOf(field[1]));
        }

        JCO.ParameterList tables = function.getTableParameterList();
        JCO.Table fields = tables.getTable("FIELDS");
        // An empty FIELDS table gives rows with an empty WA here, whereas the real RFC_READ_TABLE
        // then fills FIELDS with every field of the table and returns them all.
        String[] requested = new String[fields.getNumRows()];
        fields.firstRow();
        for (int i = 0, offset = 0; i < requested.length; i++, fields.nextRow()) {
            requested[i] = fields.getString("FIELDNAME");
            if (!columns.containsKey(requested[i])) {
                throw new IllegalArgumentException("FIELD_NOT_VALID");
            }
            fields.setValue(offset, "OFFSET");
            fields.setValue(lengths.get(requested[i]), "LENGTH");
            offset += lengths.get(requested[i]);
        }

        JCO.Table options = tables.getTable("OPTIONS");
        StringBuilder where = new StringBuilder();
        options.firstRow();
        for (int i = 0; i < options.getNumRows(); i++, options.nextRow()) {
            where.append(options.getString("TEXT")).append(' ');
        }
        Map<Integer, String> conditions = new HashMap<>();
        if (!where.toString().isBlank()) {
            // Only terms of the form FIELD = 'value', joined by AND, are accepted here; the real
            // RFC_READ_TABLE takes any Open SQL condition (OR, LIKE, comparisons and so on).
            for (String term : where.toString().trim().split("(?i)\\s+AND\\s+")) {
                Matcher m = TERM.matcher(term.trim());
                if (!m.matches() || !columns.containsKey(m.group(1))) {
                    throw new IllegalArgumentException("OPTION_NOT_VALID");
                }
                conditions.put(columns.get(m.group(1)), m.group(2));
            }
        }

        Object rowCount = function.getImportParameterList().getValue("ROWCOUNT");
        int max = rowCount == null || ((Integer) rowCount) <= 0 ? Integer.MAX_VALUE : (Integer) rowCount;
        JCO.Table data = tables.getTable("DATA");
        // The ROWSKIPS and DELIMITER import parameters are ignored here; the real module skips
        // ROWSKIPS matching rows and puts DELIMITER between the fields of each WA.
        for (int r = 1; r < lines.length && data.getNumRows() < max; r++) {
            String[] values = lines[r].split("\\|", -1);
            if (conditions.entrySet().stream().allMatch(c -> c.getValue().equals(values[c.getKey()]))) {
                StringBuilder wa = new StringBuilder();
                for (String field : requested) {
                    int length = lengths.get(field);
                    wa.append(String.format("%-" + length + "." + length + "s", values[columns.get(field)]));
                }
                data.appendRow();
                data.setValue(wa.toString(), "WA");
            }
        }
    }
}
