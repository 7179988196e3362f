/*
 * Persists the control-plane base public key and pushes it into the shared PublicKeyHolder. The
 * key lives in platform-public.pem and its version in platform-public.json. load restores both
 * after construction; install, called from activation and heartbeat, updates memory first and then
 * disk.
 */
package com.telnelin.runtime.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telnelin.common.support.Pem;
import com.telnelin.common.support.PublicKeyHolder;

import jakarta.annotation.PostConstruct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 持久化控制面平台公钥（基公钥）。激活成功/心跳下发时安装并落盘；启动时从盘恢复。
 */
@Component
public class PlatformKeyStore {

    private final Path dir;
    private final PublicKeyHolder holder;
    private final ObjectMapper json = new ObjectMapper();

    public PlatformKeyStore(@Value("${telnelin.runtime.data-dir:./data/runtime}") String dir,
                            PublicKeyHolder holder) {
        this.dir = Path.of(dir);
        this.holder = holder;
    }

    /** 启动时把已落盘的基公钥装入内存。 */
    @PostConstruct
    public void load() {
        try {
            Path pemFile = dir.resolve("platform-public.pem");
            if (!Files.exists(pemFile)) return;
            // Version defaults to 1 when the metadata file is missing or holds no number; any read
            // or parse error leaves the holder without a base key from disk.
            int version = 1;
            Path meta = dir.resolve("platform-public.json");
            if (Files.exists(meta)) {
                Map<?, ?> m = json.readValue(Files.readString(meta), Map.class);
                if (m.get("version") instanceof Number n) version = n.intValue();
            }
            holder.installBase(Pem.publicKey(Files.readString(pemFile)), version);
        } catch (Exception ignore) {
            // 读取失败时忽略
        }
    }

    /** 安装控制面下发的基公钥并持久化。 */
    public void install(String pem, int version) {
        if (pem == null || pem.isBlank()) return;
        // Parsing and installing happen outside the try, so a bad PEM throws to the caller, while
        // disk errors after that are ignored and the in-memory key remains.
        holder.installBase(Pem.publicKey(pem), version);
        try {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("platform-public.pem"), pem);
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("version", version);
            meta.put("savedAt", Instant.now().toString());
            Files.writeString(dir.resolve("platform-public.json"), json.writeValueAsString(meta));
        } catch (Exception ignore) {
            // 落盘失败不影响内存验签
        }
    }

    public boolean ready() {
        return holder.hasBase();
    }
}
