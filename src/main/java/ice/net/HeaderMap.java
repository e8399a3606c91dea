package ice.net;

import java.util.Vector;

/**
 * Header fields in the order they were put. Field names are compared without case; a name may
 * have several values.
 */
public class HeaderMap implements Cloneable {

	private Vector names = new Vector();
	private Vector values = new Vector();

	/** Sets the field to this one value. */
	public void putHeader(String name, String value) {
		putHeader(name, value, true);
	}

	/**
	 * With replace, the value takes the place of the field's first value and its other values
	 * go; without, the value is added at the end.
	 */
	public void putHeader(String name, String value, boolean replace) {
		int i = replace ? indexOf(name, 0) : -1;
		if (i < 0) {
			names.addElement(name);
			values.addElement(value);
			return;
		}
		values.setElementAt(value, i);
		for (int j; (j = indexOf(name, i + 1)) >= 0;) {
			names.removeElementAt(j);
			values.removeElementAt(j);
		}
	}

	public void removeHeaders(String name) {
		for (int i; (i = indexOf(name, 0)) >= 0;) {
			names.removeElementAt(i);
			values.removeElementAt(i);
		}
	}

	public boolean containsFieldName(String name) {
		return indexOf(name, 0) >= 0;
	}

	/** The values of the field in order; empty when there are none. */
	public String[] getFieldValues(String name) {
		Vector found = new Vector();
		for (int i = 0; (i = indexOf(name, i)) >= 0; i++)
			found.addElement(values.elementAt(i));
		String[] result = new String[found.size()];
		found.copyInto(result);
		return result;
	}

	public int getSize() {
		return names.size();
	}

	/** The name of field i, or null past the last field. */
	public String getFieldName(int i) {
		return i >= 0 && i < names.size() ? (String) names.elementAt(i) : null;
	}

	/** The value of field i, or null past the last field. */
	public String getFieldValue(int i) {
		return i >= 0 && i < values.size() ? (String) values.elementAt(i) : null;
	}

	public Object clone() {
		try {
			HeaderMap copy = (HeaderMap) super.clone();
			copy.names = (Vector) names.clone();
			copy.values = (Vector) values.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	private int indexOf(String name, int from) {
		for (int i = from; i < names.size(); i++) {
			if (name.equalsIgnoreCase((String) names.elementAt(i)))
				return i;
		}
		return -1;
	}
}
