/*
 * Exercises SAP table reading against one saved server, both through the table-view page, which
 * renders rows or error text, and through SAPService directly. The direct tests cover the
 * default-server lookup, clients, functions, pools and the readTable overloads.
 */
package bps.module.sap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import bps.module.admin.model.User;
import bps.module.sap.model.SAPServer;
import bps.module.sap.model.SAPTable;
import bps.module.sap.service.SAPService;

import com.sap.mw.jco.JCO;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:test")
@AutoConfigureMockMvc
class SAPTableTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    SAPService sapService;

    final User user = new User("test", Set.of());
    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh server object
     * with no id; the tests read its id after the save in oneServer.
     */
    final SAPServer server = new SAPServer("localhost", "100", "00", "BPS", "secret", 2, "EN");

    @BeforeEach
    void oneServer(@Autowired JdbcTemplate jdbc) {
        // The cached Spring context and its in-memory database can be shared between test classes,
        // so rows left by other tests are removed first.
        jdbc.update("delete from sap_sapserver");
        server.setName("Stand-in");
        server.setDefaultServer(false);
        sapService.save(server, user);
    }

    /**
     * Posts the table-view form with a CSRF token and an empty view parameter, as a submit button
     * named view would send; tableFields is comma-separated and totalRows is fixed at 1.
     */
    ResultActions view(long serverId, String table, String fields, String conditions) throws Exception {
        return mvc.perform(post("/sap/table_view").with(csrf()).param("view", "").param("serverId", String.valueOf(serverId))
                .param("tableName", table).param("tableFields", fields).param("conditions", conditions).param("totalRows", "1"));
    }

    @Test
    @WithMockUser(roles = "SAP_VIEW_TABLES")
    void tableViewShowsTheRowsOrTheError() throws Exception {
        // The row is rendered as cells in the order of the requested fields, with one header cell
        // per field.
        view(server.getId(), "T000", "MANDT,MTEXT", "ORT01 = 'Berlin'")
                .andExpect(content().string(containsString("<tr><td>100</td><td>Production</td></tr>")))
                .andExpect(content().string(containsString("<th>MTEXT</th>")));
        view(server.getId(), "NOPE", "MANDT", "").andExpect(content().string(containsString("TABLE_NOT_AVAILABLE")));
        // Only one server exists after oneServer, so its id plus one matches none.
        view(server.getId() + 1, "T000", "MANDT", "").andExpect(content().string(containsString("No such SAP server")));
    }

    @Test
    void sapServiceWorksOnTheDefaultServer() throws Throwable {
        assertThatThrownBy(() -> sapService.getClient()).hasMessage("Default server is not defined");
        assertThatThrownBy(() -> sapService.readTable(new SAPTable("T000", "MANDT"), "")).hasMessage("Default server is not defined");
        // The object now carries its id, so this save is of the existing server, now flagged
        // default.
        server.setDefaultServer(true);
        sapService.save(server, user);

        // A client must be released after use, because each pool counts the clients out against
        // its size and refuses more.
        JCO.Client client = sapService.getClient();
        client.ping();
        sapService.releaseClient(client);
        // Calls the function by hand: sets QUERY_TABLE, adds one FIELDS row naming BUKRS, runs it
        // and expects three rows in DATA.
        JCO.Function function = sapService.getFunction("RFC_READ_TABLE");
        function.getImportParameterList().setValue("T001", "QUERY_TABLE");
        function.getTableParameterList().getTable("FIELDS").appendRow();
        function.getTableParameterList().getTable("FIELDS").setValue("BUKRS", "FIELDNAME");
        sapService.execute(function);
        assertThat(function.getTableParameterList().getTable("DATA").getNumRows()).isEqualTo(3);
        SAPTable table = new SAPTable("T000", "MANDT");
        sapService.readTable(table, "MANDT = '200'");
        assertThat(table.getRows()).containsExactly(new Object[] {"200"});

        // Removing the pool drops it from the pool manager, and JCO logs off any of its clients
        // still out.
        sapService.removePool(server);
        assertThat(JCO.getClientPoolManager().getPool(server.getPoolName())).isNull();
    }

    @Test
    void readTableReadsBackTheLayoutAndAppliesConditionsRowCountAndClear() throws Throwable {
        SAPTable table = new SAPTable("T000", "MTEXT,MANDT");
        // Fields are laid out in the requested order: MTEXT at offset 0 with length 25, then MANDT
        // at 0 + 25 = 25 with length 3.
        sapService.readTable(server, table, "ORT01 = 'Berlin', AND MANDT = '200',", 0);
        assertThat(table.getFieldOffsets()).containsExactly(0, 25);
        assertThat(table.getFieldLenghts()).containsExactly(25, 3);
        assertThat(table.getRowCount()).isEqualTo(1);
        assertThat(table.getCellValue(0, "MANDT")).isEqualTo("200");
        assertThat(table.getCellValue(0, "MTEXT")).isEqualTo("Test");

        // After this overload the table holds 2 rows, against the 1 before.
        sapService.readTable(server, table, new String[] {"ORT01 = 'Berlin'"}, 1, false);
        assertThat(table.getRowCount()).isEqualTo(2);
        table.addFieldName("ORT01");
        sapService.readTable(server, table, "ORT01 = 'Berlin'");
        assertThat(table.getRowCount()).isEqualTo(2);
        assertThat(table.getCellValue(1, "ORT01")).isEqualTo("Berlin");
    }
}
