package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLSelectElement;

/**
 * A SELECT element. Its options are the OPTION elements inside it, also those in an OPTGROUP.
 */
public class DSelectElement extends DElement implements HTMLSelectElement {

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

    public String getName() {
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
        DOptionElement o = index < 0 ? null : firstDOption();
        for (int i = 0; i < index && o != null; i++) {
            o = nextDOption(o);
        }
        return o;
    }

    public int getLength() {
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

    /** The form's reset: the options are selected as their attributes say. */
    void reset() {
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
            o.reset();
        }
        optionsChanged();
    }

// HTMLSelectElement.

    /** Selects the option of the index alone; with no such option, none. */
    public void setSelectedIndex(int index) {
        int i = 0;
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++) {
            o.choose(i == index);
        }
        optionsChanged();
    }

    /** The value of the option selectedIndex gives, "" if none. */
    public String getValue() {
        int i = getSelectedIndex();
        return i < 0 ? "" : getDOption(i).getValue();
    }

    /** Selects the first option of the value alone; with none of it, none. */
    public void setValue(String value) {
        int i = 0;
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++) {
            if (o.getValue().equals(value)) {
                break;
            }
        }
        setSelectedIndex(i);
    }

    public HTMLFormElement getForm() {
        return DFormElement.of(this);
    }

    public HTMLCollection getOptions() {
        DNodeList list = new DNodeList();
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
            list.add(o);
        }
        return list;
    }

    public void setName(String name) {
        setAttribute(63, name);
    }

    /** Inserts the option before the other, at the end without one. */
    public void add(HTMLElement element, HTMLElement before) {
        if (before == null) {
            appendChild(element);
        }
        else {
            before.getParentNode().insertBefore(element, before);
        }
    }

    /** Removes the option of the index, if there is one; the control shows the others. */
    public void remove(int index) {
        DOptionElement o = getDOption(index);
        if (o != null) {
            o.getParentNode().removeChild(o);
            SelectPainter painter = getSelectPainter();
            if (painter != null) {
                painter.onOptionStructChange();
            }
        }
    }

    public String getType() { throw DOM.notSupported(); }
    public void setDisabled(boolean disabled) { throw DOM.notSupported(); }
    public void setMultiple(boolean multiple) { throw DOM.notSupported(); }
    public int getSize() { throw DOM.notSupported(); }
    public void setSize(int size) { throw DOM.notSupported(); }
    public int getTabIndex() { throw DOM.notSupported(); }
    public void setTabIndex(int tabIndex) { throw DOM.notSupported(); }
    public void blur() { throw DOM.notSupported(); }
    public void focus() { throw DOM.notSupported(); }
}
