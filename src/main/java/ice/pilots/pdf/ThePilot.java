/*
 * Shows PDF content inside a browser pilot. createComponent lazily makes a BorderLayout panel.
 * parse builds a Document from the loader's stream and puts the document's peer panel in the
 * center of that panel, while clear and dispose release it. parse adds to and sets the cursor on
 * container, so createComponent must run before parse. Status, location and title go out as
 * property change events, and a wait cursor is shown for the length of the load.
 */
package ice.pilots.pdf;

import com.icesoft.pdf.Document;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.Pilot;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * <b>A pilot for displaying content of type application/pdf</b>
 */
public class ThePilot extends Pilot {

	/**
	 * the wait cursor
	 */
	private static final Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);

	/**
	 * the default cursor
	 */
	private static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	/**
	 * the pdf component
	 */
	private JPanel pdfPeer;

	/**
	 * the container
	 */
	private JPanel container;

	/**
	 * the document
	 */
	private Document document;

	/**
	 * set the cursor on the container.
	 */
	private void setPanelCursor(final Cursor c) {
		// On the event dispatch thread the cursor changes at once; from any other thread the
		// change is queued to it with invokeLater.
		if (SwingUtilities.isEventDispatchThread()) {
			container.setCursor(c);
		}
		else {
			// The field is copied into a final local, so the queued task sets the cursor on the
			// panel current now, even if dispose nulls the field before the task runs.
			final JPanel panel = container;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					panel.setCursor(c);
				}
			});
		}
	}

	// PUBLIC METHODS //

	public void init(String toolkitName) {
		super.init(toolkitName);
		// Only properties the user has not set are filled in. Verbose falls back to the browser's
		// verbose setting and then to "true", while the memory limits are copied only when the
		// browser's own values exist.
		if (System.getProperty("com.icesoft.pdf.verbose") == null) {
			System.setProperty("com.icesoft.pdf.verbose", System.getProperty("ice.browser.verbose", "true"));
		}
		if (System.getProperty("com.icesoft.pdf.minMemory") == null) {
			String min = System.getProperty("ice.browser.minMemory");
			if (min != null) {
				System.setProperty("com.icesoft.pdf.minMemory", min);
			}
		}
		if (System.getProperty("com.icesoft.pdf.maxMemory") == null) {
			String max = System.getProperty("ice.browser.maxMemory");
			if (max != null) {
				System.setProperty("com.icesoft.pdf.maxMemory", max);
			}
		}
	}

	public Component createComponent() {
		if (container == null) {
			container = new JPanel(new BorderLayout());
		}
		return container;
	}

	public void clear(String contentType) {
		try {
			if (pdfPeer != null) {
				// The old peer is taken out of the panel before its document is disposed and the
				// references are dropped.
				container.remove(pdfPeer);
				pdfPeer = null;
			}
			if (document != null) {
				document.dispose();
			}
			document = null;
		}
		catch (Exception e) {
			if (Debug.ex) {
				Debug.ex(e);
			}
		}
	}

	public void parse(ContentLoader cl) throws IOException {
		firePropertyChange("statusLine", null, "Opening document " + cl.getURL().toString() + "...");
		setPanelCursor(waitCursor);

		firePropertyChange("location", null, cl.getLocation());
		firePropertyChange("title", null, "Displaying " + cl.getLocation());

		try {
			document = new Document();
			InputStream in = cl.getInputStream();
			// getPdfDoc returns the document assigned just above, so the stream is handed to that
			// new document.
			getPdfDoc().setInputStream(in, cl.toString());
			pdfPeer = getPdfDoc().getPeer();
			container.add(pdfPeer, BorderLayout.CENTER);
			container.validate();
		}
		catch (Exception e) {
			// Any failure is sent as a contentLoading "error" event and rethrown as an IOException
			// naming the location; the cause is only logged when Debug.ex is set.
			String err = "PDF Pilot: Failed to load " + cl.getLocation();
			firePropertyChange("contentLoading", err, "error");
			if (Debug.ex) {
				Debug.ex(e);
			}
			throw new IOException(err);
		}
		finally {
			// Runs on success and on failure, so the wait cursor never stays.
			setPanelCursor(defaultCursor);
		}
	}

	public void dispose() {
		try {
			// Unlike clear, the peer is not removed from the panel; only the references are
			// dropped.
			container = null;
			pdfPeer = null;
			if (document != null) {
				document.dispose();
			}
			document = null;
		}
		catch (Exception e) {
			if (Debug.ex) {
				Debug.ex(e);
			}
		}
		super.dispose();
	}

	/**
	 * get the pdf doc object.
	 * 
	 * @return the pdf document, or null if none has been loaded.
	 */
	public Document getPdfDoc() {
		return document;
	}
}
