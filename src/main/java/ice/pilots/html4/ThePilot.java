/*
 * Loads HTML content into one DDocument, lays it out through a CSSLayout, and connects scripts and
 * framesets to that document. init creates the document, the ObjectPool and the layout, and must
 * run before any other method. A load runs parse, which calls loadContent (Lex2 and DOMBuilder
 * over the loader's stream) and then finishParsing; finishParsing either applies fragment and
 * margin overrides or, for a shown frameset, builds child viewports in processFrameset. Script
 * calls come in through the window property hooks and evalScriptHandlerListeners. Those hooks
 * share the document with do_document_write, while noLayoutUpdate brackets clear and parse.
 * getSnapshot and applySnapshot carry form values and scroll offsets across a reload.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.DocPane;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.alg.CharKit;
import ice.util.alg.HashArray;
import ice.util.io.IOKit;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ComponentListener;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;

/**
 * The HTML 4.01 Pilot.
 */

public class ThePilot extends Pilot {


    /**
     * Monitor for cancelNextEvent. do_document_write sets the flag when the pilot viewport is its
     * own context viewport; evalScriptHandlerListeners clears it before running a handler and
     * cancels the event if the flag was set while the handler ran.
     */
    private Object lock =  new Object();
    private boolean cancelNextEvent = false;

// Disposing states.
    private boolean disposed;

// The content:.
    StormData stormData;
    /**
     * Copied from the loader in parse. When true, processFrameset creates child viewports but does
     * not load their URLs, and fires a "viewport"/"childrenReady" property change instead.
     */
    boolean isFromHistory = false;
    /**
     * Chooses between renderViewportContentFully and renderViewportContent when processFrameset
     * loads child frame URLs.
     */
    boolean isLoadedSynchronously = false;
    private DDocument document;
    private CSSLayout layout;
    ObjectPool objectPool;
    private ComponentFactory factory;
    FramesetData framesetData;
    /**
     * Read from StormData in init. When true, a frameset document is handled like an ordinary page
     * in finishParsing and parsingDone, so no child viewports are built and the layout is
     * refreshed.
     */
    private boolean loadSingleOnly = false;

    /**
     * Read once from a boolean property when the class loads; it has the same effect as
     * loadSingleOnly in finishParsing and parsingDone.
     */
    public static final boolean viewNoframes =
            Defs.booleanProperty("ice.pilots.html4.view_noframes");

    /**
     * Starts as the system default-encoding property in init and can be replaced by the viewport
     * "encoding" property in createComponent or by setEncoding. resetDocument copies it into
     * pendingCharset as the fallback charset.
     */
    private String encoding  = null;  // Exact encoding.
    /**
     * Charset handed to the parser and set as the document default before parsing. resetDocument
     * derives it from the content type; loadContent may replace it from the loader's content type
     * or from a Content-Type response header.
     */
    private String pendingCharset;
    /**
     * Becomes true when the loader's own content type names a charset. It is passed to the parser
     * via setLockedEncoding and stops a Content-Type response header from changing pendingCharset.
     */
    private boolean encodingLocked = false;

    /**
     * Listener array kept by DNodeListeners and replaced under synchronized(this). resetDocument
     * leaves it alone; only dispose drops it.
     */
    Object[] persistentDomListeners;
    DefaultEventHandler defaultEventHandler;

// The parsing terms:.
    private Lex2 lexer;
    /**
     * True while a document.write stream is open. do_document_close finishes parsing only when
     * this is set, then clears it, so a second close does nothing.
     */
    private boolean handlerEnabled;
    /**
     * Set back to true by resetDocument and cleared by stopLoading; canLoadImages reports it to
     * image loading code.
     */
    private boolean appending = true;  // Whether images may still be loaded.

    // Nesting count of sections during which the layout is not updated.
    volatile int noLayoutUpdate;

// BODY event handler slots until the element is created.
    HashArray tmpBodyEventHandlers;


/******************************************************************************
 * Initialization, disposing.
 *****************************************************************************/

    public void init(String pilotName) {
        // The base class is initialised first, because getStorm is used right after to fetch the
        // shared StormData.
        super.init(pilotName);
        stormData = StormData.get(getStorm());
        loadSingleOnly = stormData.getLoadSingleOnly();

        // A pilot name of "none" skips the factory. Any other name builds a class name from it,
        // for example "abc" gives ice.pilots.html4.abc.TheFactory, which is loaded by reflection.
        if (!"none".equalsIgnoreCase(pilotName)) {
            try {
                factory = (ComponentFactory) Class.forName
                        ("ice.pilots.html4." + pilotName + ".TheFactory").newInstance();
            }
            catch (Exception e) {
                // A factory that fails to load leaves factory null. The layout then gets media
                // "none", and createComponent returns null because no DocPane can be made.
                if (Debug.ex) {
                    Debug.ex(e);
                }
            }
        }

        encoding = Defs.sysProperty("ice.pilots.html4.defaultEncoding");

        // Create the document.
        document = DOM.getInstance(stormData).createDDocument(this, true);

        // The pool takes this pilot and is replaced with a new one on every resetDocument, because
        // dispose leaves the old one unusable.
        objectPool = new ObjectPool(this);
        String mediaType;
        if (factory == null) {
        // Hack: ComponentFactory is not needed at all with no desktop components.
            mediaType = "none";
        }
        else {
            mediaType = factory.getMedia();
        }
        // createCSSLayout accepts only "screen", "print" or "none", so a factory reporting any
        // other media makes init throw IllegalArgumentException.
        layout = createCSSLayout(mediaType, document);
        // The pilot create the default event handler.
        defaultEventHandler = new DefaultActionHandler(this);
    }

    /**
     * Reads the flag under the same monitor that dispose uses to set it, so a thread never sees a
     * stale value.
     */
    public final boolean isDisposed() {
        synchronized (this) { // Partial synch is used.
            return disposed;
        }
    }

    // Unloads the document before shutdown or relocation request.
    public void beforeUnload() {
        // For a normal page the unload event goes to BODY. For a frameset it goes to the
        // innermost, last FRAMESET that carries an onunload attribute, or null if none does.
        DElement body;
        if (!document.isFrameset) {
            body = document.getDBody();
        } else {
            body = findOnUnloadElement(document.getDocumentDElement());
        }
        document.processEvent(14, body);
    }

    /** Returns the last nested FRAMESET which defines the onunload handler,
    or null. */
    private static DElement findOnUnloadElement(DElement element) {
        // Scans children from last to first and recurses before checking the FRAMESET itself, so a
        // nested frameset wins over its parent. Example: children B (with onunload) then C
        // (without, no nested FRAMESET) gives C → null first, then B. Non-FRAMESET children and
        // their subtrees are not searched.
        DElement unloader = null;
        for (DNode ch = element.getLastDChild();  ch != null;  ch = ch.prev) {
            if (ch.getNameId() == DOM.FRAMESET) {
                DElement frameset = (DElement) ch;
                unloader = findOnUnloadElement(frameset);
                if (unloader != null) {
                    return unloader;
                }
                if (frameset.getAttribute("onunload") != null) {
                    return frameset;
                }
            }
        }
        return unloader;
    }

    public void dispose() {
        synchronized (this) { // Partial synch is used.
            // The flag is tested and set inside the monitor, so only the first caller goes on; the
            // heavier teardown runs outside the lock.
            if (disposed) {
                if (Debug.trace) Debug.traceStack("Double dispose, please report this to ICEsoft");
                return;
            }
            disposed = true;
        }
        // Teardown order: frameset children, factory, layout memory, object pool, document, and
        // finally the base class.
        if (framesetData != null) {
            framesetData.dispose();
        }
        framesetData = null;
        persistentDomListeners = null;
        defaultEventHandler = null;

        if (factory != null) {
            factory.dispose();
        }

        layout.clear();  // Free memory.
        objectPool.dispose();
        document.clear();  // Free memory.
        super.dispose();
    }

    /**
     * Each call builds a new CSSMatcher and layout over the given document. For "print",
     * ThePrinter creates the layout and only its CSSLayout is returned.
     */
    protected CSSLayout createCSSLayout(String med, DDocument doc) {
        CSSMatcher matcher = new CSSMatcher(med, stormData, doc);
        CSSLayout layout;

        if (med.equals("screen") || med.equals("none"))
            layout = new CSSLayout(stormData, doc, matcher);
        else if (med.equals("print")) {
            layout = new ThePrinter( stormData, doc, matcher ).getCSSLayout();
        }
        else
            throw new IllegalArgumentException();

        return layout;
    }

    public Dimension getDocumentDimension(Dimension dest) {
        dest.width = layout.getWidth();
        dest.height = layout.getHeight();
        return dest;
    }

    /**
     * With no DocPane, dest is returned with its existing values.
     */
    public Dimension getViewDimension(Dimension dest) {
        DocPane pane = layout.docPane;
        if (pane != null) {
            dest.width = pane.getPaneWidth();
            dest.height = pane.getPaneHeight();
        }
        return dest;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * loadContent stores headers under "_http_" plus the lowercased header name, so kind must be
     * lowercase, for example "content-type".
     */
    public String getPageInfo(String kind) {
        return document.getHttpProperty("_http_" + kind);
    }

// Methods creating components.

    public Component createComponent() {
        // A viewport "encoding" property overrides the current encoding before the pane is built.
        String encPr = (String) getViewportProperty("encoding");
        if (encPr != null) {
            encoding = encPr;
        }
        if (factory != null) {
            DocPaneXml pane = factory.createDocPane();

        if (pane != null) {
            // Scrolling property mapping: "yes" gives 1, "no" gives 2, and anything else or absent
            // gives 0; case is ignored.
            int scrollType = 0;
            String scr = (String) getViewportProperty("scrolling");
            if (scr != null) {
                if (scr.equalsIgnoreCase("yes")) {
                    scrollType = 1;
                }
                else if (scr.equalsIgnoreCase("no")) {
                    scrollType = 2;
                }
            }

            // The pane is initialised with the scroll type before it is bound to this pilot and
            // the layout.
            pane.init(scrollType);
            pane.bind(this, layout);
            return pane.getPaneComponent();
        }
        }
        return null;
    }

    /**
     * Each call builds a separate print layout over the same document, so printing does not
     * disturb the screen layout.
     */
    public StormPrinter createPrinter() {
        CSSLayout layout = createCSSLayout("print", document);
        return new ThePrinter(layout, getPilotViewport());
    }

    void putBaseUrl(String url) {
        getPilotViewport().setBaseUrl(url);
    }

    public boolean refExists(String name) {
        return layout.refExists(name);
    }

// Document interface.

    /** Scrolls to the named reference, or to the top if name is null. */
    public void gotoRef(String name) {
        // Without a DocPane nothing scrolls and no event is sent.
        DocPane pane = layout.docPane;
        if (pane == null) {
            return;
        }
        DNode target = null;
        // A null name scrolls to the origin and targets BODY.
        if (name == null) {
            pane.setScrollPosition(0, 0);
            target = document.getDBody();
        }
        else {
            // A known reference takes priority over the literal name "top". A name that is neither
            // scrolls nothing and sends no event.
            int pos = layout.getRefPos(name);
            if (pos >= 0) {
                pane.setScrollPosition(0, pos);
                if (name != null) {
                    target = layout.getRefNode(name);
                }
                else {
                    target = document.getDBody();
                }
            }
            else if ("top".equalsIgnoreCase(name)) {
                pane.setScrollPosition(0, 0);
                target = document.getDBody();
            }
        }
        // The event is sent only when a target was found; BODY may be null here.
        if (target != null) {
            document.processEvent(30, target);
        }
    }

    /** Returns the class DDocument as the DOMDocument. */
    public final org.w3c.dom.Document getDocument() {
        return getDDocument();
    }

    /** Returns the document. */
    public DDocument getDDocument() {
        return document;
    }

    final CSSLayout getCSSLayout() {
        return layout;
    }

    public TheView getView() {
        return layout.theView;
    }

    /** Returns null if the pilot has no DocPane. */
    public DocPane getDocPane() {
        return layout.docPane;
    }

    /** Returns the selected text. 'Front-end' function. */
    public String getSelectedText() {
        return layout.selection.toString();
    }

    /** Returns the search interface. 'Front-end' function. */
    public Search getSearch() {
        return new Search(document, layout);
    }

    /**
     * An empty or null script, or no scripter for the language, yields null without any
     * evaluation.
     */
    Object doScriptEval(String language, String script, String scriptType, int lineNumber) {
        if (script == null || script.length() == 0) {
            return null;
        }
        Scripter instance = getStorm().getScripter(language);
        if (instance == null) {
            return null;
        }
        return instance.eval(getPilotViewport(), script, scriptType, lineNumber);
    }

    /**
     * With no scripter for the language the result is true, which evalScriptHandlerListeners
     * treats as "perform the default action".
     */
    private boolean evalEventHandler(String language, Object cont, DynamicObject event, DynamicObject thisObj) {
        Scripter instance = getStorm().getScripter(language);
        if(instance == null){
            return true;
        }
        return instance.evalEventHandler(getPilotViewport(),thisObj,cont,event);
    }

    void do_document_write(String text){
        boolean parsingStarted = false;
        // The first write while no parse is active starts a new stream. It clears the viewport,
        // points its location at the context viewport's base URL, and builds a fresh DOMBuilder
        // and Lex2 over the same document. Later writes append to that lexer until
        // do_document_close.
        if (lexer == null) {
           Viewport pilotViewport = getPilotViewport();
           Viewport parentViewport = pilotViewport.getContextViewport();
           String baseUrl = null;
            if(parentViewport != null){
                baseUrl = parentViewport.getBaseUrl();
            }
            getStorm().clearViewportContent("text/html",pilotViewport);
            // Writing into its own viewport cancels the event whose handler is running, through
            // the check in evalScriptHandlerListeners.
            if (pilotViewport == parentViewport) {
                synchronized(lock){
                   cancelNextEvent = true;
                }
            }
            pilotViewport.setLocationUrl(baseUrl);
            DOMBuilder builder = new DOMBuilder(document, this);
            lexer = new Lex2(builder);
            handlerEnabled = true;
            parsingStarted = true;
        }
        // The first argument to parse is true only on the call that created the lexer.
        // IOExceptions are logged, not thrown.
        Lex2 parser = lexer;
        parser.appendGeneratedContent(text);
        try {
            parser.parse(parsingStarted, false);
        }catch(IOException e){
            Debug.ex(e);
        }
    }

    void do_document_close(){
        if (lexer != null && handlerEnabled) {
            handlerEnabled = false;
            try {
                // The final parse call passes true as its second argument, then the lexer is
                // dropped so the next write starts a new document. finishParsing gets null, so no
                // fragment wait is set.
                lexer.parse(false, true);
            }
            catch (IOException e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
            }
            lexer = null;
            finishParsing(null);
            parsingDone();
        }
    }

    /**
     * Size properties are parsed with -1 as the fallback, and any value below 4 is ignored. For
     * example "3" or "abc" leaves the cache as is, while "12" sets the size to 12.
     */
    private void applyFontSettings(){
        layout.doImageAnimation =
                Defs.sysPropertyBoolean("ice.pilots.html4.imageAnimation", true);
        try {
            // Minimum font size.
            String prop = Defs.sysProperty("ice.pilots.html4.minFontSize");
            if (prop != null) {
                int minFS = CSSUtil.parseInt(prop, -1);
                if (minFS >= 4) {
                    stormData.fontCache.setMinFontSize(minFS);
                }
            }
            // Base font size.
            prop = Defs.sysProperty("ice.pilots.html4.baseFontSize");
            if (prop != null) {
                int baseFS = CSSUtil.parseInt(prop, -1);
                if (baseFS >= 4) {
                    stormData.fontCache.setBaseFontSize(baseFS);
                }
            }
            // Base font family.
            prop = Defs.sysProperty("ice.pilots.html4.baseFontFamily");
            if (prop != null) {
                stormData.fontCache.setBaseFontFamily(prop);
            }
        }
        catch (NumberFormatException nfe) {
        }
    }

/* Overwritten methods of Pilot. */

    /** Completely refreshes this pilot in the current container. */
    public void refresh() {
        // Re-reads the font properties, marks the document as mutated, and validates the layout
        // from scratch.
        applyFontSettings();
        document.mutate();
        layout.validateLayout();
    }

    protected void setZoom(int percent) {
        layout.setLayoutZoom(percent);
    }

    /** Frees a big amount of memory. The pilot waits until restarting the pilot
    or creating a document in the same object model.s */
    public void suspend() {
        // Only layout memory is freed; resume rebuilds it through refresh.
        if (layout != null) {
            layout.clear();
        }
    }

    public void resume() {
        refresh();
    }

    /**
     * The counter is raised under the monitor and lowered in finally, so a throwing resetDocument
     * cannot leave layout updates blocked.
     */
    public void clear(String contentType) {
        synchronized (this) {
            noLayoutUpdate++;
        }
        try {
            resetDocument(contentType);
        }
        finally {
            synchronized (this) {
                noLayoutUpdate--;
            }
        }
    }

    // Resets the Document and other structures for new content.
    private void resetDocument(String contentType) {
        // Image loading is turned back on for the new content, undoing an earlier stopLoading.
        appending = true;
        if (framesetData != null) {
            framesetData.dispose();
        }
        framesetData = null;
        layout.clear();  // Frees a hardly big amount of memory.
        objectPool.dispose();
        objectPool = new ObjectPool(this);
        document.clear();  // Free memory. ??

        // Force freeing memory.
        if (CSSLayout.forceGC) {
            System.gc();
        }

        // Determine the encoding.
        String lowerType = contentType.toLowerCase();
        if (Debug.trace) {
            Debug.trace("contentType ==" + contentType + " tmp == " + lowerType);
        }
        // "html" counts only past position 0, for example "text/html" (index 5). A type containing
        // "unknown" anywhere is also parsed as HTML.
        if ((lowerType.indexOf("html") > 0 || lowerType.indexOf("unknown") >= 0)) {
            // Unknown mime-types are fed to the HTML parser as well.
            document.setHtmlMode(true);
        }
        else {
            document.setHtmlMode(false);
        }

        // The current encoding is the fallback charset. A charset in the content type replaces it,
        // for example "text/html; charset=UTF-8" gives "UTF-8", taking everything after the first
        // '=' that follows "charset", trimmed.
        pendingCharset = encoding;
        // Better to find exact pattern "charset =" ?
        int ix = lowerType.indexOf("charset");
        if (ix > 0) {
            ix = contentType.indexOf('=', ix);
            if (ix > 0) {
                pendingCharset = contentType.substring(ix + 1).trim();
            }
        }
        encodingLocked = false;

        applyFontSettings();

        // The title is reset to an empty string for listeners, before any new content arrives.
        firePropertyChange("title", null, "");
    }

    public void stopImageAnimation() {
        layout.doImageAnimation = false;
    }

    /**
     * After this, canLoadImages returns false until the next resetDocument; images already queued
     * in the pool are stopped.
     */
    public void stopLoading() {
        appending = false;
        objectPool.stopImageLoading();
    }

    public void onLowMemory() {
        stopLoading();
    }

    /** Adds persistent DOM listener, preserved after refresh. The listeners are
    used for internal implementations.
        @param type The event type name. */
    public void addPersistentDOMEventListener
    (String type, EventListener listener, boolean useCapture) {
        // The field is swapped for whatever array DNodeListeners returns, under the same monitor
        // as removal, so concurrent add and remove calls do not lose updates.
        synchronized (this) {
            persistentDomListeners = DNodeListeners.addEventListener
                    (persistentDomListeners, type, useCapture, listener);
        }
    }

    /** Removes a persistent DOM listener, it was preserved after refresh. The
    listeners are used for internal implementations.
        @param type The event type name. */
    public void removePersistentDOMEventListener
    (String type, EventListener listener, boolean useCapture) {
        synchronized (this) {
            persistentDomListeners = DNodeListeners.removeEventListener
                    (persistentDomListeners, type, useCapture, listener);
        }
    }

    public DefaultEventHandler getDefaultEventHandler() {
        return defaultEventHandler;
    }

    /** Assigns the default event handler.
        @throws IllegalArgumentException if defEvHandler is null. */
    public void setDefaultEventHandler(DefaultEventHandler defEvHandler) {
        // Rejecting null keeps getDefaultEventHandler non-null from init until dispose.
        if (defEvHandler == null) {
            throw new IllegalArgumentException();
        }
        defaultEventHandler = defEvHandler;
    }

// The parsing phase starts from here.

    /** Synchronously parses the content from the loader and then finishes
    parsing unless a stop was requested. */
    public void parse(ContentLoader inputLoader) throws IOException {
        // History state must be known before finishParsing, because processFrameset reads it.
        isFromHistory = inputLoader.isFromHistory();
        synchronized(this) {
            noLayoutUpdate++;
        }
        try {
            setCursor(Cursor.WAIT_CURSOR);
            loadContent(inputLoader);
        }
        finally {
            synchronized (this) {
                noLayoutUpdate--;
            }
        }

        // A stop request skips finishParsing, so no fragment wait, margin override, frameset or
        // refresh is set up. An exception from loadContent propagates after the counter is lowered
        // and skips the cursor reset.
        if (! getPilotViewport().isStopRequested()) {
            String loadedUrl = inputLoader.getLocation();
            finishParsing(loadedUrl);
        }

        setCursor(Cursor.DEFAULT_CURSOR);
    }

    private void setCursor(int cursorType) {
        DocPane pane = getDocPane();
        if (pane == null) {
            return;
        }
        pane.setCursor(cursorType);
    }

    private void loadContent(ContentLoader inputLoader) throws IOException {
        DOMBuilder parsingBuilder = new DOMBuilder(document, this);
        Lex2 parser = new Lex2(parsingBuilder);
        // The field stays non-null while parsing runs; onLayoutEnd reads it to hold back scrollbar
        // updates until parsing is over.
        lexer = parser;
        // Cookies come from the loader if it has a set, otherwise from the shared StormData.
        document.cookieSet = inputLoader.getCookieSet();
        if (document.cookieSet == null) {
            document.cookieSet = stormData.getCookieSet();
        }

        try {  // After this try lexer null out.
        // The answer.

            // Extract charset on the base of Content-Type and setting it
            // as the input stream encoding.
            String charset = extractCharset(inputLoader.getContentType());
            // A charset in the loader's own content type is taken as final, so header-based
            // detection below and the parser's own detection are locked out. extractCharset needs
            // a non-null content type.
            if (charset != null) {
                pendingCharset = charset;
                encodingLocked = true;
            }

        // Revise response headers.
            int i = 1;
            // Headers are read from index 1 until the first missing key or value. Set-Cookie
            // headers go to the document's cookies; every other header is stored as "_http_" plus
            // its lowercased name for getPageInfo.
            for (;;) {
                String key = inputLoader.getHeaderFieldKey(i);
                String value = inputLoader.getHeaderField(i);
                if (key == null || value == null) {
                    break;
                }
                if (key.equalsIgnoreCase("set-cookie")) {
                    document.setCookie(value);
                }
                else {
                    // Sun http properties.
                    String useCharset = System.getProperty ( "http.useCharset" );
                    // A Content-Type header can change the charset only when the http.useCharset
                    // system property is "true" and the encoding was not locked.
                    if ( useCharset != null  && useCharset.equalsIgnoreCase("true") )
                    {
                        if ( encodingLocked == false )
                        {
                            if (key.equalsIgnoreCase("content-type")){
                                charset = extractCharset(value);
                                if (charset != null)
                                    pendingCharset = charset;
                             }
                        }
                    }
                   document.setHttpProperty("_http_" + key.toLowerCase(), value);
                }

                i++;
            }

            // Any failure while reading the referer is ignored; the value is only recorded when
            // present.
            try{
                String referer = inputLoader.getRequestProperty("referer");
                if(referer != null){
                    document.setHttpProperty("_http_referer",referer);
                }
            }catch(Throwable ignore){
            }

            InputStream istream = inputLoader.getInputStream();

            // A loader that yields no stream makes the load fail with an IOException naming the
            // location.
            if (istream == null) {
                throw new IOException
                    ("Could not connect to: " + inputLoader.getLocation());
            }

            String location = inputLoader.getLocation();
            if ( location != null )
                firePropertyChange("location", null,location);

            // The guessed charset is stored before parsing. After parsing it is replaced with the
            // encoding the parser actually used.
            document.setDefaultCharset(pendingCharset);
            parser.setInputStream(istream, pendingCharset);
            parser.setLockedEncoding(encodingLocked);
            try {
                parser.parse();   // Here parsing is going on.

                if ( Debug.trace && document == null )
                    Debug.trace("do_parse: Document is null");

                if (document != null) {
                    document.setDefaultCharset(parser.getEncoding());
                }
            }
            catch(OutOfMemoryError me){
                // Running out of memory during parsing becomes an ICEException, and runtime errors
                // become a generic IOException, so callers see only these two kinds. The stream is
                // closed in every case.
                throw new ICEException(1, 3, 2);
            }
            catch(RuntimeException e){
                if (Debug.ex) {
                    Debug.ex(e);
                }
                if (Debug.trace) {
                    Debug.trace("Do not be scared - this exception is caught!");
                }
                throw new IOException("Parsing problem");
            }
            catch(IOException e){
                throw e;
            }
            finally {
                istream.close();
            }
        }
        finally {
            // Runs even on failure, so a later document.write starts a fresh stream instead of
            // appending to a dead parse.
            lexer = null;
        }
    }

    /** Finds charset in a raw ContentType HTTP header. */
    private String extractCharset(String rawContentType) {
        // Searches for "charset" ignoring case, then takes everything after the next '=', trimmed.
        // For example "text/html; charset = utf-8" gives "utf-8". It returns null when there is no
        // "charset", no '=' after it, or '=' is the last character.
        String charset = null;
        int charsetIndex = rawContentType.toLowerCase().indexOf("charset");
        if (charsetIndex != -1) {
         // '=' should follow charset, with nothing else between them but possibly
         // spaces.
            int equalsIndex = rawContentType.indexOf('=', charsetIndex);
            if (equalsIndex != -1 && equalsIndex != rawContentType.length() - 1) {
                charset = rawContentType.substring(equalsIndex + 1).trim();
            }
        }
        return charset;
    }

    /**
     * A frameset shown as frames has no layout pass to report completion, so the end-of-rendering
     * and zero-outstanding-images properties are fired at once. Otherwise a layout refresh
     * produces them later.
     */
    public void parsingDone() {
        // Framesets shown as frames have no layout, so the rendering events are fired directly.
        if (document != null && document.isFrameset && !viewNoframes && !loadSingleOnly) {
            firePropertyChange("contentRendering", null, "end");
            firePropertyChange("outstandingImages", null, "0");
        }
        else if (document != null) {
            layout.refresh(true);
        }
    }

    // Builds frames or applies reference and margin overrides after parsing.
    private void finishParsing(String url) {
        // A null document ends the method quietly, tracing when enabled.
        if ( Debug.trace && document == null )
        {
            Debug.trace("finalize_parsing: Document is null");
        }
        if ( document == null )
            {
            return;
        }

        // Ordinary pages, and framesets forced to render as pages, get fragment and margin
        // handling; real framesets are expanded into child viewports instead.
        if (!document.isFrameset || viewNoframes || loadSingleOnly) {
            if (url != null) {
                // The fragment is the text after the first '#'. "a.html#sec" makes the layout wait
                // for "sec"; "a.html#" and URLs without '#' set no wait.
                int pos = url.indexOf('#') + 1;
                if (pos > 0 && pos < url.length()) {
                    String ref = url.substring(pos);
                    layout.setWaitForRef(ref);
                }
            }
        // Override marginwidth and marginheight.
            String marginWidth  = (String) getViewportProperty("marginwidth");
            String marginHeight = (String) getViewportProperty("marginheight");

            // Margin properties on the viewport (processFrameset copies them onto child viewports
            // from FRAME attributes) are written onto BODY, then the document is marked mutated so
            // the layout picks them up.
            if (marginWidth != null || marginHeight != null) {
                DElement body = document.getDBody();
                if (body != null) {
                    if (marginWidth != null) {
                        body.setAttribute(58, marginWidth);
                    }
                    if (marginHeight != null) {
                        body.setAttribute(57, marginHeight);
                    }
                    document.mutate();
                }
            }
        }
        else {
            processFrameset();
        }

        // Handle META http-equiv="refresh".
        DNode head = document.getHead();
        // Every META child of HEAD whose http-equiv is "refresh" and that has content schedules
        // its own refresh through setupRefresh.
        if (head != null) {
            for (DNode ch =  head.getFirstDChild(); ch != null; ch = ch.next) {
                if (ch.getNameId() == DOM.META) {
                    DElement metaCandidate = (DElement) ch;
                    String httpEquiv = metaCandidate.getAttribute(49);
                    if (httpEquiv != null && httpEquiv.equalsIgnoreCase("refresh")) {
                        String content = metaCandidate.getAttribute(31);
                        if (content != null) {
                            setupRefresh(content);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scrollbars are updated only when no parse is active, BODY exists and a DocPane is present;
     * the rendering-end property is always fired.
     */
    void onLayoutEnd() {
        firePropertyChange("contentRendering", null, "end");
        if (lexer == null && document.getDBody() != null && layout.docPane != null) {
            layout.docPane.updateScrollbars(document.isRTL());
        }
    }

    /**
     * Fires "finished" and the outstanding-image count, then sends the load event to BODY. Without
     * a BODY, a frameset's onload goes through framesetData if frames were built.
     */
    public void onLoadingDone() {
        firePropertyChange("contentRendering", null, "finished");
        objectPool.fireOutstandingImagesEvent();
        DElement body = document.getDBody();
        if (body != null) {
            DOMEvent evt = document.createDOMEvent
                                             (13, body);  // onload!!!
            document.processEvent(evt);
        }
        else {
            if (framesetData != null) {
                framesetData.sendFramesetOnload();
            }
        }
    }

    /** Returns false once loading has been stopped. */
    boolean canLoadImages() {
        return appending;
    }

    /** Manual modification of frameset data. */
    void updateFrameset(DElement frameset) {
        // Does nothing unless both the element and the frame data exist.
        if (frameset == null) {
            return;
        }
        if (framesetData == null) {
            return;
        }
        // A missing rows or cols value defaults to a single entry of 100 with type 1, the same
        // default processFrameset uses.
        String rows = frameset.getAttribute(92);
        String cols = frameset.getAttribute(28);

        int rowsTable[];
        int rowsTypes[];
        int colsTable[];
        int colsTypes[];

        if (rows != null) {
            CoordsList coords = new CoordsList(rows);
            rowsTable = coords.getListOfValues();
            rowsTypes = coords.getListOfTypes();
        }
        else {
            rowsTable = new int[1];
            rowsTable[0] = 100;
            rowsTypes = new int[1];
            rowsTypes[0] = 1;
        }

        if (cols != null) {
            CoordsList coords = new CoordsList(cols);
            colsTable = coords.getListOfValues();
            colsTypes = coords.getListOfTypes();
        }
        else {
            colsTable = new int[1];
            colsTable[0] = 100;
            colsTypes = new int[1];
            colsTypes[0] = 1;
        }

        framesetData.updateFramesetInfo(frameset, rowsTable, rowsTypes, colsTable, colsTypes);
    }

    /** Creates child viewports for the FRAMESET and FRAME elements and loads
    their content. */
    protected void processFrameset() {
        // Walks the subtree of the first FRAMESET depth-first and records nested framesets and
        // frame viewports in a new FramesetData. It then attaches the child viewports to this
        // viewport's container and finally loads each frame's URL.
        NodeList allFrames = document.getElementsByTagName("frameset");
        if (allFrames.getLength() == 0) {
            return;  // Impossible.
        }
        // Any earlier frame data is released before new child viewports are built.
        if (framesetData != null) {
            framesetData.dispose();
        }
        FramesetData newFramesetData = new FramesetData(this);
        StormBase stormBase = getStorm();

        Vector childrenDestinations = new Vector();
        Vector childrenVPs = new Vector();
        // Enumerate document till the end.
        DNode enumerator = (DNode) allFrames.item(0);
        // The walk ends when climbing returns to this first FRAMESET, so only its subtree is
        // visited.
        DNode startFrames = enumerator;
        boolean firstFrameset = true;
        do {
            DElement element = (DElement) enumerator;
            // Each FRAMESET gets an onresize listener on the viewport container if it has one, and
            // its rows and cols tables, before beginFrameset is called.
            if (element.tagId == DOM.FRAMESET) {
                String strOnResize = element.getAttribute(123);
                if (strOnResize != null) {
                    ComponentListener changeListener =
                        new OnresizeListener(element, document);
                    getViewportContainer().addComponentListener(changeListener);
                }

                String rows = element.getAttribute(92);
                String cols = element.getAttribute(28);
                int rowsTable[];
                int rowsTypes[];
                int colsTable[];
                int colsTypes[];

                if (rows != null) {
                    CoordsList coords = new CoordsList(rows);
                    rowsTable = coords.getListOfValues();
                    rowsTypes = coords.getListOfTypes();
                }
                else {
                    rowsTable = new int[1];
                    rowsTable[0] = 100;
                    rowsTypes = new int[1];
                    rowsTypes[0] = 1;
                }

                if (cols != null) {
                    CoordsList coords = new CoordsList(cols);
                    colsTable = coords.getListOfValues();
                    colsTypes = coords.getListOfTypes();
                }
                else {
                    colsTable = new int[1];
                    colsTable[0] = 100;
                    colsTypes = new int[1];
                    colsTypes[0] = 1;
                }
                FramesDivider fdiv = null;
                // The outermost FRAMESET gets no divider. A nested one gets a divider whose
                // component comes from the DocPane and whose border properties are copied from the
                // parent FRAMESET.
                if (firstFrameset) {
                    firstFrameset = false;
                }
                else {
                    Component fcomp = layout.docPane.createFramesDividerComponent();
                    fdiv = new FramesDivider(fcomp);
                    String frameResize = element.getAttribute(65);
                    // Mouse listeners are added only when the component exists and the attribute
                    // read above is absent or "false".
                    if (fcomp != null && (frameResize == null || frameResize.equalsIgnoreCase("false"))) {
                        fcomp.addMouseListener(fdiv);
                        fcomp.addMouseMotionListener(fdiv);
                    }
                    DElement frFset = (DElement) element.getDParent();
                    String border = frFset.getAttribute(43);
                    if (border != null) {
                        fdiv.setProperty("frameborder", border);
                    }
                    String bw = frFset.getAttribute(13);
                    if (bw != null) {
                        fdiv.setProperty("border", bw);
                    }
                }
                newFramesetData.beginFrameset
                    (element, rowsTable, rowsTypes, colsTable, colsTypes, fdiv, getPilotViewport().getName());
            }
            else if (element.tagId == 33) {
                // Elements with this tag id get their own child viewport named after the target
                // attribute. The src attribute is resolved against the document.
                String source = element.getAttribute(102);
                String dest = element.getAttribute(63);
                // A missing src becomes the empty string and is never resolved or loaded; an empty
                // target name becomes null.
                if (source == null) {
                    source = "";
                }
                if (source.length() > 0) {
                    source = document.resolveUrl(source);
                }
                if (dest != null && dest.length() == 0) {
                    dest = null;
                }
                // Create a viewport for a child frame.
                Viewport vp = new Viewport(getStorm(), dest);
                vp.setFrameArrayMember();
                Component fcomp = layout.docPane.createFramesDividerComponent();
                FramesDivider fdiv = new FramesDivider(fcomp);
                // A child the frame data rejects is not recorded, so it is never attached to the
                // container or loaded.
                if (newFramesetData.addFramesetChild(vp, fdiv)) {
                    childrenVPs.addElement(vp);
                    childrenDestinations.addElement(source);

                    String scroll = element.getAttribute(97);
                    if (scroll != null) {
                        vp.setProperty("scrolling", scroll);
                    }
                    String marginWidth = element.getAttribute(58);
                    if (marginWidth != null) {
                        vp.setProperty("marginwidth", marginWidth);
                    }
                    String marginHeight = element.getAttribute(57);
                    if (marginHeight != null) {
                        vp.setProperty("marginheight", marginHeight);
                    }
                    DElement frFset = (DElement) element.getDParent();
                    String border = frFset.getAttribute(43);
                    if (border != null) {
                        fdiv.setProperty("frameborder", border);
                    }
                    String bw = frFset.getAttribute(13);
                    if (bw != null) {
                        fdiv.setProperty("border", bw);
                    }
                    String frameResize = element.getAttribute(65);
                    if (fcomp != null && (frameResize == null || frameResize.equalsIgnoreCase("false"))) {
                        fcomp.addMouseListener(fdiv);
                        fcomp.addMouseMotionListener(fdiv);
                    }
                }
            }

            // Non-FRAMESET nodes and empty FRAMESETs are leaves: the walk moves to the next
            // sibling, or climbs to parents and calls endFrameset on each FRAMESET it climbs into.
            // Example: FRAMESET F with frames A, B goes F → A → B → F (endFrameset), and stops at
            // F.
            if (element.tagId != DOM.FRAMESET || enumerator.getFirstDChild() == null) {
                for (;;) {
                    if (enumerator == startFrames) {
                        break;
                    }
                    if (enumerator.next != null) {
                        enumerator = enumerator.next;
                        break;
                    }
                    enumerator = enumerator.parent;
                    if (enumerator.getNameId() == DOM.FRAMESET) {
                        newFramesetData.endFrameset();
                    }
                }
            }
            else {
                // A FRAMESET with children is entered at its first child.
                enumerator = enumerator.getFirstDChild();
            }
        }
        while (enumerator != startFrames);

        // The pilot's own component is removed, and each child viewport is put in the same
        // container and added as a child of this viewport.
        Viewport mainPv = getPilotViewport();
        mainPv.removePilotComponent();
        int size = childrenVPs.size();
        for (int i = 0; i != size; i++) {
            Viewport vp = (Viewport) childrenVPs.elementAt(i);
            vp.setContainer(mainPv.getContainer());
            mainPv.addChild(vp);
        }

        // The frame data is published before any child load starts, so loads that call back into
        // this pilot find it.
        framesetData = newFramesetData;
        int destSize = childrenDestinations.size();
        for (int i = 0; i != destSize; i++) {
            Viewport vp = (Viewport) childrenVPs.elementAt(i);
            String source = (String) childrenDestinations.elementAt(i);
            // Each child viewport is cleared to an empty HTML content. A nonempty URL is then
            // loaded with the document's base URL as referer, unless the page came from history.
            stormBase.clearViewportContent("text/html",vp);
            if (source.length() != 0) { // Ignore empty url
                if (!isFromHistory) {
                    ContentLoader loader = getUrlMaster().createLoader(source);
                    loader.setReferer(document.getBaseUrl());
                    if (isLoadedSynchronously) {
                        stormBase.renderViewportContentFully(loader, vp);
                    }
                    else {
                        stormBase.renderViewportContent(loader, vp);
                    }
                }
            }
        }
        if (isFromHistory) {
            firePropertyChange("viewport", null, "childrenReady");
        }
    }

// Event handling.

    /** This is pilot specific. A FORM handler does not run for this event type
    unless the FORM itself is the target. */
    protected boolean allowedToRunHandler(DOMEvent de, DNode forHandler) {
        // Only this event type has a restriction; every other type, and every non-form owner, may
        // run its handler.
        switch (de.getTypeId()) {
            case 19: {
                if (forHandler instanceof DFormElement) {
                    if (de.getTarget() != forHandler) {
                        return false;  // Nested - don't run.
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /** This is pilot specific. Load and unload handlers of BODY/FRAMESET run
    without a 'this' node. */
    protected DynamicObject getScriptHandlerThis(DNode forHandler, DOMEvent de) {
        DNode thisNode = forHandler;
        if (forHandler.tagId == DOM.BODY || forHandler.tagId == DOM.FRAMESET) {
            switch (de.typeId) {
                case 13:
                case 14: {
                    thisNode = null;
                    break;
                }
                default: {
                    // Intentionaly open.
                }
            }
        }
        return thisNode;
    }

    /** This is pilot specific. Runs the event handler on in the current
    ECMAScript context.
        @param forNode The original handler owner may become hidden through
                       implementation. */
    protected void evalScriptHandlerListeners(DNode forNode, DOMEvent de, Object cont) {
        // A missing handler or a disallowed event stops here. Otherwise the handler runs under the
        // lock, so the cancel flag seen after evaluation belongs to this handler.
        if (cont == null || !allowedToRunHandler(de, forNode)) {
            return;
        }
        DynamicObject thisObj = getScriptHandlerThis(forNode, de);
        boolean performEvent;
        // A flag left from before is cleared first, so only a write made while this handler runs
        // can cancel the event.
        synchronized(lock){
            if (cancelNextEvent) {
                 cancelNextEvent = false;
            }
            performEvent = evalEventHandler("ECMAScript",cont,de,thisObj);
            if (cancelNextEvent) {
                 de.cancel = true;
                 cancelNextEvent = false;
            }
        }
        // For these two event types a true handler result blocks the default action. For example,
        // a type 5 handler returning true leads to preventDefault, and returning false lets the
        // default run.
        if (de.typeId == 5 ||
            de.typeId == 7) {
            // The result has inverted meaning for these events.
            performEvent = ! performEvent;
        }
        if (!performEvent) {
            de.preventDefault();
        }
    }

    public static void addColorDefinition(String id, Color color) {
        CSSUtil.addColorDefinition(id, color);
    }

    public static DStyleSheet getUserStyleSheet(StormBase storm) {
        return CSSManager.getUserStyle(StormData.get(storm));
    }

// Script interface.

    /** Creates an option element for an open document (in IE). */
    protected Object script_createOption(Object params[]) {
        // Arguments follow new Option(text, value): text and value are converted with toString,
        // and null becomes "". With no arguments the option stays empty.
        DOptionElement newOption = (DOptionElement)
                                   document.createElement(DOM.OPTION);
        if (params.length >= 1) {
            Object text = params[0];
            newOption.setText((text == null) ? "" : text.toString());
            if (params.length >= 2) {
                Object value = params[1];
                newOption.setValue((value == null) ? "" : value.toString());
            }
        }
        return newOption;
    }

    /** Creates an ActiveX object within the pilot. Only Msxml2.DOMDocument is
    supported for now. */
    protected Object script_createActiveXObject(String type) {
        // Only the exact type string returns a new DDocument from the same DOM, created with false
        // where init passes true; any other type gives null.
        if ("Msxml2.DOMDocument".equals(type)) {
            if(Debug.trace)
                Debug.trace("WindowObj.script_ActiveXObject 2");
            return document.getDom().createDDocument(this, false);
        }
        return null;
    }

    /** Return the implementation of the owner DOM. */
    protected Object script_getDOMImplementation() {
        return document.getDom();
    }

    public final DynamicObject getDocumentObject() {
        return getDDocument();
    }

    public void updateFrameList() {
        getView().updateFrameList();
    }

    // Returns the BODY attribute slot for a window handler name, or -1.
    private int handlerSlot(String name) {
        // The constants are the slot number plus one, so the result is slot - 1. For example
        // "onload" (length 6, charAt(2) 'l') returns 77, while "onclick" (length 7) fails the
        // final equality check and returns -1.
        final int ONBLUR   = 70;
        final int ONFOCUS  = 74;
        final int ONLOAD   = 78;
        final int ONUNLOAD = 87;

        String match = null;
        int slotPlusOne = 0;
        int len = name.length();
        if (len == 6) {
            char ch2 = name.charAt(2);
            if (ch2 == 'b') {
                match = "onblur";
                slotPlusOne = ONBLUR;
            }
            else if (ch2 == 'l') {
                match = "onload";
                slotPlusOne = ONLOAD;
            }
        }
        else if (len == 7) {
                match = "onfocus";
                slotPlusOne = ONFOCUS;
        }
        else if (len == 8) {
                match = "onunload";
                slotPlusOne = ONUNLOAD;
        }
        // The identity check is a fast path for interned names; equals decides the rest.
        if (match != null && (match == name || match.equals(name))) {
            return slotPlusOne - 1;
        }
        return -1;
    }
    /**
     * The store is created on first use and holds handlers by slot until
     * moveToBodyTmpBodyEventHandlers moves them onto BODY.
     */
    private void putTmpBodyHandler(int slot, Object value) {
        if (tmpBodyEventHandlers == null) {
            tmpBodyEventHandlers  = new HashArray();
        }
        tmpBodyEventHandlers.put(slot, value);
    }
    private Object getTmpBodyHandler(int slot) {
        if (tmpBodyEventHandlers != null) {
            return tmpBodyEventHandlers.get(slot);
        }
        return null;
    }

    /** Moves the body event handlers set before the BODY existed onto the
    body element. */
    void moveToBodyTmpBodyEventHandlers() {
        // The store is emptied before BODY is looked up. If BODY still does not exist, the saved
        // handlers are discarded.
        HashArray tmp = tmpBodyEventHandlers;
        tmpBodyEventHandlers = null;
        if (tmp != null) {
            DNode body = document.getDBody();
            if (body != null) {
                HashArray.Iterator handlers = tmp.newIterator();
                for (handlers.start();  !handlers.done();  handlers.next()) {
                    HashArray.Entry handler = handlers.entry();
                    body.setDAttr(handler.index(), handler.value, false);
                }
            }
        }
    }

    /** Implements special window properties and the ON* body event handlers
    on the window. */
    public Object getDynamicValueOnWindow(DynamicObject wrapper, String name, DynEnv cx) {
        // Method names (negative group) return a wrapped method. Special values are read from
        // getSpecialWindowValue, where groups 3 and 4 give null. onblur, onfocus, onload and
        // onunload are read from BODY, or from the temporary store before BODY exists. Everything
        // else goes to the base class.
        int group = classifyWindowName(name);
        if (group < 0) {
            return cx.wrapMethod(wrapper, name);
        }
        if (group > 0) {
            return getSpecialWindowValue(group, cx);
        }
        int slot = handlerSlot(name);
        if (slot >= 0) {
            Object value;
            DNode body = document.getDBody();
            if (body != null) {
                 value = body.getSlot(name, cx);
            }
            else {
                value = getTmpBodyHandler(slot);
            }
            return value;
        }
        else {
            return super.getDynamicValueOnWindow(wrapper, name, cx);
        }
    }

    public int setDynamicValueOnWindow
    (DynamicObject wrapper, String name, Object value, DynEnv cx) {
        // Method names are left untouched and return 2. Writes to special values are accepted and
        // ignored. Handler names are stored on BODY, or kept for it until it exists. In both cases
        // 1 is returned.
        int group = classifyWindowName(name);
        if (group < 0) {  // Don't set on prototype.
            return 2;
        }
        if (group > 0) {
            return setSpecialWindowValue(group, value, cx);
        }
        int slot = handlerSlot(name);
        if (slot >= 0) {
            DNode body = document.getDBody();
            if (body != null) {
                body.setDAttr(slot, value, false);
            }
            else{
                putTmpBodyHandler(slot, value);
            }
            return 1;
        }
        else {
            return super.setDynamicValueOnWindow(wrapper, name, value, cx);
        }
    }

    public Object execDynamicMethodOnWindow
    (DynamicObject wrapper, String name, Object params[], DynEnv cx){
        // Only the two method names (negative groups) are handled here; every other name,
        // including the special values, goes to the base class.
        int group = classifyWindowName(name);
        if (group < 0) {
            return callSpecialWindowMethod(group, params, cx);
        }
        else {
            return super.execDynamicMethodOnWindow(wrapper, name, params, cx);
        }
    }

    private Object getSpecialWindowValue(int group, DynEnv cx) {
        switch (group) {
            case 1: {
                // 1: DOMImplementation
                return script_getDOMImplementation();
            }
            case 2:  {
                // 2: event
                return document.currentEvent;
            }
        }
        return null;
    }

    private int setSpecialWindowValue(int group, Object value, DynEnv cx) {
        return 1;  // Attempts are ignored.
    }

    private Object callSpecialWindowMethod(int group, Object params[], DynEnv cx) {
        // Option takes the parameter array as is; ActiveXObject takes its first parameter as a
        // string.
        if (group == -2) {
            return script_createOption(params);
        }
        else if (group == -1) {
            return script_createActiveXObject(cx.toStr(params, 0));
        }
        return cx.wrapVoid();
    }

    /** Classifies a name of a Window property or Window method.
        1: 'DOMImplementation' value
        2: 'event' value
        3: 'pageXOffset' value
        4: 'pageYOffset' value
        0: unknown
       -1: 'ActiveXObject' method
       -2: 'Option' method */
    private static int classifyWindowName(String name) {
        // The length picks a single candidate and an exact comparison confirms it. For example
        // "pageYOffset" has length 11 and charAt(4) 'Y', so it returns 4, while "pageZOffset"
        // finds no candidate and returns 0.
        String match = null;
        int propGroup =  0;
        switch (name.length()) {
        case 5: {  // event
            match = "event";
            propGroup = 2;
            break;
        }
        case 6: {  // Option
            match = "Option";
            propGroup = -2;
            break;
        }
        case 11: {  // pageXOffset, pageYOffset
            char ch4 = name.charAt(4);
            if (ch4 == 'X') {
                match = "pageXOffset";
                propGroup = 3;
            }
            else if (ch4 == 'Y') {
                match = "pageYOffset";
                propGroup = 4;
            }
            break;
        }
        case 13: {  // ActiveXObject
            match = "ActiveXObject";
            propGroup = -1;
            break;
        }
        case 17: {  // DOMImplementation
            match = "DOMImplementation";
            propGroup = 1;
            break;
        }
        }
        if (match != null && (match == name || match.equals(name))) {
            return propGroup;
        }
        return 0;
    }

// Interlude API

    private static class Snapshot {
        /**
         * Form state keyed by element name (see getSnapshot), plus the DocPane scroll offsets when
         * the snapshot was taken.
         */
        HashArray inputNames;
        int scrollX;
        int scrollY;
    }

    /** Interlude interface. Partial interlude implementation.
    HTML-specific, returns a snapshot of modified form elements. */
    public Object getSnapshot() {
        // Key scheme: text and hidden inputs use their name and store the value (null too);
        // checkboxes use their name and store a Boolean. Radios use name + "_" + value, and
        // textareas use their name (only non-null values). Select options use name + "_" + index,
        // so a select "size" with three options gives size_0, size_1, size_2. Elements without a
        // name are skipped, and a DocPane must exist for the scroll values.
        DDocument doc = (DDocument)getDocument();
        if (doc == null) return null;

        // The map is built without synchronization because it is filled here and sealed before
        // being shared.
        HashArray inputNames = new HashArray(Defs.NO_SYNCHRONIZATION);

        // Copy input names into an array
        NodeList inputs = doc.getElementsByTagName("input");
        if (inputs != null) {
            for (int i = 0; i < inputs.getLength(); i++) {
                DInputElement inputElement;
                inputElement = (DInputElement) inputs.item(i);
                String name = inputElement.getName();
                String type = inputElement.getType();
                if (name == null || type == null) {
                    continue;
                }
                if (type.equals("text") || type.equals("hidden")) {
                    String value = inputElement.getValue();
                    // A null value is stored too.
                    inputNames.put(name, value);
                }
                else if (type.equals("checkbox")) {
                    // A checkbox is keyed by its name alone, so two checkboxes with the same name
                    // share one entry.
                    inputNames.put(name, new Boolean(inputElement.getChecked()));
                }
                else if (type.equals("radio") && inputElement.getAttribute("value") != null) {
                    // Radio buttons share a name, so the value is appended to tell them apart;
                    // radios without a value attribute are not saved.
                    inputNames.put(name + "_" + inputElement.getAttribute("value"),
                                   new Boolean(inputElement.getChecked()));
                }
            }
        }

        // Copy textarea names into an array
        NodeList textareas = doc.getElementsByTagName("textarea");
        if (textareas != null) {
            for (int i = 0; i < textareas.getLength(); i++) {
                DTextAreaElement textElement;
                textElement = (DTextAreaElement) textareas.item(i);
                String name = textElement.getName();
                if (name == null) {
                    continue;
                }
                String value = textElement.getValue();
                if (value != null) {
                    inputNames.put(name, value);
                }
            }
        }

        // Copy select names into an array
        NodeList selects = doc.getElementsByTagName("select");
        if (selects != null) {
            for (int i = 0; i < selects.getLength(); i++) {
                DSelectElement selectElement;
                selectElement = (DSelectElement) selects.item(i);
                String name = selectElement.getName();
                if (name == null) {
                    continue;
                }
                for (int j = 0; j < selectElement.getLength(); j++) {
                    DOptionElement option;
                    option = (DOptionElement) selectElement.item(j);
                    inputNames.put(name + "_" + j, new Boolean(option.getSelected()));
                }
            }
        }

        // Immutable states.
        inputNames.sealObject();
        Snapshot snapshot = new Snapshot();
        snapshot.inputNames = inputNames;
        snapshot.scrollX = getDocPane().getScrollX();
        snapshot.scrollY = getDocPane().getScrollY();

        return snapshot;
    }

    /** Interlude interface. Partial interlude implementation.
    HTML-specific, restores the form information to the document. */
    public void applySnapshot(Object snapshotObj){
        // The argument must be an object returned by getSnapshot, otherwise the cast fails. A
        // missing document or map returns without changes.
        DDocument doc = (DDocument) getDocument();
        Snapshot snapshot = (Snapshot) snapshotObj;
        HashArray inputNames = snapshot.inputNames;
        if (doc == null || inputNames == null) {
            return;
        }

        // Restore input values
        NodeList inputs = doc.getElementsByTagName("input");

        // Only keys that are present are applied, so elements added after the snapshot keep their
        // current state.
        for (int i = 0; i < inputs.getLength(); i++) {
            DInputElement inputElement = (DInputElement) inputs.item(i);
            String name = inputElement.getName();
            String type = inputElement.getType();
            if (name == null || type == null)
                continue;
            if (type.equals("text") || type.equals("hidden")) {
                String value = (String) inputNames.get(name);
                if (value != null) {
                    inputElement.setValue(value);
                }
            }
            else if (type.equals("checkbox")) {
                Boolean checkedNow = (Boolean) inputNames.get(name);
                if (checkedNow != null) {
                    inputElement.setChecked(checkedNow.booleanValue()); // checkbox
                }
            }
            else if (type.equals("radio") && inputElement.getAttribute("value") != null) {
                // Looked up with the same name + "_" + value key that getSnapshot wrote.
                Boolean checkedNow = (Boolean) inputNames.get(name + "_" + inputElement.getAttribute("value")); // radio
                if (checkedNow != null) {
                    inputElement.setChecked(checkedNow.booleanValue());
                }
            }
        }

        // Restore textarea values
        NodeList textareas = doc.getElementsByTagName("textarea");

        for (int i = 0; i < textareas.getLength(); i++) {
            DTextAreaElement textElement = (DTextAreaElement) textareas.item(i);
            String name = textElement.getName();
            if (name == null)
                continue;
            String value = (String) inputNames.get(name);
            if (value != null) {
                textElement.setValue(value);
            }
        }

        // Restore select states
        NodeList selects = doc.getElementsByTagName("select");

        for (int i = 0; i < selects.getLength(); i++) {
            DSelectElement selectElement = (DSelectElement) selects.item(i);
            String name = selectElement.getName();
            if (name == null) {
                continue;
            }
            // Options are matched by index, so the restore is correct only if the option order is
            // the same as when the snapshot was taken.
            for (int j = 0; j < selectElement.getLength(); j++) {
                DOptionElement option = (DOptionElement) selectElement.item(j);
                Boolean selected = (Boolean) inputNames.get(name + "_" + j);
                if (selected != null) {
                    option.setSelected(selected.booleanValue());
                }
            }
        }

        // The offsets are given to the layout as a preset rather than scrolled at once, so they
        // can apply when the restored page is laid out.
        layout.setPresetScrollPosition(snapshot.scrollX,snapshot.scrollY);
    }

    /**
     * Asks AWT to start preparing the image at its own size (-1, -1) inside a privileged block.
     * The result is true only when Toolkit.prepareImage reports the image fully prepared.
     */
    static boolean prepareImage(final Image image, final ImageObserver observer) {
        final Toolkit toolkit = Toolkit.getDefaultToolkit();
        return Boolean.TRUE == SecurityKit.doPrivileged(new BoxedCode() {
            public Object run() {
                return toolkit.prepareImage(image, -1, -1, observer) ? Boolean.TRUE : Boolean.FALSE;
            }
        });
    }

    /**
     * Parses a refresh value of the form "delay; url=target". A ';' separates delay and URL, or
     * ',' when there is no ';'. For example "5; url='a.html'" gives delay 5 and pos at url=, the
     * prefix and quote are skipped, and lim stops at the closing quote, so it posts a.html
     * resolved after 5000 ms.
     */
    void setupRefresh(String content) {
        int pos = 0;
        int lim = content.length();

        pos = CharKit.trimStart(content, pos, lim);
        lim = CharKit.trimEnd(content, pos, lim);

        // Start with left collar position, trim spaces from start delimiter.
        int commaPos = content.indexOf(';', pos);
        // Without a separator the delay stays -1 here, and the text after an optional url= prefix
        // is tried as a number further down.
        if (commaPos < 0) {
            commaPos = content.indexOf(',', pos);
        }
        int delay = -1;
        if (commaPos >= 0) {
            delay = CSSUtil.parseInt(content, pos, commaPos, -1);
            pos = commaPos + 1;
            pos = CharKit.trimStart(content, pos, lim);
        }

        // The url= prefix is matched ignoring case.
        if (content.regionMatches(true, pos, "url=", 0, 4)) {
            pos = pos + 4;
            pos = CharKit.trimStart(content, pos, lim);
        }

        // See the delimiter again. This char should be ignored.
        if (pos != lim) {
            // An opening quote is skipped and the URL ends at the matching quote; an unclosed
            // quote keeps the trimmed end.
            char deli = content.charAt(pos);
            if (deli == '\'' || deli == '"') {
                pos++;
                commaPos = content.indexOf(deli, pos);
                if (commaPos >= 0) {
                    lim = commaPos;
                }
            }
        }

        // Delay in seconds before URL.
        if (delay < 0) {
            // A lone number is a delay: "10" gives delay 10 and moves pos to lim, so the URL
            // becomes the document's base URL. "x.html" fails to parse and stays a URL with delay
            // 0.
            delay = CSSUtil.parseInt(content, pos, lim, -1);
            if (delay >= 0) {
                pos = lim;
            }
        }

        String url;
        if (pos == lim) {
            url = document.getBaseUrl();
        }
        else {
            url = document.resolveUrl(content.substring(pos, lim));
        }

        // An unresolvable target schedules nothing.
        if (url == null) {
            return;
        }

        int millis;
        // A negative delay (none given or unparsable) means an immediate refresh; seconds become
        // milliseconds.
        if (delay >= 0) {
            millis = delay * 1000;
        }
        else {
            millis = 0;
        }
        RefreshItem refresher = new RefreshItem(document, url, millis);
        refresher.postToEventThread(millis);
    }

    // Downloads the url in a daemon thread and passes its text to the script callback.
    void startDownload(final String url, final Object callback, final Scripter scripter) {
         // The document id is captured at call time, so the download can tell if the viewport has
         // moved on to another document.
         final int docID = getPilotViewport().getDocumentId();
         Thread thr = new Thread() {
            public void run() {
               do_download(url,callback,scripter,docID);
            }
         };
         // The thread is a daemon and does not keep the JVM alive.
         thr.setDaemon(true);
         thr.start();
    }

    void do_download(String url, final Object callback, final Scripter scripter,final int docID) {
        // The document id is checked before resolving, after opening the reader, and after
        // reading. If the viewport has moved on at any of these points, the result is dropped and
        // the callback is never run.
        if ( docID != getPilotViewport().getDocumentId() ) return;

        url = document.resolveUrl(url);

        final String str;
        try {
            Reader rdr = document.openUrlReader(url);
            try {
                if ( docID != getPilotViewport().getDocumentId() ) return;
                str = IOKit.readAllStr(rdr, 4096);
            }
            finally {
                rdr.close();
            }
        }
        catch (IOException e) {
            if (Debug.ex) {
                Debug.ex(e);
            }
            return;
        }

        // A read failure is logged and also skips the callback.
        if ( docID != getPilotViewport().getDocumentId() ) return;

       // The callback runs through a DocAction posted with no delay, with the downloaded text as
       // its single argument.
       DocAction doit = new DocAction(document, docID) {
            protected void doit(DDocument doc) {
                Object args[] = new Object[] { str };
                scripter.evalCallback(ThePilot.this.getPilotViewport(),callback, args);
            }
        };
        doit.postToEventThread(0);
    }

}
