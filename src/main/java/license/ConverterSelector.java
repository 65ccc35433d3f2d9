package license;

import F5.C_2;
import F5.E_2;

import a6.l_2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

/**
 * ConverterSelector.java: Converter selection with special annotations on methods of services in {@link LicenseApi}.
 */
class ConverterSelector extends a6.d_2.a_2 {

    /** converter factory for methods annotated with @JsonBody */
    private final a6.d_2.a_2 jsonConverter = b6.a_2.d();

    /** XML converter factory for methods annotated with @XmlBody */
    private final a6.d_2.a_2 xmlConverter;

    /** initialize the XML converter with the date transform registered */
    ConverterSelector() {
        RegistryMatcher matchers = new RegistryMatcher();
        matchers.bind(Date.class, new DateTransform());
        xmlConverter = c6.a_2.d(new Persister(matchers));
    }

    /** Select converter suitable for given annotations (supporting only @JsonBody/@XmlBody) */
    private a6.d_2.a_2 selectConverter(Annotation[] methodAnnotations) throws Exception {
        if (methodAnnotations != null)
            for (Annotation annotation: methodAnnotations)
                if (annotation != null) {
                    if (annotation.annotationType().equals(JsonBody.class))
                        return jsonConverter;
                    if (annotation.annotationType().equals(XmlBody.class))
                        return xmlConverter;
                }

        throw new IllegalArgumentException("converter not found");
    }

    @Override
    public a6.d_2<?, C_2> a(Type type, Annotation[] parameterAnnotations,
                            Annotation[] methodAnnotations, l_2 retrofit) {
        try {
            return selectConverter(parameterAnnotations).a(type, parameterAnnotations, methodAnnotations, retrofit);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public a6.d_2<E_2, ?> b(Type type, Annotation[] annotations,
                            l_2 retrofit) {
        try {
            return selectConverter(annotations).b(type, annotations, retrofit);
        } catch (Exception e) {
            return null;
        }
    }

}
