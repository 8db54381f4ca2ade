/*
 * Runtime-kept field annotation whose value parseJson uses as the JSON key in place of the field
 * name. It is read only from the public fields of the model being parsed.
 */
package com.aigestudio.pandora;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ┌───────────────────────────────────────────────────────────────────────────────┐ <br>
 * │ 指定JSON化属性的名字<br>
 * │ 如果Json化的属性名与JSON数据中的属性名不对应<br>
 * │ 则使用该注释标识出JSON数据中对应的名字<br>
 * │ 可摆脱类属性名过类的困扰 赋予更大自由<br>
 * │ 该注释只能用于JSON化的类(被@JsonClass注释标识)
 * └───────────────────────────────────────────────────────────────────────────────┘
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JsonFieldName {
    // Must equal the JSON key exactly, case included.
    String value();
}
