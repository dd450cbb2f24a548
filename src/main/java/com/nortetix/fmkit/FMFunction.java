package com.nortetix.fmkit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plug-in method as a function FileMaker can call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FMFunction {
    /**
     * The parameters as FileMaker shows them, e.g. "a ; b { ; c ; d }"; empty: the plug-in's
     * &lt;name&gt;Prototype() method, if any, gives them.
     */
    String prototype() default "";
}
