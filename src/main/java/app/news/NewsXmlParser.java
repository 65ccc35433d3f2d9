/*
 * Turns a byte array of XML into a list of NewsBundle objects. parse builds a DOM with external
 * entities and external DTD loading switched off, then walks the item children of the first news
 * element. Each item sets a bundle's version and date, and each message beneath it adds a
 * localized entry with title, body, locale and language. Unparsable XML yields an empty list,
 * while bad id or date values surface as exceptions from parse.
 */
package app.news;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses news XML into {@link NewsBundle} items.
 */
public class NewsXmlParser
{
    /**
     * Dates are plain yyyy-MM-dd day strings. Locale.US keeps parsing independent of the device
     * locale, and the time of day comes out as midnight in the default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final byte[] data;

    public NewsXmlParser(@NonNull byte[] data)
    {
        // The array is kept as given and parsed again on every parse call.
        this.data = data;
    }


    @Nullable
    private Document parseDocument()
    {
        try
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setCoalescing(true);
            DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
            // Each feature is set in its own try, so a parser that rejects one of them still gets
            // the others.
            disableFeature(df, "http://xml.org/sax/features/external-general-entities");
            disableFeature(df, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(df, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            df.setExpandEntityReferences(false);
            DocumentBuilder db = df.newDocumentBuilder();
            InputStream is = new ByteArrayInputStream(data);
            // Any failure, including malformed XML, is printed and turned into null, which
            // parseItems maps to an empty list.
            return db.parse(is);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private static void disableFeature(@NonNull DocumentBuilderFactory factory, @NonNull String feature)
    {
        try
        {
            factory.setFeature(feature, false);
        }
        catch (ParserConfigurationException e)
        {
            // feature not supported by this parser implementation
        }
    }

    @NonNull
    private static String extractText(@NonNull Node node)
    {
        StringBuilder str = new StringBuilder();
        NodeList childNodeList = node.getChildNodes();

        // Only direct text and CDATA children are joined, so <title>A<b>x</b>B</title> yields AB;
        // text inside nested elements is dropped.
        for (int i = 0; i < childNodeList.getLength(); ++i)
        {
            Node childNode = childNodeList.item(i);
            if (childNode.getNodeType() == Node.TEXT_NODE || childNode.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                str.append(childNode.getNodeValue());
            }
        }

        return str.toString();
    }

    @NonNull
    private static List<NewsBundle> parseItems(@Nullable Document document) throws ParseException
    {
        if (document == null)
        {
            return Collections.emptyList();
        }
        else
        {
            // The search covers the whole document, but only the first news element found is read.
            NodeList news = document.getElementsByTagName("news");

            if (news.getLength() == 0)
            {
                return Collections.emptyList();
            }
            else
            {
                NodeList childNodeList = news.item(0).getChildNodes();
                List<NewsBundle> result = new ArrayList<>();
                int i = 0;

                while (i < childNodeList.getLength())
                {
                    Node childNode = childNodeList.item(i);

                    // Whitespace text nodes between items are named #text and fail this check.
                    if (childNode.getNodeName().equals("item"))
                    {
                        NewsBundle bundle = new NewsBundle();
                        NamedNodeMap eleAttributes = childNode.getAttributes();

                        if (eleAttributes != null)
                        {
                            // getNamedItem returns null for an absent attribute, so every item
                            // needs both id and date. A non-numeric id throws
                            // NumberFormatException, and a malformed date throws ParseException
                            // out of parse.
                            String id = eleAttributes.getNamedItem("id").getNodeValue();
                            String dateStr = eleAttributes.getNamedItem("date").getNodeValue();
                            bundle.setVersion(Integer.parseInt(id));
                            bundle.setDate(DATE_FORMAT.parse(dateStr));
                        }

                        Element messages = (Element) childNode;
                        // Unlike the scan for items, this search finds message elements at any
                        // depth below the item.
                        NodeList messagesChildNodeList = messages.getElementsByTagName("message");

                        for (int j = 0; j < messagesChildNodeList.getLength(); ++j)
                        {
                            Element message = (Element) messagesChildNodeList.item(j);
                            NewsBundle.LocalizedEntry entry = new NewsBundle.LocalizedEntry();
                            NamedNodeMap messageAttributes = message.getAttributes();
                            String lang = messageAttributes.getNamedItem("lang").getNodeValue();
                            String locale = messageAttributes.getNamedItem("locale").getNodeValue();
                            NodeList localizedTitle = message.getElementsByTagName("title");
                            String titleString = "";

                            // A title is taken only when exactly one title element exists under
                            // the message; none or several leave it empty.
                            if (localizedTitle.getLength() == 1)
                            {
                                titleString = extractText(localizedTitle.item(0));
                            }

                            NodeList localizedBody = message.getElementsByTagName("body");
                            String bodyString = "";

                            if (localizedTitle.getLength() > 0)
                            {
                                // Every body element under the message is appended in document
                                // order.
                                for (int k = 0; k < localizedBody.getLength(); ++k)
                                {
                                    bodyString += extractText(localizedBody.item(k));
                                }
                            }

                            entry.setTitle(titleString);
                            // NewsDatabaseHelper writes locale and lang to the locale and language
                            // columns.
                            entry.setLocale(locale);
                            entry.setLanguage(lang);
                            entry.setBody(bodyString);
                            bundle.addEntry(entry);
                        }

                        // An item is added even when it has no messages.
                        result.add(bundle);
                    }
                    ++i;
                }
                return result;
            }
        }
    }

    @NonNull
    public List<NewsBundle> parse() throws ParseException
    {
        // Each call parses from scratch; nothing is cached between calls.
        return parseItems(parseDocument());
    }
}
