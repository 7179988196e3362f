package com.telnelin.runtime;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 授权运行时启动类；扫描 com.telnelin 以加载 common 组件。
 */
@SpringBootApplication(scanBasePackages = "com.telnelin")
public class RuntimeApplication {

    public static void main(String[] args) {
        SpringApplication.run(RuntimeApplication.class, args);
    }
}
