/*
 * Drives the SAP server pages through MockMvc as user admin with role SAP_MANAGE_SERVERS, starting
 * each test from an empty servers table. Servers are created by posting the add form and read back
 * through CommonRepository by name. The tests check paging and sorting of the list, the session
 * filter, the log lines written on save, validation and cancel, editing, deleting and the
 * connection check.
 */
package bps.module.sap.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.module.sap.model.SAPServer;
import bps.module.sap.repository.filter.SAPServerFilter;

import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * OutputCaptureExtension lets tests take CapturedOutput to assert on logged lines; the username
 * admin is what those lines start with.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:test")
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
@WithMockUser(username = "admin", roles = "SAP_MANAGE_SERVERS")
class SAPServerControllerTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    CommonRepository commonRepository;

    @BeforeEach
    void noServers(@Autowired JdbcTemplate jdbc) {
        jdbc.update("delete from sap_sapserver");
    }

    /**
     * Posts the full server form with a CSRF token and an empty save parameter; _defaultServer is
     * the marker field that Spring's data binder uses to reset the checkbox when defaultServer is
     * absent.
     */
    ResultActions save(String url, String name, String password, String sid, boolean isDefault) throws Exception {
        return mvc.perform(post(url).with(csrf()).param("save", "").param("name", name).param("host", "localhost")
                .param("client", "100").param("sysNum", "00").param("language", "EN").param("user", "BPS")
                .param("password", password).param("sid", sid).param("poolSize", "2")
                .param("defaultServer", String.valueOf(isDefault)).param("_defaultServer", "on"));
    }

    SAPServer server(String name) {
        // First server with that name, or null when there is none.
        return commonRepository.all(SAPServer.class).stream().filter(s -> s.getName().equals(name)).findFirst().orElse(null);
    }

    List<String> names(String query) throws Exception {
        Table table = (Table) mvc.perform(get("/sap/server/list" + query)).andExpect(view().name("/sap/server/list"))
                .andReturn().getModelAndView().getModel().get("table");
        // Every caller must have stored exactly two servers, since the total counts all servers,
        // not just those on the page.
        assertThat(table.getTotal()).isEqualTo(2);
        return table.getItems().stream().map(s -> ((SAPServer) s).getName()).collect(Collectors.toList());
    }

    @Test
    void listGivesOnePageSortedByAnAllowedColumnElseBySid() throws Exception {
        save("/sap/server/add", "Alpha", "a", "S2", false);
        save("/sap/server/add", "Beta", "b", "S1", false);
        // With size 1, page 1 of names in descending order is Beta and page 2 is Alpha; without a
        // size, both fit the default page of 20.
        assertThat(names("?order=name&asc=false&size=1")).containsExactly("Beta");
        assertThat(names("?order=name&asc=false&size=1&page=2")).containsExactly("Alpha");
        assertThat(names("?order=name")).containsExactly("Alpha", "Beta");
        // Password is not a sort column: by password Alpha (a) would come first, but the list
        // comes back in sid order, Beta (S1) before Alpha (S2).
        assertThat(names("?order=password")).containsExactly("Beta", "Alpha");

        // A fresh session shows that the list stores its filter there, and that ?reset removes it
        // and redirects to the plain list.
        MockHttpSession session = new MockHttpSession();
        mvc.perform(get("/sap/server/list").session(session));
        assertThat(session.getAttribute(SAPServerFilter.id)).isNotNull();
        mvc.perform(get("/sap/server/list?reset").session(session)).andExpect(redirectedUrl("/sap/server/list"));
        assertThat(session.getAttribute(SAPServerFilter.id)).isNull();
    }

    @Test
    void addStoresAndLogsTheServerOrShowsTheFormAgain(CapturedOutput output) throws Exception {
        save("/sap/server/add", "Alpha", "secret", "S1", false).andExpect(redirectedUrl("/sap/server/list"));
        assertThat(server("Alpha").getPassword()).isEqualTo("secret");
        // Items of a new server have no old value, so the name item reads name: Alpha;.
        assertThat(output).contains("admin saved SAP Server", "sap.pages.server.name: Alpha;");

        // A poolSize that is not a number fails binding: the form view is shown again with a field
        // error and nothing is stored.
        mvc.perform(post("/sap/server/add").with(csrf()).param("save", "").param("name", "Bad").param("poolSize", "abc"))
                .andExpect(view().name("/sap/server/view")).andExpect(model().attributeHasFieldErrors("server", "poolSize"));
        // A post with cancel instead of save redirects without storing.
        mvc.perform(post("/sap/server/add").with(csrf()).param("cancel", "").param("name", "Gone"))
                .andExpect(redirectedUrl("/sap/server/list"));
        // Only Alpha is stored; neither Bad nor Gone was saved.
        assertThat(commonRepository.all(SAPServer.class)).hasSize(1);
    }

    @Test
    void editKeepsABlankPasswordAndLeavesOneDefault(CapturedOutput output) throws Exception {
        save("/sap/server/add", "Alpha", "a", "S1", true);
        save("/sap/server/add", "Beta", "b", "S2", false);
        String url = "/sap/server/view/" + server("Beta").getId();
        mvc.perform(get(url)).andExpect(model().attribute("server", Matchers.hasProperty("name", Matchers.is("Beta"))));

        // An empty password on edit keeps the stored one, and making Beta default clears the flag
        // on Alpha, so one server stays default.
        save(url, "Beta 2", "", "S2", true).andExpect(redirectedUrl("/sap/server/list"));
        assertThat(server("Beta 2").getPassword()).isEqualTo("b");
        assertThat(server("Beta 2").getDefaultServer()).isTrue();
        assertThat(server("Alpha").getDefaultServer()).isFalse();
        // Edits log each changed item as old -> new.
        assertThat(output).contains("sap.pages.server.name: Beta -> Beta 2;", "sap.pages.server.default: false -> true;");
    }

    @Test
    void deleteRemovesTheServer() throws Exception {
        save("/sap/server/add", "Alpha", "a", "S1", false);
        // Delete is a POST and needs the CSRF token.
        mvc.perform(post("/sap/server/delete/" + server("Alpha").getId()).with(csrf())).andExpect(redirectedUrl("/sap/server/list"));
        assertThat(server("Alpha")).isNull();
    }

    @Test
    void checkLogsOnToTheSystemOrTellsWhyNot() throws Exception {
        // Same host and user, different passwords: the check of the first connects and sets
        // flashmessage, while the second fails, sets flasherror with the reason and the logon
        // user, and redirects to the list.
        save("/sap/server/add", "Good", "secret", "S1", false);
        save("/sap/server/add", "Bad", "wrong", "S2", false);
        mvc.perform(get("/sap/server/check/" + server("Good").getId()))
                .andExpect(flash().attribute("flashmessage", "SAP server localhost: connected"));
        mvc.perform(get("/sap/server/check/" + server("Bad").getId())).andExpect(redirectedUrl("/sap/server/list"))
                .andExpect(flash().attribute("flasherror", Matchers.allOf(Matchers.containsString("cannot connect"),
                        Matchers.containsString("user='BPS'"), Matchers.containsString("logon error"))));
    }
}
