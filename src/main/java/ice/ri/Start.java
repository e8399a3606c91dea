/*
 * Opens a window that renders one URL or local file with a StormBase, using the AWT or Swing
 * toolkit. main checks the arguments, turns an argument that is not a URL into a file URL, and
 * sets up the base with the frame's container. It then relays title and error property changes to
 * the frame and to standard error. The window is shown before renderContent is called, and closing
 * the window disposes the base and exits.
 */
package ice.ri;

import ice.storm.StormBase;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;

/**
 * Shows a URL or a file in a window: {@code ice.ri.Start [awt|swing] url-or-file}. The toolkit
 * is "awt" when not given.
 */
public class Start {

    public static void main(String[] args) throws MalformedURLException {
        // Only one or two arguments are accepted; any other count prints the usage and exits with
        // status 2.
        if (args.length == 0 || args.length > 2) {
            System.err.println("usage: ice.ri.Start [awt|swing] url-or-file");
            System.exit(2);
        }
        String toolkit = args.length == 2 ? args[0] : "awt";
        String location = args[args.length - 1];
        try {
            // The URL is built only as a test. A string without a known protocol throws, and is
            // then treated as a file path: "page.html" becomes a file: URL resolved against the
            // current directory.
            new URL(location);
        } catch (MalformedURLException e) {
            location = new File(location).toURI().toURL().toExternalForm();
        }

        final StormBase base = new StormBase();
        base.setComponentToolkitName(toolkit);
        // The "swing" toolkit gets a JFrame whose content pane receives the document; any other
        // name uses a plain Frame as the container itself.
        final Frame frame = "swing".equals(toolkit) ? new JFrame() : new Frame();
        Container container = frame instanceof JFrame ? ((JFrame) frame).getContentPane() : frame;
        // No name: no link target of a page can name the window's viewport.
        base.setContainer(container, null);
        base.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                String type = event.getPropertyName();
                // A "title" property sets the frame's title. Any other property whose new value is
                // "error" prints the property name and its old value.
                if (type.equals("title"))
                    frame.setTitle(String.valueOf(event.getNewValue()));
                else if ("error".equals(event.getNewValue()))
                    System.err.println(type + " error: " + event.getOldValue());
            }
        }, null);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // The base is disposed before the process exits.
                base.dispose();
                System.exit(0);
            }
        });
        frame.setTitle(location);
        frame.setSize(800, 600);
        frame.setVisible(true);
        base.renderContent(location, null, (String) null);
    }
}
