/*
 * Parses the stream with the JDK's SAX parser and sends every event to the caller's
 * ContentHandler, as Xml.parse does on a device.
 */
package es.cylatro.android.app.ma;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Stands in for the device's native Expat parser behind android.util.Xml.parse, which
 * Robolectric does not load (the touch keyboard's layout data is read with it): the JDK's
 * namespace-aware SAX parser feeds the same content handler.
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Without namespace awareness, SAX hands the handler empty local names and no URIs,
            // only qualified names.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            InputSource source = new InputSource(in);
            // Xml.Encoding constants use underscores, which become the hyphenated charset names
            // the parser expects. For example, UTF_8 becomes UTF-8.
            source.setEncoding(encoding.name().replace('_', '-'));
            reader.parse(source);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            // A factory configuration failure is reported as the SAXException this method already
            // declares.
            throw new SAXException(e);
        }
    }
}
