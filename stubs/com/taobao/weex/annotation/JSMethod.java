// Stand-in for the uni-app (weex) host's JSMethod: marks a module method that the page can call.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Has no alias element, unlike weex's JSMethod.
     */
    boolean uiThread() default true;
}
