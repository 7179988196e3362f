package com.telnelin.common.support;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

/**
 * 授权凭证验签：用平台基公钥校验签名与有效期。
 */
public final class JwtVerifier {
    private JwtVerifier() {
    }

    /** 验签并返回 Claims；无公钥、签名不符、格式错误或过期时，strict 抛 6022，否则返回 null。 */
    public static Claims parseAny(String token, PublicKeyHolder keys, boolean strict) {
        try {
            if (!keys.hasBase()) {
                throw new JwtException("平台公钥未安装");
            }
            return Jwts.parser().verifyWith(keys.base()).build().parseSignedClaims(token).getPayload();
        } catch (JwtException | IllegalArgumentException e) {
            if (strict) {
                throw new BizException(6022, "授权凭证校验失败");
            }
            return null;
        }
    }
}
