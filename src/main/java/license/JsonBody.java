package license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * JsonBody.java: For service methods: use JSON converter
 */
@Retention(RetentionPolicy.RUNTIME)
@interface JsonBody {}
