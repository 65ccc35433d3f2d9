/*
 * SimpleXML transform that turns Date values to and from text; ConverterSelector registers it for
 * Date fields.
 */
package license;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.transform.Transform;

/**
 * DateTransform.java: Transform for dates given in XML
 */
public class DateTransform implements Transform<Date> {

    /** Date parser and formatter */
    private static final ThreadLocal<DateFormat> formatter = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            // SimpleDateFormat is not thread-safe, so each thread gets its own instance, and
            // Locale.US keeps the format independent of the device locale.
            return new SimpleDateFormat("", Locale.US);
        }
    };

    /** Parse date from string */
    public static Date parseDate(String date) throws Exception {
        // Text the pattern cannot match raises ParseException to the caller.
        return formatter.get().parse(date);
    }

    @Override
    public Date read(String value) throws Exception {
        return parseDate(value);
    }

    @Override
    public String write(Date value) throws Exception {
        return formatter.get().format(value);
    }
}
