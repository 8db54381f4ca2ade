/*
 * Region set at init: IN for locale country CN, otherwise OS.
 */
package com.aigestudio.omniknight;

public enum Area {
    IN,
    OS
}
