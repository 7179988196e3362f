package com.telnelin.common.support;

import java.security.PublicKey;

import org.springframework.stereotype.Component;

/**
 * 内存中的控制面平台基公钥及其版本，供 {@link JwtVerifier} 验签。
 */
@Component
public class PublicKeyHolder {

    private volatile PublicKey base;
    private volatile int version;

    public void installBase(PublicKey key, int version) {
        this.base = key;
        this.version = version;
    }

    public boolean hasBase() {
        return base != null;
    }

    public PublicKey base() {
        return base;
    }
}
