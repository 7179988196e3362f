package com.telnelin.runtime.support;

import java.util.Map;

/**
 * 控制面 Profile 更新回调 SPI。
 *
 * <p>只负责把 profile Map 传给实现，由实现自行决定如何应用。</p>
 */
public interface ProfileSyncHook {

    void onControlPlaneProfile(Map<String, Object> profile);
}
