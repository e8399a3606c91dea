package ice.pilots.html4;

/**
 * A META refresh: renders its URL in the pilot's viewport, unless the document changed meanwhile.
 */
class RefreshItem extends DocAction {

    private final String url;

    RefreshItem(DDocument doc, String url, int millis) {
        super(doc, doc.pilot.getPilotViewport().getDocumentId());
        this.url = url;
    }

    protected void doit(DDocument doc) {
        doc.pilot.getStorm().renderContent(url, null, doc.pilot.getPilotViewport());
    }
}
