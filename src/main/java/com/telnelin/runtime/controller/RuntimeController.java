/*
 * Exposes the local runtime's HTTP endpoints: status reads from LocalLicense, activation and
 * heartbeat calls relayed to the control plane, and offline cash intake. Activation and heartbeat
 * both post JSON to controlPlane with a fresh RestClient. Any returned public key is installed
 * through PlatformKeyStore before any returned token is saved in LocalLicense, and lock and
 * readonly flags change only after that. LocalLicense holds the shared state: its file-backed
 * snapshot feeds health, license, features and the heartbeat's defaulted fields, and
 * OfflineCashService consults it to refuse cash while blocked.
 */
package com.telnelin.runtime.controller;

import com.telnelin.common.dto.Result;
import com.telnelin.common.support.BizException;
import com.telnelin.runtime.service.impl.OfflineCashService;
import com.telnelin.runtime.support.ActivateHook;
import com.telnelin.runtime.support.LocalLicense;
import com.telnelin.runtime.support.MachineCodeCollector;
import com.telnelin.runtime.support.PlatformKeyStore;
import com.telnelin.runtime.support.ProfileSyncSupport;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClient;

@RestController
@RequestMapping("/api/v1/runtime")
public class RuntimeController {

    private final LocalLicense license;
    private final OfflineCashService cash;
    private final MachineCodeCollector machine;
    /**
     * Base URL of the control plane, with a local default when the property is absent; the
     * register and heartbeat paths are appended to it.
     */
    private final String controlPlane;
    /**
     * Resolved on each activation with getIfAvailable, so no hook bean is required.
     */
    private final ObjectProvider<ActivateHook> activateHooks;
    private final ProfileSyncSupport profiles;
    private final PlatformKeyStore platformKeyStore;

    public RuntimeController(LocalLicense license, OfflineCashService cash, MachineCodeCollector machine,
                             ObjectProvider<ActivateHook> activateHooks, ProfileSyncSupport profiles,
                             PlatformKeyStore platformKeyStore,
                             @Value("${telnelin.runtime.control-plane-url:http://127.0.0.1:8080}") String controlPlane) {
        this.license = license;
        this.cash = cash;
        this.machine = machine;
        this.activateHooks = activateHooks;
        this.profiles = profiles;
        this.platformKeyStore = platformKeyStore;
        this.controlPlane = controlPlane;
    }

    @GetMapping("/health")
    public Result<Map<String, Object>> health() {
        Map<String, Object> m = new HashMap<>();
        m.put("ok", true);
        // True when the stored license is locked or readonly.
        m.put("locked", license.blocked());
        return Result.ok(m);
    }

    @GetMapping("/license")
    public Result<Map<String, Object>> lic() {
        // The token is removed from a copy before the snapshot is returned.
        Map<String, Object> snap = new HashMap<>(license.read());
        snap.remove("token");
        return Result.ok(snap);
    }

    @GetMapping("/features")
    public Result<Object> features() {
        // Features come from saved token claims or from remember; when absent, an empty list is
        // returned rather than null.
        return Result.ok(listOrEmpty(license.read().get("features")));
    }

    /** 单接口激活：必须带卡密，转交激活向导处理。 */
    @PostMapping("/activate")
    public Result<Map<String, Object>> activate(@RequestBody Map<String, Object> body) throws Exception {
        // A blank or missing cardNo is rejected with 1001 before any network call; otherwise the
        // body goes unchanged to wizard.
        if (body.get("cardNo") == null || String.valueOf(body.get("cardNo")).isBlank()) {
            throw new BizException(1001, "激活必须提供卡密，请走激活向导");
        }
        return wizard(body);
    }

    /**
     * 激活向导：补齐 machineCode → 向控制面登记换授权凭证 → 安装公钥、落盘凭证与附加信息 → 通知激活回调。
     */
    @PostMapping("/wizard")
    public Result<Map<String, Object>> wizard(@RequestBody Map<String, Object> body) throws Exception {
        // A caller-supplied machineCode wins; otherwise the persisted or freshly collected one is
        // filled in and also sent upstream.
        if (body.get("machineCode") == null || String.valueOf(body.get("machineCode")).isBlank()) {
            body.put("machineCode", machine.current());
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RestClient.create().post()
                .uri(controlPlane + "/api/v1/platform/open/register")
                .body(body).retrieve().body(Map.class);
        // A missing response or a non-numeric code counts as -1.
        int code = resp == null || !(resp.get("code") instanceof Number c) ? -1 : c.intValue();
        // Success needs code 0, a map in data and a non-null token; the pattern variable data is
        // used for the rest of the method.
        if (code != 0 || !(resp.get("data") instanceof Map<?, ?> data) || data.get("token") == null) {
            String msg = resp == null ? "激活失败" : String.valueOf(resp.get("msg"));
            // Codes at or below zero become 6021, so a null response (-1) or a code-0 response
            // without a token both surface as 6021, while a positive code such as 7 passes through
            // with the upstream msg.
            throw new BizException(code <= 0 ? 6021 : code, msg);
        }
        // 先安装平台公钥，再保存凭证
        Object basePem = data.get("publicKey");
        // pubkeyVersion defaults to 1 when it is not numeric; an exception from install ends
        // activation before any token is saved.
        if (basePem != null) {
            platformKeyStore.install(String.valueOf(basePem),
                    data.get("pubkeyVersion") instanceof Number pv ? pv.intValue() : 1);
        }
        // 凭证保存成功后才解除锁定
        license.saveToken(String.valueOf(data.get("token")));
        // Request fields and register response fields are merged into the license file; remember
        // skips nulls, so absent fields keep earlier stored values.
        Map<String, Object> extra = new HashMap<>();
        extra.put("serverIp", body.get("serverIp"));
        extra.put("boardVersion", body.get("boardVersion"));
        extra.put("features", data.get("features"));
        extra.put("tenantId", data.get("tenantId"));
        extra.put("contactPhone", data.get("contactPhone"));
        license.remember(extra);
        license.markLocked(false, null);
        // 通知激活回调（未注册时跳过）
        Map<String, Object> out = new HashMap<>();
        // Keys are stringified because data is a wildcard map; the hook and the caller get every
        // register field plus the machineCode actually sent.
        data.forEach((k, v) -> out.put(String.valueOf(k), v));
        out.put("machineCode", body.get("machineCode"));
        ActivateHook hook = activateHooks.getIfAvailable();
        if (hook != null) {
            hook.onActivated(out);
        }
        return Result.ok(out);
    }


    /** 心跳上行：补齐 instanceNo/machineCode/domain/ts/nonce，处理下发的公钥、凭证、锁定与只读态。 */
    @SuppressWarnings("unchecked")
    @PostMapping("/heartbeat/tick")
    public Result<Map> tick(@RequestBody Map<String, Object> body) throws Exception {
        // installToken is taken out of the body so it is not forwarded upstream. It is saved first
        // so the snapshot read next already reflects its claims.
        Object install = body.remove("installToken");
        if (install != null && !String.valueOf(install).isBlank()) {
            license.saveToken(String.valueOf(install));
        }
        Map<String, Object> snap = license.read();
        // putIfAbsent lets caller-supplied values override the stored instanceNo, machineCode and
        // domain.
        body.putIfAbsent("instanceNo", snap.get("instanceNo"));
        body.putIfAbsent("machineCode", snap.get("machineCode"));
        body.putIfAbsent("domain", snap.get("domain"));
        // 每次上行带 ts + nonce，用于防重放
        body.putIfAbsent("ts", System.currentTimeMillis());
        body.putIfAbsent("nonce", UUID.randomUUID().toString().replace("-", ""));
        // The bearer token is the one stored after any installToken saved above.
        String token = String.valueOf(snap.get("token"));
        Map<String, Object> resp = (Map<String, Object>) RestClient.create().post()
                .uri(controlPlane + "/api/v1/platform/open/heartbeat")
                .header("Authorization", "Bearer " + token)
                .body(body).retrieve().body(Map.class);
        Object data = resp == null ? null : resp.get("data");
        // 返回码命中吊销/停用码时锁定本机
        int refused = resp != null && resp.get("code") instanceof Number c ? c.intValue() : 0;
        license.lockIfRefused(refused);
        // When data is a map, markLocked below overwrites any lock lockIfRefused just wrote: the
        // state stays locked only if data.locked is true or the code is 6011.
        if (data instanceof Map<?, ?> d) {
            // 控制面下发新公钥时安装并落盘
            Object basePem = d.get("publicKey");
            if (basePem != null) {
                platformKeyStore.install(String.valueOf(basePem),
                        d.get("pubkeyVersion") instanceof Number pv ? pv.intValue() : 1);
            }
            Object next = d.get("token");
            if (next != null) {
                // A new token goes through the same verification and refreshSeq check as at
                // activation; a failure aborts before the flags below are updated.
                license.saveToken(String.valueOf(next));
            }
            // 以控制面下发的锁定/只读态为准；6011 视为锁定
            boolean locked = Boolean.TRUE.equals(d.get("locked")) || refused == 6011;
            license.markLocked(locked, d.get("lockReason") == null ? null : String.valueOf(d.get("lockReason")));
            // markReadonly(false) has no effect while clockRollback is set.
            license.markReadonly(Boolean.TRUE.equals(d.get("readonly")));
            // profiles receives the whole data map.
            profiles.apply(d);
        }
        // The control-plane response is returned as received.
        return Result.ok(resp);
    }

    /** 离线暂存收款（有额度、幂等） */
    @PostMapping("/offline-cash")
    public Result<?> cash(@RequestBody Map<String, Object> body) {
        // A missing amountYuan becomes the text null, which the BigDecimal constructor rejects
        // with NumberFormatException.
        BigDecimal amount = new BigDecimal(String.valueOf(body.get("amountYuan")));
        return Result.ok(cash.accept(String.valueOf(body.get("terminalNo")),
                String.valueOf(body.get("idempotencyKey")), amount));
    }

    /** 升级提示选择"暂不"：返回不自动安装 */
    @PostMapping("/upgrade/skip")
    public Result<Map<String, Object>> skip() {
        // Fixed answer; nothing is stored.
        return Result.ok(Map.of("autoInstall", false, "choice", "LATER"));
    }

    private static Object listOrEmpty(Object v) {
        return v == null ? List.of() : v;
    }
}
