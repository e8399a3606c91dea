package ice.pilots.html4;

/**
 * Lays the document out again on the event thread. A forced refresh carries the tag of the
 * onload blocker it holds, released once the layout is done.
 */
class RefreshEvent implements Runnable {

    Object _loadSessionTag;
    private final CSSLayout layout;

    RefreshEvent(CSSLayout layout) {
        this.layout = layout;
    }

    void postToEventThread(long delay) {
        layout.doc.pilot.getStorm().runOnEventThreadLater(this, delay);
    }

    public void run() {
        ThePilot pilot = layout.doc.pilot;
        if (pilot.isDisposed()) {
            return;
        }
        layout.eventThreadRevalidate();
        if (_loadSessionTag != null) {
            pilot.getPilotViewport().removeOnloadBlocker(layout, _loadSessionTag);
        }
    }
}
