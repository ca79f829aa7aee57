/*
 * Runtime annotation for check classes, giving each check a name, type letter, optional complex
 * type, description and experimental flag.
 */
package me.frep.vulcan.spigot.check.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CheckInfo {

    String name();

    char type();

    String complexType() default "";

    String description();

    boolean experimental() default false;
}
