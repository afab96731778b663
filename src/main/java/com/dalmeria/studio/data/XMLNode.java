/*
 * Builds a tree of XML elements with a pull parser and turns it into Records. PullHandler, an
 * inner class made through an existing node, fills that node with the root element and hangs every
 * later element under the one still open, using a stack of open elements. toRecord then walks the
 * tree once, folding attributes, text and repeated children into Record and RecordSet values.
 */
package com.dalmeria.studio.data;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * An XML element with its attributes, text and child elements. PullHandler.parse fills the node it
 * belongs to with a document's root element.
 */
public class XMLNode {

	private String mName;
	private final StringBuilder mText = new StringBuilder();
	private final Record mAttributes = new Record();
	private final ArrayList<XMLNode> mChildren = new ArrayList<XMLNode>();

	public XMLNode() {
	}

	/**
	 * The element as a record: attributes and child elements as keys; a child with neither
	 * attributes nor children is its text, others are records, and a repeated child name gives a
	 * RecordSet of the children's records.
	 */
	public Record toRecord() {
		Record record = new Record();
		record.putAll(mAttributes);
		for (XMLNode child : mChildren) {
			Object previous = record.getObject(child.mName);
			if (previous instanceof RecordSet) {
				((RecordSet) previous).add(child.toRecord());
			} else if (record.containsKey(child.mName)) {
				// The first occurrence was stored as plain text or as a record; text is wrapped as
				// a record under "text" so both fit in one set; e.g. <a><b>x</b><b>y</b></a> gives
				// b as [{text: x}, {text: y}].
				Record first = previous instanceof Record ? (Record) previous : new Record("text", previous);
				record.put(child.mName, new RecordSet(first, child.toRecord()));
			} else if (child.mChildren.isEmpty() && child.mAttributes.isEmpty()) {
				record.put(child.mName, child.mText.toString().trim());
			} else {
				record.put(child.mName, child.toRecord());
			}
		}
		// Text is kept only for elements without children, so text between child elements is
		// dropped.
		if (mChildren.isEmpty() && mText.toString().trim().length() > 0) {
			record.put("text", mText.toString().trim());
		}
		return record;
	}

	public class PullHandler {

		/**
		 * Reads the document into this node; a broken document leaves what was read so far.
		 */
		public XMLNode parse(InputStream in) {
			ArrayList<XMLNode> open = new ArrayList<XMLNode>();
			try {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect it from the document.
				parser.setInput(in, null);
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						// The first start tag fills this node itself; every later element is a new
						// node added to the innermost open element.
						XMLNode node = open.isEmpty() ? XMLNode.this : new XMLNode();
						node.mName = parser.getName();
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							node.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
						}
						if (!open.isEmpty()) {
							open.get(open.size() - 1).mChildren.add(node);
						}
						open.add(node);
					} else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
						// Whitespace between tags is appended too; toRecord trims it.
						open.get(open.size() - 1).mText.append(parser.getText());
					} else if (event == XmlPullParser.END_TAG) {
						open.remove(open.size() - 1);
					}
				}
			} catch (Exception e) {
				// Errors are only printed, so the caller gets the nodes read before the failure
				// and cannot tell that the document was broken.
				e.printStackTrace();
			}
			return XMLNode.this;
		}
	}
}
