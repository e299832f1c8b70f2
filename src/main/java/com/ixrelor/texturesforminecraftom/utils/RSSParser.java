/*
 * parse runs a SAX parser with this object as the handler and returns the list that the callbacks
 * built. startElement opens an entry at each item and clears the text buffer, characters collects
 * text, and endElement stores the trimmed text into the open entry. All this state lives in
 * fields, so one instance handles one parse at a time.
 */
package com.ixrelor.texturesforminecraftom.utils;

import com.ixrelor.texturesforminecraftom.models.rss.RSSEntry;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads an RSS 2.0 document with SAX: one RSSEntry per item, in document order.
 */
public class RSSParser extends DefaultHandler {
    private List<RSSEntry> entries;
    private RSSEntry entry;
    private final StringBuilder text = new StringBuilder();

    public List<RSSEntry> parse(InputSource source) throws Exception {
        // Reset so an instance can be reused. A malformed document makes parse throw instead of
        // returning the partial list.
        entries = new ArrayList<>();
        entry = null;
        SAXParserFactory.newInstance().newSAXParser().parse(source, this);
        return entries;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing at every start tag leaves a title or description holding only its own text.
        // CDATA arrives through characters, so the description in Host.FEED is stored as Two
        // <b>2</b>, markup and all.
        text.setLength(0);
        if (qName.equals("item")) {
            entry = new RSSEntry();
            entries.add(entry);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // The channel's own title and description, outside any item, are not entries.
        if (entry == null) {
            return;
        }
        if (qName.equals("title")) {
            entry.setTitle(text.toString().trim());
        } else if (qName.equals("description")) {
            entry.setDescription(text.toString().trim());
        } else if (qName.equals("item")) {
            entry = null;
        }
    }
}
