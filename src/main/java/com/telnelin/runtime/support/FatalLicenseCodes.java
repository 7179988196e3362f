/*
 * Maps license refusal codes to user-facing lock messages, with the message for 6021 configurable;
 * LocalLicense.lockIfRefused treats a null result as not fatal.
 */
package com.telnelin.runtime.support;

/**
 * 吊销/停用码对应的提示文案。
 */
public final class FatalLicenseCodes {
    private FatalLicenseCodes() {
    }

    /** 默认的删除提示文案。 */
    public static final String DEFAULT_DELETED_MESSAGE = "感谢您一直以来的支持，期待再次与您合作！如果需要开通请联系服务商";

    /**
     * 删除提示文案：优先 JVM system property {@code telnelin.license.deleted-message}，
     * 其次环境变量 {@code TELNELIN_LICENSE_DELETED_MESSAGE}，否则回落 {@link #DEFAULT_DELETED_MESSAGE}。
     */
    private static final String DELETED_MESSAGE = resolve(
            "telnelin.license.deleted-message", DEFAULT_DELETED_MESSAGE);

    /**
     * Reads the system property first, then an environment variable derived from the key: dots and
     * hyphens become underscores and letters are uppercased, so telnelin.license.deleted-message
     * reads TELNELIN_LICENSE_DELETED_MESSAGE. Blank values count as absent, and the value is
     * resolved once at class initialization.
     */
    private static String resolve(String key, String fallback) {
        String v = System.getProperty(key);
        if (v == null || v.isBlank()) {
            v = System.getenv(key.toUpperCase().replace('.', '_').replace('-', '_'));
        }
        return (v == null || v.isBlank()) ? fallback : v;
    }

    /** 吊销/停用码 → 提示文案；其他码返回 null。 */
    public static String reasonOf(int code) {
        switch (code) {
            case 6011: return "服务商已暂停本实例，如有疑问请联系服务商";
            case 6012: return "本实例已被停用，如有疑问请联系服务商";
            case 6021: return DELETED_MESSAGE;
            case 6022: return "授权凭证校验失败，请联系服务商处理";
            case 6024: return "授权绑定冲突，请联系服务商处理";
            case 6028: return "授权卡密无效或已被停用，请联系服务商";
            default:
                return null;
        }
    }
}
