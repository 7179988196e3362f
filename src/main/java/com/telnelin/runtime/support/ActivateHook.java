package com.telnelin.runtime.support;

import java.util.Map;

/**
 * 激活成功回调 SPI。
 *
 * <p>通过 {@code ObjectProvider.getIfAvailable()} 获取，未注册实现时跳过，不影响主激活流程。</p>
 */
public interface ActivateHook {

    /**
     * 激活成功后调用；{@code registerData} 为登记返回的数据，并附带 machineCode。
     */
    void onActivated(Map<String, Object> registerData);
}
