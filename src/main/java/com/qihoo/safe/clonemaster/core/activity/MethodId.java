/*
 * Applies only to methods, and its RUNTIME retention keeps the int returned by value() readable on
 * a Method object.
 */
package com.qihoo.safe.clonemaster.core.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在方法上的整数编号，运行时可通过反射读取。
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface MethodId {

    /**
     * For a method without the annotation, getAnnotation returns null, so a reader must check for
     * null before calling value().
     */
    int value();

}
