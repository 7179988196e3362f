package com.telnelin.common.support;

/**
 * 业务异常：携带错误码，由 {@link BizExceptionHandler} 转为 Result 返回。
 */
public class BizException extends RuntimeException {

    private final int code;

    public BizException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
