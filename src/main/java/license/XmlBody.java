package license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * XmlBody.java: For service methods: use XML converter
 */
@Retention(RetentionPolicy.RUNTIME)
@interface XmlBody {}
