/*
 * Retrofit converter factory that picks Gson for service methods marked @JsonBody and SimpleXML
 * for methods marked @XmlBody. Both delegate factories are built once per instance, and the XML
 * one reads and writes Date values through DateTransform. When no marker is found, each converter
 * method returns null. That tells Retrofit this factory declines, so the next registered factory
 * is asked.
 */
package license;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

/**
 * ConverterSelector.java: Converter selection with special annotations on methods of services in {@link LicenseApi}.
 */
class ConverterSelector extends Converter.Factory {

    /** converter factory for methods annotated with @JsonBody */
    private final Converter.Factory jsonConverter = GsonConverterFactory.create();

    /** XML converter factory for methods annotated with @XmlBody */
    private final Converter.Factory xmlConverter;

    /** initialize the XML converter with the date transform registered */
    ConverterSelector() {
        // Binding Date to DateTransform makes the Persister convert every Date field with that
        // transform.
        RegistryMatcher matchers = new RegistryMatcher();
        matchers.bind(Date.class, new DateTransform());
        xmlConverter = SimpleXmlConverterFactory.create(new Persister(matchers));
    }

    /** Select converter suitable for given annotations (supporting only @JsonBody/@XmlBody) */
    private Converter.Factory selectConverter(Annotation[] methodAnnotations) throws Exception {
        // The first marker in array order wins, and null arrays and null entries are skipped.
        if (methodAnnotations != null)
            for (Annotation annotation: methodAnnotations)
                if (annotation != null) {
                    if (annotation.annotationType().equals(JsonBody.class))
                        return jsonConverter;
                    if (annotation.annotationType().equals(XmlBody.class))
                        return xmlConverter;
                }

        // Thrown only to reach the callers' catch blocks, which turn it into null.
        throw new IllegalArgumentException("converter not found");
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                            Annotation[] methodAnnotations, Retrofit retrofit) {
        try {
            return selectConverter(parameterAnnotations).requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
        } catch (Exception e) {
            // Any failure, including one thrown by the chosen delegate, comes back as null, so
            // Retrofit moves on to other factories.
            return null;
        }
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                            Retrofit retrofit) {
        try {
            return selectConverter(annotations).responseBodyConverter(type, annotations, retrofit);
        } catch (Exception e) {
            return null;
        }
    }

}
