package com.sg.welleza.common.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An XML element (name, child elements, text, attributes) over the JDK's DOM.
 */
public class XMLElement {

    private final Element element;

    public XMLElement(Element element) {
        this.element = element;
    }

    public String getName() {
        return element.getTagName();
    }

    /** The child elements, as XMLElements. */
    public Enumeration enumerateChildren() {
        Vector children = new Vector();
        // Only element children; text, comment and other nodes are skipped.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) children.add(new XMLElement((Element) n));
        }
        return children.elements();
    }

    public String getContent() {
        // getTextContent joins the text of all descendants, not only the element's own text.
        return element.getTextContent();
    }

    /** The attribute's value, or null when it is absent. */
    public String getStringAttribute(String name) {
        // getAttribute alone can't tell an absent attribute from an empty one.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
