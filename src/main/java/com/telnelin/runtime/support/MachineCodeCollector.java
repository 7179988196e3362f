/*
 * Provides a stable machine identifier kept in machine.code under the data directory, generated
 * once from the host name and a network adapter address.
 */
package com.telnelin.runtime.support;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * machineCode 采集与持久化：首次由主机名 + MAC 生成并落盘，之后返回落盘值。
 */
@Component
public class MachineCodeCollector {

    private final Path file;

    public MachineCodeCollector(@Value("${telnelin.runtime.data-dir:./data/runtime}") String dir) {
        this.file = Path.of(dir).resolve("machine.code");
    }

    /** 本机 machineCode（首次生成并落盘，失败时返回 M-UNKNOWN）。 */
    public synchronized String current() {
        try {
            // A stored non-blank value always wins, so later hardware changes do not alter the
            // code; a blank file is regenerated.
            if (Files.isRegularFile(file)) {
                String saved = Files.readString(file).trim();
                if (!saved.isBlank()) return saved;
            }
            String code = collect();
            Files.createDirectories(file.getParent());
            Files.writeString(file, code);
            return code;
        } catch (Exception e) {
            // Any failure, including a write error, returns the fixed fallback and persists
            // nothing, so a later call tries again.
            return "M-UNKNOWN";
        }
    }

    /** 由主机名 + 首个启用的非回环物理网卡 MAC 构造机器码（前缀 M-，最长 120 字符）。 */
    private static String collect() throws Exception {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "host";
        }
        String mac = "00";
        Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
        while (ifs != null && ifs.hasMoreElements()) {
            NetworkInterface nic = ifs.nextElement();
            // Takes the first interface in enumeration order that is up, not loopback or virtual,
            // and has a hardware address; with none, mac stays 00.
            if (nic.isLoopback() || nic.isVirtual() || !nic.isUp()) continue;
            byte[] hw = nic.getHardwareAddress();
            if (hw == null || hw.length == 0) continue;
            StringBuilder b = new StringBuilder();
            // Two lowercase hex digits per byte, so a six-byte address gives 12 characters, e.g.
            // M-pos1-0a1b2c3d4e5f.
            for (byte v : hw) b.append(String.format("%02x", v));
            mac = b.toString();
            break;
        }
        String raw = "M-" + host + "-" + mac;
        return raw.length() > 120 ? raw.substring(0, 120) : raw;
    }
}
