package com.telnelin.common.dto;

/**
 * 统一返回：code 为 0 表示成功，否则为业务错误码与提示。
 */
public record Result<T>(int code, String msg, T data) {

    public static <T> Result<T> ok(T data) {
        return new Result<>(0, "ok", data);
    }

    public static <T> Result<T> fail(int code, String msg) {
        return new Result<>(code, msg, null);
    }
}
