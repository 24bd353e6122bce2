package com.lorvalor.rainbow.util.gson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to mark GSon JSON properties {@link com.lorvalor.rainbow.model.nativecontent.Item} or
 * {@link com.lorvalor.rainbow.model.nativecontent.NativeContent} from being null if they
 *  do not meet some rules before they get returned for creation of presentation/view.
 *  This annotation should only be used on Collection and Array fields
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface NonNullArray {
}
