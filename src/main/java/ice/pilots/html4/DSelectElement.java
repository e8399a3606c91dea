package ice.pilots.html4;

import org.w3c.dom.Node;

/**
 * A SELECT element. Its options are the OPTION elements inside it, also those in an OPTGROUP.
 */
public class DSelectElement extends DElement {

    /** The control that shows a select. */
    public interface SelectPainter extends ObjectPainter {
        void onOptionStructChange();
        void onOptionSelectionChange();
        void onOptionAttrChange(DOptionElement option, DAttr attr);
        void dispose();
        ObjectBox getBox();
        int getPrefWidth();
        int getPrefHeight();
        void setPainterSize(int width, int height);
        void syncDom(int x, int y, boolean visible);
        void setBorderVisible(boolean visible);
        void setFontHints(CSSAttribs css);
    }

    DSelectElement(DDocument doc, String name) {
        super(doc, DOM.SELECT, name);
    }

    String getName() {
        return getAttribute(63);
    }

    public boolean getMultiple() {
        return hasAttribute(62);
    }

    public boolean getDisabled() {
        return hasAttribute(38);
    }

    public DOptionElement firstDOption() {
        return nextDOption(this);
    }

    /** The option after the given node inside this select, or null. */
    public DOptionElement nextDOption(DNode after) {
        for (DNode n = after.following(this); n != null; n = n.following(this)) {
            if (n instanceof DOptionElement) {
                return (DOptionElement) n;
            }
        }
        return null;
    }

    public DOptionElement getDOption(int index) {
        DOptionElement o = firstDOption();
        for (int i = 0; i < index && o != null; i++) {
            o = nextDOption(o);
        }
        return o;
    }

    int getLength() {
        int n = 0;
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
            n++;
        }
        return n;
    }

    Node item(int index) {
        return getDOption(index);
    }

    /** The first selected option; with none, a single select shows its first. -1 if empty. */
    public int getSelectedIndex() {
        int i = 0;
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++) {
            if (o.getSelected()) {
                return i;
            }
        }
        return i == 0 || getMultiple() ? -1 : 0;
    }

    /**
     * The user picked the option: a multiple select toggles it, a single one selects it
     * alone. The change event follows.
     */
    public void setSelectedIndexByUser(int index) {
        DOptionElement o = getDOption(index);
        if (o == null) {
            return;
        }
        o.choose(!getMultiple() || !o.getSelected());
        doc.processEvent(18, this);  // change
    }

    SelectPainter getSelectPainter() {
        if (doc.pilot == null) {
            return null;
        }
        ObjectPainter painter = doc.pilot.objectPool.getNodePainter(this);
        return painter instanceof SelectPainter ? (SelectPainter) painter : null;
    }

    void optionsChanged() {
        SelectPainter painter = getSelectPainter();
        if (painter != null) {
            painter.onOptionSelectionChange();
        }
    }
}
