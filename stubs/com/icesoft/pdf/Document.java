package com.icesoft.pdf;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * A stub of the PDF library the PDF pilot (ice.pilots.pdf.ThePilot) imports, which is its
 * maker's and is not part of this project: only the members the pilot calls, with Apache PDFBox
 * reading the document and rendering its pages. getPeer() shows the pages one under the other,
 * at 72 dots per inch, in a scroll pane.
 */
public class Document {

    private Vector pages = new Vector();
    private JPanel peer;

    /** Reads and renders the whole document; name only names it. */
    public void setInputStream(InputStream in, String name) throws IOException {
        PDDocument pdf;
        try {
            pdf = Loader.loadPDF(in.readAllBytes());
        } finally {
            in.close();
        }
        try {
            PDFRenderer renderer = new PDFRenderer(pdf);
            for (int i = 0; i < pdf.getNumberOfPages(); i++)
                pages.addElement(renderer.renderImage(i));
        } finally {
            pdf.close();
        }
    }

    public JPanel getPeer() {
        if (peer == null) {
            JPanel column = new JPanel();
            column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
            for (int i = 0; i < pages.size(); i++)
                column.add(new JLabel(new ImageIcon((BufferedImage) pages.elementAt(i))));
            peer = new JPanel(new BorderLayout());
            peer.add(new JScrollPane(column), BorderLayout.CENTER);
        }
        return peer;
    }

    public void dispose() {
        pages.removeAllElements();
        peer = null;
    }
}
