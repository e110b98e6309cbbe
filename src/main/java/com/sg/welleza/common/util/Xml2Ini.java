/*
 * Converts an XML policy string into INI-style text with [Info], [Algorithm], [Client] and one
 * [Resource] section per resource element. getIni parses the string with external entities turned
 * off where the parser allows it, then walks fixed child positions of the root element. The two
 * printNodeAttribute helpers either write out all attributes or look up one attribute by name. Any
 * exception during parsing or walking makes getIni return null instead of partial text, and main
 * feeds it a file read line by line.
 */
package com.sg.welleza.common.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Xml2Ini {
	public static String getIni(String xmlString) {
		String result = null;
		StringBuffer sb = new StringBuffer();
		
		DocumentBuilder builder = null;
		Document document = null;

		try {
			// XML문서 빌더생성
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Parsers that reject these feature names throw here; the exception is swallowed, so
			// parsing still goes ahead with the factory defaults.
			try {
				// 외부 엔티티 처리 차단
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			builder = factory.newDocumentBuilder();
	
			StringReader stringReader = new StringReader(xmlString);	
			InputSource is = new InputSource(stringReader);
			document = builder.parse(is);
			stringReader.close();
	
			// The root is taken as the document's first child node. A comment or processing
			// instruction placed before the root element would therefore become the root here.
			Node root = document.getChildNodes().item(0);
			Node child = null;
			sb.append("[Info]\n");
			printNodeAttribute(sb, root);
			
			child = root.getChildNodes().item(1);
			
			sb.append("[Algorithm]\n");
			// Odd indexes are used because, in indented XML, whitespace text nodes sit between
			// elements. In the root's child list, items 1, 3, 5 and 7 are then the first four
			// elements, and items 0, 2, 4 and 6 are the text between them. Unindented input shifts
			// these positions.
			NodeList algorithmList = root.getChildNodes().item(3).getChildNodes();
			for (int i = 1; i < algorithmList.getLength(); i+=2) {
				Node algorithmNode = (Node)algorithmList.item(i);
				String algorithmName = algorithmNode.getNodeName();
				sb.append(algorithmName + "=");
				
				child = algorithmNode.getChildNodes().item(1);
				// The value after '=' is the name attribute of the algorithm element's first child
				// element. printNodeAttribute returns null when that attribute is absent, and the
				// concatenation then appends the text null.
				sb.append(printNodeAttribute(child, "name") + "\n");
			}

			sb.append("[Client]\n");
			child = root.getChildNodes().item(5);
			for (int i = 1; i < child.getChildNodes().getLength(); i+=2) {
				String clientName = child.getChildNodes().item(i).getNodeName();
				// Each client element's first child is read as its text, giving lines such as
				// tagName=value.
				String clientAddress = child.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
				sb.append(clientName + "=" + clientAddress + "\n");
			}
			
			NodeList resourceList = root.getChildNodes().item(7).getChildNodes();
			
			for (int i = 1; i < resourceList.getLength(); i+=2) {
				sb.append("[Resource]\n");
			
				Node resourceNode = (Node)resourceList.item(i);
				
				for (int j=1; j < resourceNode.getChildNodes().getLength(); j+=2) {
					// Action elements contribute all of their attributes. Every other child is
					// written as type=text: the key is printed only for type pattern or page, and
					// the text only when the first child is a text node.
					if (resourceNode.getChildNodes().item(j).getNodeName().equals("Action")) {
						printNodeAttribute(sb, resourceNode.getChildNodes().item(j));
					} else {
						// A child with no type attribute yields null here. The equals call then
						// throws, and the generic catch turns that into a null result.
						String attribName = printNodeAttribute(resourceNode.getChildNodes().item(j), "type");
						if (attribName.equals("pattern")) {
							sb.append(attribName + "=");
						} else if (attribName.equals("page")) {
							sb.append(attribName + "=");
						}
		
						if (resourceNode.getChildNodes().item(j).getChildNodes().item(0).getNodeType() == Node.TEXT_NODE) {
							String attribValue = resourceNode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
							sb.append(attribValue + "\n");
						}
					}
				} 
			}
		} catch (ParserConfigurationException e) {
			System.out.println("The underlying parser does not support the requested features.");
			// The buffer is cleared and null is returned, so callers must treat null as failure.
			sb.setLength(0);
			return null;
		} catch (FactoryConfigurationError e) {
			System.out.println("Error occurred obtaining Document Builder Factory.");
			sb.setLength(0);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			sb.setLength(0);
			return null;
		}

		result = sb.toString();
		sb.setLength(0);
		return result;
	}
	
	/**
	 * Reads the file line by line, restores the newline that readLine strips, and prints the
	 * converted text. Any failure is printed rather than rethrown.
	 */
	public static void main(String[] args) {
		BufferedReader in;
		try {
			in = new BufferedReader(new FileReader("./src/com/sg/ews/common/util/policy.xml"));
			StringBuffer buffer = new StringBuffer();
	
			String line = null;
			while ((line = in.readLine()) != null) {
				buffer.append(line + "\n");
			}
			System.out.println(getIni(buffer.toString()));
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
	/**
	 * Writes every attribute of node as name="value" on its own line, in the order the
	 * NamedNodeMap returns them.
	 */
	private static void printNodeAttribute(StringBuffer sb, Node node) {
		NamedNodeMap map = node.getAttributes();

		for (int i = 0; i < map.getLength(); i++){
			Node attr = map.item(i);
			sb.append(attr.getNodeName() + "=\"" + attr.getNodeValue() + "\"\n");
		}
	}

	/**
	 * Returns the value of the first attribute whose name equals attribName, or null when node has
	 * no attribute with that name.
	 */
	private static String printNodeAttribute(Node node, String attribName){
		NamedNodeMap map = node.getAttributes();
		String name;
		String value = null;

		for (int i = 0; i < map.getLength(); i++){
			Node attr = map.item(i);
			name = attr.getNodeName();
			if (name.equals(attribName)) {
				value =  attr.getNodeValue();
				break;
			}
		}
		return value;
	}  
}
