/*
 * Keeps the runtime license state as one JSON map in license.json under the data directory. Every
 * mutator reads the whole file, changes keys and rewrites it; they are synchronized on the
 * instance so concurrent updates do not drop each other's keys. saveToken is the only path that
 * stores a token: it verifies it, enforces a non-decreasing refreshSeq per instanceNo, and tracks
 * a monotonic wall clock whose rollback forces readonly. blocked, derived from locked and
 * readonly, is what the controller and OfflineCashService consult.
 */
package com.telnelin.runtime.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telnelin.common.support.BizException;
import com.telnelin.common.support.JwtVerifier;
import com.telnelin.common.support.PublicKeyHolder;

import io.jsonwebtoken.Claims;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 本地授权存储（单文件 JSON）：install token、machineCode/domain、features、锁定态、
 * 只读态、lockReason、instanceNo、mono、refreshSeq。保存凭证时校验 refreshSeq 不回退。
 */
@Component
public class LocalLicense {

    private final Path dir;
    private final PublicKeyHolder keys;
    private final ObjectMapper json = new ObjectMapper();

    public LocalLicense(@Value("${telnelin.runtime.data-dir:./data/runtime}") String dir,
                        PublicKeyHolder keys) {
        this.dir = Path.of(dir);
        this.keys = keys;
    }

    /** 保存凭证：先验签，再校验 refreshSeq 不回退，记录单调时钟 mono（检测时钟回拨），最后落盘。 */
    public synchronized void saveToken(String token) throws Exception {
        Files.createDirectories(dir);
        Map<String, Object> snap = read();
        // 验签并解析
        Claims claims = JwtVerifier.parseAny(token, keys, true);
        long seq = claims.get("refreshSeq") instanceof Number n ? n.longValue() : 0L;
        String nextNo = String.valueOf(claims.get("instanceNo"));
        String prevNo = snap.get("instanceNo") == null ? "" : String.valueOf(snap.get("instanceNo"));
        // refreshSeq is compared only within the same instanceNo. Stored A with seq 5: a token for
        // A with seq 4 fails with 6022, seq 5 passes, and a token for B with seq 0 passes because
        // prev is 0.
        long prev = nextNo.equals(prevNo) && snap.get("refreshSeq") instanceof Number n2 ? n2.longValue() : 0L;
        if (seq < prev) {
            throw new BizException(6022, "refreshSeq 回退");
        }
        long now = System.currentTimeMillis();
        long max = snap.get("mono") instanceof Number n3 ? n3.longValue() : 0L;
        // mono is the highest time seen, and a clock more than 120 s behind it counts as rollback;
        // with mono 1,000,000 and now 850,000, 970,000 < 1,000,000, so rollback is true.
        boolean rollback = now + 120_000L < max;
        snap.put("token", token);
        snap.put("refreshSeq", seq);
        snap.put("mono", Math.max(now, max));
        snap.put("clockRollback", rollback);
        // Readonly is sticky here: saving a token never clears it. Only markReadonly(false) can,
        // and only while clockRollback is false.
        snap.put("readonly", rollback || Boolean.TRUE.equals(snap.get("readonly")));
        snap.put("instanceNo", nextNo);
        if (claims.get("machineCode") != null) {
            snap.put("machineCode", String.valueOf(claims.get("machineCode")));
        }
        if (claims.get("domain") != null) {
            snap.put("domain", String.valueOf(claims.get("domain")));
        }
        if (claims.get("features") != null) {
            snap.put("features", claims.get("features"));
        }
        snap.put("savedAt", Instant.now().toString());
        write(snap);
    }

    /** 合并保存附加字段（仅非空值），不验签。 */
    public synchronized void remember(Map<String, Object> extra) throws Exception {
        Map<String, Object> snap = read();
        // Null values are skipped, so remember cannot erase a key.
        if (extra != null) extra.forEach((k, v) -> { if (v != null) snap.put(k, v); });
        write(snap);
    }

    /** 标记只读态；检测到时钟回拨时不解除只读。 */
    public synchronized void markReadonly(boolean readonly) throws Exception {
        Map<String, Object> snap = read();
        if (!readonly && Boolean.TRUE.equals(snap.get("clockRollback"))) {
            return; // 时钟回拨时保持只读
        }
        snap.put("readonly", readonly);
        write(snap);
    }

    /** 标记锁定态与理由。 */
    public synchronized void markLocked(boolean locked, String reason) throws Exception {
        Map<String, Object> snap = read();
        snap.put("locked", locked);
        snap.put("lockReason", reason);
        write(snap);
    }

    /** 持久化的锁定理由；为空时返回 null。 */
    public String lockReason() {
        Object r = read().get("lockReason");
        return r == null || String.valueOf(r).isBlank() ? null : String.valueOf(r);
    }

    /**
     * 返回码命中吊销/停用码时落盘锁定态。
     * 返回是否成功锁定。
     */
    public boolean lockIfRefused(int code) {
        // Has no synchronization of its own and relies on markLocked; write failures are swallowed
        // and reported as false.
        String reason = FatalLicenseCodes.reasonOf(code);
        if (reason == null) {
            return false;
        }
        try {
            markLocked(true, reason);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    private void write(Map<String, Object> snap) throws Exception {
        Files.createDirectories(dir);
        // Overwrites the whole file with the full snapshot.
        Files.writeString(dir.resolve("license.json"), json.writeValueAsString(snap));
    }

    public synchronized Map<String, Object> read() {
        try {
            Path f = dir.resolve("license.json");
            // A missing or unparseable file yields an empty map, which reads as not locked, not
            // readonly and without a token.
            if (!Files.exists(f)) return new HashMap<>();
            return json.readValue(Files.readString(f), Map.class);
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /** 锁定或只读时视为阻断。 */
    public boolean blocked() {
        Map<String, Object> snap = read();
        return Boolean.TRUE.equals(snap.get("locked"))
                || Boolean.TRUE.equals(snap.get("readonly"));
    }
}
