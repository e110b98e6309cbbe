/*
 * Helpers for DOM documents and for trees of XMLElement objects. On the DOM side, it parses input
 * streams or strings into a Document with external entities turned off where supported, reports
 * the document's encoding, and picks direct child elements or their first text by tag name. On the
 * XMLElement side, it walks dotted paths such as Response.Session.SessionValues one level per
 * segment, using getNodePathLen to know when the last segment is reached. It also flattens
 * session-value elements into maps.
 */
package com.sg.welleza.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {
    
    /**
     * Uses the encoding from the XML declaration when the parser reports one. Otherwise it uses
     * the encoding attribute of a top-level processing instruction, and finally falls back to
     * UTF-8.
     */
    public static String getDocumentEncoding(Document doc){
        if (doc.getXmlEncoding() != null) {
            return doc.getXmlEncoding();
        }
        Node n = null;
        NodeList nl = doc.getChildNodes();
        int length = nl.getLength();
        for (int i = 0; i < length; i++) {
            n = nl.item(i);
            if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                NamedNodeMap attrs = n.getAttributes();
                // attrs may be null, and the loop condition checks for that before indexing into
                // it.
                for (int j =0 ; attrs != null && j <attrs.getLength(); j++) {
                    Node nodeAtt = attrs.item(j);
                    String name = nodeAtt.getNodeName();
                    if(name.equals("encoding")){
                        return nodeAtt.getNodeValue();
                    }
                }
            }
        }
        return "UTF-8";
    }
    
    public static Document loadDocument(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
        return loadDocument(new InputSource(inputStream));
    }
    
    /**
     * Both public overloads end up here. The two feature flags stop external general and parameter
     * entities from being fetched, and a parser that rejects them is used with its defaults.
     */
    private static Document loadDocument(InputSource source) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory docBuilderFactory 
        = DocumentBuilderFactory.newInstance();
        try {
            // block external entity resolution
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features
        }
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        return docBuilder.parse(source);
    }
    
    public static Document loadDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        return loadDocument(new InputSource(new StringReader(xml)));
    }
    
    public static String getChildElementValue(Element el, String childName){
        Element child = getFirstChildElement(el, childName);
        if(child != null){
            return getNodeValue(child);
        }
        return null;
    }
    
    /**
     * Only direct children are examined, in document order. Text, comment and other non-element
     * nodes are skipped, and null means no match.
     */
    public static Element getFirstChildElement(Element el, String tagName) {
        if (!el.hasChildNodes())
            return null;
        
        NodeList nl = el.getChildNodes();
        Element child;
        Node n;
        
        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                child = (Element) n;
                if (child.getNodeName().equals(tagName)) {
                    return child;
                }
            }
        }
        return null;
    }
    
    /**
     * Performs the same scan as getFirstChildElement but collects every match. The returned list
     * is empty, never null, when nothing matches.
     */
    public static List getChildElements(Element el, String tagName) {
        List list = new ArrayList();
        if (!el.hasChildNodes())
            return list;
        
        NodeList nl = el.getChildNodes();
        Element child;
        Node n;
        
        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                child = (Element) n;
                if (child.getNodeName().equals(tagName)) {
                    list.add(child);
                }
            }
        }
        return list;
    }
    
    /**
     * Returns the value of the first direct text-node child, so for <a>x<b/>y</a> it returns x. An
     * element with only element children yields null.
     */
    public static String getNodeValue(Element child) {
        NodeList nl = child.getChildNodes();

        if ( nl == null || nl.getLength() < 0 ) return null;
        
        Node n;
        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            if (n.getNodeType() == Node.TEXT_NODE) {
                return n.getNodeValue();
            }
        }
        
        return null;
    }
	
	/**
	 * Resolves a dotted path by matching the first segment against the root's own name and each
	 * later segment against the children of the previous match. nodeLength starts at the number of
	 * dots and drops by one per matched level, so the content is taken at the last segment. For
	 * A.B.C it starts at 2, becomes 1 after B, and C's content is returned. A path with no dots
	 * returns null, and so does a level whose scan ends on a child with a different name.
	 */
	public static String getNodeValue(XMLElement xml, String path) {
        StringTokenizer token = new StringTokenizer(path, ".");        
        String tagName = null;
        String value = null;
        String nm = null;
        int nodeLength = getNodePathLen(path);
        
        tagName = token.nextToken();
        
        if (!xml.getName().equals(tagName)) { /* RootNode Search */      
        	return null;
        }
        
        while(token.hasMoreTokens()) {
        	tagName = token.nextToken();
        	

    		Enumeration element = xml.enumerateChildren();
    		XMLElement tempXml = null;
            while (element.hasMoreElements()) {
            	tempXml = (XMLElement)element.nextElement();
            	nm = tempXml.getName();
          
            	// xml moves to every child scanned, not only the matching one; it ends on the
            	// match because the loop breaks there.
            	xml = tempXml;
            	if (tagName.equals(nm)) {
            		break;
            	}
            }

            if (tagName.equals(nm)) {
            	if (nodeLength == 1) {
            		value = xml.getContent();
            		break;
            	} else {
            		nodeLength--;
            	}
            } else {
        	  return null;
            }
        }
        
        return value;
	}

	/**
	 * Performs the same walk as getNodeValue(XMLElement, String) but returns the element itself. A
	 * path with no dots returns the root when its name matches.
	 */
	public static XMLElement getXMLElement(XMLElement xml, String path) {
        StringTokenizer token = new StringTokenizer(path, ".");        
        String tagName = null;
        String nm = null;
        int nodeLength = getNodePathLen(path);
        
        tagName = token.nextToken();
        
        if (!xml.getName().equals(tagName)) { /* RootNode Search */      
        	return null;
        }
        
        while(token.hasMoreTokens()) {
        	tagName = token.nextToken();

    		Enumeration element = xml.enumerateChildren();
    		XMLElement tempXml = null;
            while (element.hasMoreElements()) {
            	tempXml = (XMLElement)element.nextElement();
            	nm = tempXml.getName();
            	
            	xml = tempXml;
            	if (tagName.equals(nm)) {
         	       break;
            	}
            }

            if (tagName.equals(nm)) {
            	if (nodeLength == 1) {
            		return xml;
            	} else {
            		nodeLength--;
            	}
            } else {
        	  return null;
            }
        }
        
        return xml;
	}
	
	public static Map getAttributeMap(Enumeration element) {
        Map map = new HashMap();
        Enumeration attrib = null;
        XMLElement attribElement = null;
        String key = null;
        String type = null;
        String value = null;

        while (element.hasMoreElements()) {
        	attribElement = (XMLElement)element.nextElement();
        	key = attribElement.getStringAttribute("Name");
        	attrib = attribElement.enumerateChildren();

        	while (attrib.hasMoreElements()) {
        		attribElement = (XMLElement)attrib.nextElement();
        		type = attribElement.getStringAttribute("type");
        		key += "@" + type;
        		
  				value = attribElement.getContent();        		
        	}
        	map.put(key, value);
        }
        
        return map;
	}
	
	/**
	 * Walks Response.Session.SessionValues from the given root, so xml must be a Response element
	 * that contains that path. Otherwise getXMLElement returns null and the enumerateChildren call
	 * throws NullPointerException. Keys are the Name attribute alone, and values are the content
	 * of the last child.
	 */
	public static Map getAttributeMap(XMLElement xml) {
        String path = "Response.Session.SessionValues";
        
        Enumeration element = getXMLElement(xml, path).enumerateChildren();
        Enumeration attrib = null;
        XMLElement attribElement = null;
        Map map = new HashMap();
        String key = null;
        String value = null;

        while (element.hasMoreElements()) {
        	attribElement = (XMLElement)element.nextElement();
        	key = attribElement.getStringAttribute("Name");
        	attrib = attribElement.enumerateChildren();

        	while (attrib.hasMoreElements()) {
        		attribElement = (XMLElement)attrib.nextElement();
        		
  				value = attribElement.getContent();
        	}
        	map.put(key, value);
        }
        
        return map;
	}
	
	/**
	 * Counts the dots, which is one less than the number of segments:
	 * Response.Session.SessionValues gives 2. The path walkers compare against this count to spot
	 * the final segment.
	 */
	public static int getNodePathLen(String path) {
        char dot = '.';
        int len = 0;
        
        for (int i=0; i<path.length(); i++) {
        	if (path.charAt(i) == dot) {
        		len++;	
        	}
        }
        
        return len;
	}
}
