package ice.pilots.image;

import ice.storm.ContentLoader;
import ice.storm.Pilot;

import java.awt.Component;
import java.awt.MediaTracker;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * <b>A pilot for displaying content of type image/*</b> (GIF, JPEG, PNG), at its own size in the
 * top left corner, scrolled when larger than the viewport.
 */
public class ThePilot extends Pilot {

    private JLabel label;
    private JScrollPane pane;

    public Component createComponent() {
        if (pane == null) {
            label = new JLabel();
            label.setHorizontalAlignment(SwingConstants.LEFT);
            label.setVerticalAlignment(SwingConstants.TOP);
            pane = new JScrollPane(label);
        }
        return pane;
    }

    public void clear(String contentType) {
        label.setIcon(null);
    }

    public void parse(ContentLoader loader) throws IOException {
        InputStream in = loader.getInputStream();
        ImageIcon icon;
        try {
            icon = new ImageIcon(in.readAllBytes());
        } finally {
            in.close();
        }
        if (icon.getImageLoadStatus() != MediaTracker.COMPLETE)
            throw new IOException("Not a readable image: " + loader.getLocation());
        label.setIcon(icon);
    }
}
