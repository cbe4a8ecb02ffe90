/*
 * Turns XML menu text into a tree of LogMenuDto nodes, starting from the root's direct menu
 * children and recursing through nested menu elements.
 */
package com.quavovik.eibs.monitor.nms;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class LogMenuParser {

    public List<LogMenuDto> parseMenuXML(String text) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // 禁止加载外部实体与外部DTD
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // Wrapping the SAXException leaves DocumentException as the only checked exception
            // callers handle.
            throw new DocumentException(e);
        }
        Document document = reader.read(new StringReader(text));
        Element root = document.getRootElement();
        // Only direct menu children of the root are read; other elements are ignored.
        Iterator<Element> it = root.elementIterator("menu");
        List<LogMenuDto> models = new ArrayList<LogMenuDto>();
        while (it.hasNext()) {
            Element e = it.next();
            models.add(parseMenuNode(e));
        }
        return models;
    }

    private LogMenuDto parseMenuNode(Element node) {
        // Every menu element needs a name attribute; when it is absent, attribute returns null and
        // getValue throws NullPointerException.
        Attribute nameAttr = node.attribute("name");
        LogMenuDto model = new LogMenuDto(nameAttr.getValue());
        Attribute file = node.attribute("file");
        // A menu without a file attribute becomes a group whose nested menu elements are its
        // children, marked open; a menu with file becomes a leaf, and any menu elements under it
        // are not read.
        if (file == null) {
            List<LogMenuDto> models = new ArrayList<LogMenuDto>();
            Iterator<Element> it = node.elementIterator("menu");
            while (it.hasNext()) {
                Element e = it.next();
                models.add(parseMenuNode(e));
            }
            model.setOpen(true);
            model.setChildren(models);
            return model;
        } else {
            model.setFile(file.getValue());
            return model;
        }
    }

}
