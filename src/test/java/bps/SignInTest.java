/*
 * Runs the full application on an in-memory H2 database through MockMvc with the security filters
 * in place. It checks form sign-in, the menu that the signed-in user sees, and that pages and menu
 * entries follow the user's rights.
 */
package bps;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bps.module.admin.model.Right;
import bps.module.sap.SAPModule;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:test")
@AutoConfigureMockMvc
class SignInTest {

    @Autowired
    MockMvc mvc;

    @Test
    void signInShowsTheHomePageWithTheModulesMenu() throws Exception {
        // An unauthenticated HTML request is redirected to the login page; the target is matched
        // by pattern, not as an exact URL.
        mvc.perform(get("/").accept(MediaType.TEXT_HTML)).andExpect(redirectedUrlPattern("**/login"));
        // formLogin posts the credentials with a CSRF token. The session it leaves holds the
        // signed-in security context and is passed to the next request. Success goes to / because
        // the earlier request saved nothing in this session.
        MockHttpSession session = (MockHttpSession) mvc.perform(formLogin().user("admin").password("admin"))
                .andExpect(redirectedUrl("/")).andReturn().getRequest().getSession();
        // Expects the module's menu: a bold heading, a link to the server list and its title.
        mvc.perform(get("/").session(session)).andExpect(status().isOk())
                .andExpect(content().string(containsString("<b>Connections</b>")))
                .andExpect(content().string(containsString("<a href=\"/sap/server/list\">")))
                .andExpect(content().string(containsString("SAP servers")));
    }

    @Test
    void aUserWithoutTheRightGets403AndNoMenuEntry() throws Exception {
        // roles("OTHER") gives authority ROLE_OTHER, so WebConfig's User has right OTHER only: the
        // home page still loads, but without the SAP servers entry.
        mvc.perform(get("/").with(user("clerk").roles("OTHER")))
                .andExpect(status().isOk()).andExpect(content().string(not(containsString("SAP servers"))));
        mvc.perform(get("/sap/server/list").with(user("clerk").roles("OTHER"))).andExpect(status().isForbidden());
        // Holding SAP_MANAGE_SERVERS alone does not open the table view.
        mvc.perform(get("/sap/table_view").with(user("clerk").roles("SAP_MANAGE_SERVERS"))).andExpect(status().isForbidden());
        assertThat(new SAPModule().getRights()).extracting(Right::getName).contains("SAP_MANAGE_SERVERS", "SAP_VIEW_TABLES");
    }
}
