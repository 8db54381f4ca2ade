package com.aigestudio.pandora;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ┌───────────────────────────────────────────────────────────────────────────────┐ <br>
 * │ 注释JSON化的类及方法参数<br>
 * │ 所有被此注释标识的类及方法参数均支持JSON化<br>
 * │ 在网络解析中能够自动被解析成相应的实体类<br>
 * └───────────────────────────────────────────────────────────────────────────────┘
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.PARAMETER})
public @interface JsonClass {
}
