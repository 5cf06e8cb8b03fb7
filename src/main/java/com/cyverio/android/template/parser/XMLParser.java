/*
 * Turns plist XML bytes into a tree of XMLMap and XMLArray through the DOM parser.
 * getXMLRootElement parses the bytes and picks the first dict. parseXMLMap and parseXMLArray then
 * recurse into nested dicts and arrays. Only key, string, array and dict tags are read, and other
 * plist value tags are skipped. A parse error is printed and getXMLRootElement returns null.
 */
package com.cyverio.android.template.parser;

import com.cyverio.android.util.ZipContentFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLParser {
	
	public static XMLMap parseXMLMap(Element dict) {
		XMLMap xmlMap = new XMLMap();
		NodeList children = dict.getChildNodes();
		// The latest key tag is paired with each following value. A value before any key is stored
		// under a null key, which HashMap accepts.
		String key = null;
		
		for (int ii = 0; ii < children.getLength(); ii++) {
			Node node = children.item(ii);
			// Whitespace text nodes and comments between tags are skipped.
			if (!(node instanceof Element)) {
				continue;
			}
			
			Element child = (Element) node;
			String tagName = child.getNodeName();
			
			if ("key".equals(tagName)) {
				key = child.getTextContent();
			} else if ("string".equals(tagName)) {
				xmlMap.put(key, child.getTextContent());
			} else if ("array".equals(tagName)) {
				XMLArray xmlArray = parseXMLArray(child);
				xmlMap.put(key, xmlArray);
			} else if ("dict".equals(tagName)) {
				XMLMap xmlChild = parseXMLMap(child);
				xmlMap.put(key, xmlChild);
			}
		}
		return xmlMap;
	}
	
	public static XMLArray parseXMLArray(Element array) {
		XMLArray xmlArray = new XMLArray();
		NodeList children = array.getChildNodes();
		for (int ii = 0; ii < children.getLength(); ii++) {
			Node node = children.item(ii);
			if (!(node instanceof Element)) {
				continue;
			}
			
			Element child = (Element) node;
			String tagName = child.getNodeName();
			
			if ("array".equals(tagName)) {
				XMLArray xmlChild = parseXMLArray(child);
				xmlArray.add(xmlChild);
			} else if ("dict".equals(tagName)) {
				XMLMap xmlChild = parseXMLMap(child);
				xmlArray.add(xmlChild);
			} else if ("string".equals(tagName)) {
				xmlArray.add(child.getTextContent());
			}
		}
		return xmlArray;
	}
	
	public static XMLMap parseXMLMap(byte plist[]) {
		return parseXMLMap(getXMLRootElement(plist));
	}
	
	public static XMLMap parseXMLMap(ZipContentFile contentFile) {
		return parseXMLMap(getXMLRootElement(contentFile));
	}
	
	public static Element getXMLRootElement(ZipContentFile contentFile) {
		return getXMLRootElement(contentFile.getData());
	}
	
	public static Element getXMLRootElement(byte plist[]) {
		Element rootDict = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// keep external entities and DTDs out where the parser supports it
		try {
			// A parser that lacks one of these features throws ParserConfigurationException, which
			// is ignored so parsing continues with its defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch(ParserConfigurationException ex) {
			// feature not supported by this parser
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(plist);
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(bais);
			Element plistNode = doc.getDocumentElement();
			// The search covers all descendants in document order, so item 0 is the outermost
			// dict. With no dict present, item 0 is null and so is the result.
			NodeList list = plistNode.getElementsByTagName("dict");
			rootDict = (Element) list.item(0);
		} catch(ParserConfigurationException ex) {
			ex.printStackTrace();
		} catch(SAXException ex) {
			ex.printStackTrace();
		} catch(IOException ex) {
			ex.printStackTrace();
		}
		
		return rootDict;
	}
}
