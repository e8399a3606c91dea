package ice.pilots.html4;

/**
 * Work for a document that runs later on the event thread, and only if the pilot's viewport
 * still shows the document it was made for.
 */
abstract class DocAction implements Runnable {

    private final DDocument doc;
    private final int docId;

    DocAction(DDocument doc, int docId) {
        this.doc = doc;
        this.docId = docId;
    }

    protected abstract void doit(DDocument doc);

    void postToEventThread(int delay) {
        doc.pilot.getStorm().runOnEventThreadLater(this, delay);
    }

    public void run() {
        ThePilot pilot = doc.pilot;
        if (!pilot.isDisposed() && pilot.getPilotViewport().getDocumentId() == docId) {
            doit(doc);
        }
    }
}
