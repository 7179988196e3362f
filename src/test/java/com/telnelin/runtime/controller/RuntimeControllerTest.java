package com.telnelin.runtime.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;
import com.telnelin.runtime.RuntimeApplication;
import com.telnelin.runtime.mapper.OfflineCashMapper;
import com.telnelin.runtime.support.FatalLicenseCodes;
import com.telnelin.runtime.support.LocalLicense;
import com.telnelin.runtime.support.ProfileSyncHook;
import com.telnelin.runtime.support.ProfileSyncSupport;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/** 各接口经完整 Spring 上下文调用；控制面为 stubs/ 中的替身（总是拒绝）。 */
@SpringBootTest(classes = {RuntimeApplication.class, RuntimeControllerTest.Hooks.class})
@AutoConfigureMockMvc
class RuntimeControllerTest {

    static Path dir;
    static final List<Map<String, Object>> profileCalls = new ArrayList<>();

    @TestConfiguration
    static class Hooks {
        @Bean
        ProfileSyncHook profileSyncHook() {
            return profileCalls::add;
        }
    }

    @DynamicPropertySource
    static void props(DynamicPropertyRegistry r) throws Exception {
        dir = Files.createTempDirectory("runtime");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Class.forName("ControlPlaneStub").getMethod("main", String[].class)
                .invoke(null, (Object) new String[]{String.valueOf(port)});
        r.add("telnelin.runtime.data-dir", dir::toString);
        r.add("telnelin.runtime.control-plane-url", () -> "http://localhost:" + port);
        r.add("spring.datasource.url", () -> "jdbc:h2:mem:runtime-test");
        r.add("telnelin.runtime.offline-cash-max-count", () -> 2);
        r.add("telnelin.runtime.offline-cash-max-amount-yuan", () -> 100);
    }

    @Autowired MockMvc mvc;
    @Autowired LocalLicense license;
    @Autowired OfflineCashMapper mapper;
    @Autowired ProfileSyncSupport profiles;

    @BeforeEach
    void emptyLicence() throws Exception {
        Files.deleteIfExists(dir.resolve("license.json"));
        Files.deleteIfExists(dir.resolve("machine.code"));
        profileCalls.clear();
    }

    ResultActions send(String path, String json) throws Exception {
        return mvc.perform(post("/api/v1/runtime" + path).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    ResultActions cash(String terminal, String key, String amount) throws Exception {
        return send("/offline-cash", "{\"terminalNo\":\"" + terminal + "\",\"idempotencyKey\":\"" + key
                + "\",\"amountYuan\":" + amount + "}");
    }

    @Test
    void readsAnEmptyLicence() throws Exception {
        mvc.perform(get("/api/v1/runtime/health"))
                .andExpect(jsonPath("$.data.ok").value(true)).andExpect(jsonPath("$.data.locked").value(false));
        mvc.perform(get("/api/v1/runtime/license")).andExpect(jsonPath("$.data").isEmpty());
        mvc.perform(get("/api/v1/runtime/features")).andExpect(jsonPath("$.data").isArray())
                .andExpect(jsonPath("$.data").isEmpty());
        send("/upgrade/skip", "{}").andExpect(jsonPath("$.data.autoInstall").value(false));
    }

    @Test
    void activateNeedsACardAndEndsAtTheRefusal() throws Exception {
        send("/activate", "{\"cardNo\":\" \"}").andExpect(jsonPath("$.code").value(1001));
        send("/activate", "{\"cardNo\":\"CARD-1\"}").andExpect(jsonPath("$.code").value(6028));
        assertThat(license.read()).doesNotContainKey("token");
    }

    @Test
    void wizardCollectsTheMachineCode() throws Exception {
        send("/wizard", "{}").andExpect(jsonPath("$.code").value(6028));
        assertThat(Files.readString(dir.resolve("machine.code"))).startsWith("M-");
    }

    @Test
    void refusedHeartbeatLocksTheLicence() throws Exception {
        send("/heartbeat/tick", "{}").andExpect(jsonPath("$.data.code").value(6022));
        assertThat(license.lockReason()).isEqualTo(FatalLicenseCodes.reasonOf(6022));
        mvc.perform(get("/api/v1/runtime/health")).andExpect(jsonPath("$.data.locked").value(true));
        cash("T-locked", "k1", "1").andExpect(jsonPath("$.code").value(6036));
    }

    @Test
    void offlineCashIsIdempotent() throws Exception {
        String first = cash("T-idem", "k1", "12.5").andExpect(jsonPath("$.code").value(0))
                .andReturn().getResponse().getContentAsString();
        String again = cash("T-idem", "k1", "12.5").andReturn().getResponse().getContentAsString();
        assertThat((Object) JsonPath.read(again, "$.data.id")).isEqualTo(JsonPath.read(first, "$.data.id"));
        assertThat(mapper.selectList(null)).filteredOn(r -> r.getTerminalNo().equals("T-idem")).hasSize(1);
    }

    @Test
    void offlineCashQuotasRefuse() throws Exception {
        cash("T-count", "k1", "1").andExpect(jsonPath("$.code").value(0));
        cash("T-count", "k2", "1").andExpect(jsonPath("$.code").value(0));
        cash("T-count", "k3", "1").andExpect(jsonPath("$.code").value(6036));
        cash("T-amount", "k0", "-50").andExpect(jsonPath("$.code").value(1001));
        cash("T-amount", "k1", "60").andExpect(jsonPath("$.code").value(0));
        cash("T-amount", "k2", "41").andExpect(jsonPath("$.code").value(6036));
    }

    @Test
    void heartbeatProfileSync() throws Exception {
        profiles.apply(Map.of("tenantName", "Acme"));
        assertThat(profileCalls).isEmpty();
        profiles.apply(Map.of("contactPhone", "13800000000", "loginResetAt", "R1", "tenantId", " "));
        profiles.apply(Map.of("loginResetAt", "R2"));
        assertThat(profileCalls).hasSize(2);
        assertThat(profileCalls.get(0)).doesNotContainKey("tenantId").containsEntry("appliedLoginResetAt", null);
        assertThat(profileCalls.get(1)).containsEntry("appliedLoginResetAt", "R1");
        mvc.perform(get("/api/v1/runtime/license"))
                .andExpect(jsonPath("$.data.contactPhone").value("13800000000"))
                .andExpect(jsonPath("$.data.appliedLoginResetAt").value("R2"))
                .andExpect(jsonPath("$.data.tenantName").value("Acme"));
    }
}
