/*
 * A text node that keeps its characters in a char array and hands them out as new strings. Every
 * write goes through setNodeValue, so each change fires one mutation; the other character-data
 * edits throw not supported.
 */
package ice.pilots.html4;

import org.w3c.dom.Text;

/**
 * A text node.
 */
public class DTextNode extends DNode implements Text {

    /**
     * Replaced whole on each write and never edited in place; getLength is its count of UTF-16
     * chars.
     */
    char[] text;
    /** Word break offsets the text boxes keep for selection. */
    int[] breakOffset;

    DTextNode(DDocument doc, String data) {
        super(doc);
        // A null data throws NullPointerException here, as a null value does in setNodeValue.
        text = data.toCharArray();
    }

    public String getNodeName() {
        return "#text";
    }

    public short getNodeType() {
        return TEXT_NODE;
    }

    public String getNodeValue() {
        // Builds a new string on each call, so callers can't change the array through it.
        return new String(text);
    }

    /** A change of the text reaches the layout as a DOMAttrModified of "value". */
    public void setNodeValue(String value) {
        text = value.toCharArray();
        doc.fireMutation(28, this, "value", value);
    }

    public String getTextContent() {
        return getNodeValue();
    }

    public void setTextContent(String value) {
        setNodeValue(value);
    }

    public String getData() {
        return getNodeValue();
    }

    public void setData(String data) {
        setNodeValue(data);
    }

    public int getLength() {
        return text.length;
    }

    public String substringData(int offset, int count) { throw DOM.notSupported(); }
    public void appendData(String arg) { throw DOM.notSupported(); }
    public void insertData(int offset, String arg) { throw DOM.notSupported(); }
    public void deleteData(int offset, int count) { throw DOM.notSupported(); }
    public void replaceData(int offset, int count, String arg) { throw DOM.notSupported(); }
    public Text splitText(int offset) { throw DOM.notSupported(); }
    public boolean isElementContentWhitespace() { throw DOM.notSupported(); }
    public String getWholeText() { throw DOM.notSupported(); }
    public Text replaceWholeText(String content) { throw DOM.notSupported(); }
}
