/*
 * Turns a downloaded XML byte array into a DOM root element, then reads three kinds of data from
 * it: a list of icon metadata records, a map from one id to another, and an icon set path. Callers
 * first call getIconsMetadataRootElement and pass its result to parseIconsXML, parseSameAsXML or
 * getPath. All four methods catch every exception, log it and return what they have so far. A null
 * root therefore yields an empty list, an empty map or an empty path. Element names are matched
 * case-insensitively, and their text is read through two private helpers that take the first
 * child's value.
 */
package com.pelrero.channeliconprovider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class MetadataConverter {

    private static final String CHANNELS = "Channels";

    private static final String CHANNEL_ID = "Id";
    private static final String CHANNEL_FILE = "File";
    private static final String CHANNEL_VERSION = "Version";

    private static final String SETS_SET = "Set";

    private static final String SET_PATH = "Path";
    private static final String SET_WIDTH = "Width";

    private static final String IDENTICAL = "Identical";

    private static final String IDENTICAL_ID = "Id";
    private static final String IDENTICAL_SAMEAS = "SameAs";

    /**
     * Builds one IconMetadata per child of the Channels element, filling Id, File and Version,
     * with Version passed to setDateUpdated. Only records that isValid accepts are kept. When a
     * property tag repeats inside one channel, the last one wins.
     */
    public static List<IconMetadata> parseIconsXML(final Element rootElement,
            final String baseURL) {

        final List<IconMetadata> iconsList = new ArrayList<IconMetadata>();

        try {

            NodeList channel;

            channel = rootElement
                    .getElementsByTagName(MetadataConverter.CHANNELS);

            // getElementsByTagName searches all descendants. With exactly one Channels element,
            // its children are the records. With none, the loop runs over nothing; with several,
            // each Channels element itself is treated as a record.
            if (channel.getLength() == 1) {
                channel = channel.item(0).getChildNodes();
            }

            // Child nodes include the whitespace text nodes between elements; those have no
            // element children, so they reach isValid with no fields set.
            for (int i = 0; i < channel.getLength(); i++) {

                final IconMetadata iconUpdate = new IconMetadata(baseURL);

                final Node linkNode = channel.item(i);

                final NodeList iconProperties = linkNode.getChildNodes();

                for (int j = 0; j < iconProperties.getLength(); j++) {

                    final Node iconProperty = iconProperties.item(j);

                    if (iconProperty instanceof Element) {

                        final String iconName = iconProperty.getNodeName();

                        if (iconName
                                .equalsIgnoreCase(MetadataConverter.CHANNEL_ID)) {

                            iconUpdate
                                    .setId(MetadataConverter
                                            .getStringValue(iconProperty));

                        }
                        else if (iconName
                                .equalsIgnoreCase(MetadataConverter.CHANNEL_FILE)) {

                            iconUpdate
                                    .setFile(MetadataConverter
                                            .getStringValue(iconProperty));

                        }
                        else if (iconName
                                .equalsIgnoreCase(MetadataConverter.CHANNEL_VERSION)) {

                            iconUpdate
                                    .setDateUpdated(MetadataConverter
                                            .getStringValue(iconProperty));

                        }

                    }

                }

                if (iconUpdate.isValid()) {
                    iconsList.add(iconUpdate);
                }

            }

        }
        catch (final Exception e) {
            // The returned list keeps every record added before the failure.
            Log.e("", e.toString());
        }

        return iconsList;

    }
    

    /**
     * Returns null when the parser cannot be built or the bytes cannot be parsed.
     */
    public static Element getIconsMetadataRootElement(final byte[] source) {

        InputStream in = null;

        Element iconsMetadataRootElement = null;

        try {

            final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
                    .newInstance();

            // Do not resolve external entities from the downloaded document
            try {
                // If the parser rejects either feature, the exception is swallowed and parsing
                // goes on with the parser's default entity handling.
                documentBuilderFactory.setFeature(
                        "http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature(
                        "http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (final ParserConfigurationException e) {
                // feature not supported by this parser
            }

            final DocumentBuilder documentBuilder = documentBuilderFactory
                    .newDocumentBuilder();

            in = new ByteArrayInputStream(source);

            iconsMetadataRootElement = documentBuilder.parse(in)
                    .getDocumentElement();
        }
        catch (final Exception e) {
            Log.e("", e.toString());
        }
        finally {
            // in is still null when the failure came before the stream was created.
            if (in != null) {
                try {
                    in.close();
                }
                catch (final IOException e) {
                }
            }
        }

        return iconsMetadataRootElement;

    }
    
    /**
     * Maps each Identical child's Id to its SameAs value. For example,
     * <Id>5</Id><SameAs>7</SameAs> gives 5 -> 7, and a later record with the same Id replaces the
     * earlier one.
     */
    public static HashMap<Long, Long> parseSameAsXML(final Element rootElement) {

    	final HashMap<Long, Long> sameAsById = new HashMap<Long, Long>();

        try {
        	NodeList identical;

            identical = rootElement
                    .getElementsByTagName(IDENTICAL);

            // Same single-wrapper rule as for Channels: one Identical element means its children
            // are the records.
            if (identical.getLength() == 1) {
            	identical = identical.item(0).getChildNodes();
            }
        	
            for (int i = 0; i < identical.getLength(); i++) {

                final Node linkNode = identical.item(i);

                final NodeList iconProperties = linkNode.getChildNodes();

                // -1 marks a value that is missing or not a number. Resetting it for each record
                // keeps one record's values from leaking into the next.
                Long id = new Long(-1), sameas = new Long(-1);
                
                for (int j = 0; j < iconProperties.getLength(); j++) {

                    final Node iconProperty = iconProperties.item(j);

                    if (iconProperty instanceof Element) {

                        final String iconName = iconProperty.getNodeName();

                        if (iconName
                                .equalsIgnoreCase(MetadataConverter.IDENTICAL_ID)) {

                            id = MetadataConverter
                                            .getLongValue(iconProperty);

                        }
                        else if (iconName
                                .equalsIgnoreCase(MetadataConverter.IDENTICAL_SAMEAS)) {

                        	sameas = MetadataConverter
                                            .getLongValue(iconProperty);

                        }

                    }

                }

                // Records missing either value are dropped, and so are records whose value really
                // is -1.
                if (id != -1 && sameas != -1) sameAsById.put(id, sameas);
            }
                
        }
        catch (final Exception e) {
            Log.e("parseSameAsXML", e.toString());
        }

        return sameAsById;
    }
    
    /**
     * Returns the value of the first child only. An empty element, or one whose first child is
     * another element, gives null. Text split by a comment or CDATA section yields only its first
     * piece.
     */
    private static String getStringValue(final Node iconProperty) {
        if (iconProperty.getFirstChild() != null) {
            return iconProperty.getFirstChild().getNodeValue();
        }
        else {
            return null;
        }
    }
    
    /**
     * Any parse failure gives -1. parseLong does not trim, so "12" with surrounding whitespace
     * also gives -1.
     */
    private static Long getLongValue(final Node iconProperty) {
    	Long r = new Long(-1);
        if (iconProperty.getFirstChild() != null) {
        	try {
        		r = Long.parseLong(iconProperty.getFirstChild().getNodeValue());
        	}
        	catch (Exception e) {
        		r = new Long(-1);
        	}
        }
        
        return r; 
    }
    
    // Returns icon path
    public static String getPath(final Element rootElement) {
    	// path and width are not reset for each Set. A Set without a Path keeps the previous Set's
    	// path, and an empty Path element sets path to null.
    	String path = "";
    	Long width = new Long(0);
    	try {
    		NodeList sets;

            sets = rootElement
                    .getElementsByTagName(SETS_SET);

            // Example: Sets with widths 50 then 100 return the second Set's path, and Sets with
            // widths 50 and 200 return the last Set's path.
            for (int i = 0; i < sets.getLength(); i++) {

                final Node linkNode = sets.item(i);

                final NodeList setProperties = linkNode.getChildNodes();

                for (int j = 0; j < setProperties.getLength(); j++) {

                    final Node setProperty = setProperties.item(j);

                    if (setProperty instanceof Element) {

                        final String setName = setProperty.getNodeName();

                        if (setName
                                .equalsIgnoreCase(MetadataConverter.SET_PATH)) {

                        	path = MetadataConverter
                                            .getStringValue(setProperty);

                        }
                        else if (setName
                                .equalsIgnoreCase(MetadataConverter.SET_WIDTH)) {

                        	// A Width that is empty or not a number throws here and ends the whole
                        	// search. The returned path is whatever was set, including this Set's
                        	// path if its Path came first.
                        	width = Long.parseLong(MetadataConverter
                                            .getStringValue(setProperty));

                        }

                    }

                }

                // The check runs after all of the Set's properties are read, so Path and Width may
                // appear in either order.
                if (width == 100) break;
            }
            
    	}
    	catch (final Exception e) {
            Log.e("getPath", e.toString());
        }
    	
    	return path;
    }

}
