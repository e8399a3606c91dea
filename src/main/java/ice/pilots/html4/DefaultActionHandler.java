/*
 * Turns pointer events into clicks and carries out the defaults of clicks, activations, submits
 * and resets that no handler prevented. A press stores its node in pressed, and a matching release
 * dispatches a new click. An activation walks up to the nearest link or form control. A submit
 * control puts itself and its click point in shared fields while it dispatches a submit to its
 * form, and the handling of that submit reads them to build the data set and load the result.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.Viewport;

import java.awt.event.MouseEvent;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.events.Event;

/**
 * The pilot's default actions: a press and release of the first button on the same node is a
 * click; a click or activation of a link renders its href in its target viewport, one of a
 * submit button or image input submits its form, one of a reset button resets it; a submit
 * sends the form data set by GET or POST.
 */
class DefaultActionHandler implements DefaultEventHandler {

    private final ThePilot pilot;
    private DNode pressed;
    private DElement submitter;
    private int submitX;
    private int submitY;

    DefaultActionHandler(ThePilot pilot) {
        this.pilot = pilot;
        String[] types = {"mousedown", "mouseup", "click", "DOMActivate", "submit", "reset"};
        for (int i = 0; i < types.length; i++) {
            pilot.addPersistentDOMEventListener(types[i], this, false);
        }
    }

    public void handleEvent(Event evt) {
        DOMEvent e = (DOMEvent) evt;
        DDocument doc = pilot.getDDocument();
        // Another handler may have replaced this one as the pilot's default, and then this
        // persistent listener does nothing; an event without a target has no node to act on.
        if (pilot.getDefaultEventHandler() != this || e.getTarget() == null) {
            return;
        }
        DNode target = (DNode) e.getTarget();
        switch (e.typeId) {
            case 3:
                pressed = target;
                break;
            case 4:
                // Only a release on the node that got the press makes a click. A mouse release of
                // any button but the first gives none, while a system event that is not a
                // MouseEvent, or no system event at all, passes the test.
                if (target == pressed && !(e.systemEvent instanceof MouseEvent
                        && ((MouseEvent) e.systemEvent).getButton() != MouseEvent.BUTTON1)) {
                    DOMUIEvent click = (DOMUIEvent) doc.createDOMEvent(1);
                    click.copyUIDataFrom((DOMUIEvent) e);
                    doc.dispatch(click, target);
                }
                // Cleared on every release, matched or not, so a later release can't pair with an
                // old press.
                pressed = null;
                break;
            case 1:
            case 23:
                if (!e.prevented()) {
                    activate(doc, target, e);
                }
                break;
            case 19:
                if (!e.prevented()) {
                    submit(doc, (DElement) target);
                }
                break;
            case 20:
                ((DFormElement) target).reset();
                break;
        }
    }

    private void activate(DDocument doc, DNode node, DOMEvent e) {
        // Walks from the target up through its parents, so a click on text inside a link acts for
        // the link; non-element nodes and elements of other tags are passed over.
        for (DNode n = node; n != null; n = n.parent) {
            if (!(n instanceof DElement)) {
                continue;
            }
            DElement el = (DElement) n;
            String type = el.getAttribute("type");
            // The first A, AREA, INPUT or BUTTON found ends the walk even when it does nothing,
            // such as a link without href, so an outer link is never reached from inside one.
            switch (el.tagId) {
                case DOM.A:
                case DOM.AREA:
                    String href = el.getAttribute("href");
                    if (href != null) {
                        render(doc.resolveUrl(href), null, el.getAttribute("target"));
                    }
                    return;
                case DOM.INPUT:
                    DFormElement form = DFormElement.of(el);
                    // The type is compared ignoring case; an INPUT of another type, or a submit
                    // input outside any form, does nothing.
                    if ("submit".equalsIgnoreCase(type) || "image".equalsIgnoreCase(type)) {
                        requestSubmit(doc, el, e);
                    }
                    else if ("reset".equalsIgnoreCase(type) && form != null) {
                        doc.dispatch(doc.createDOMEvent(20), form);
                    }
                    return;
                case DOM.BUTTON:
                    // A BUTTON without a type attribute submits.
                    if (type == null || "submit".equalsIgnoreCase(type)) {
                        requestSubmit(doc, el, e);
                    }
                    else if ("reset".equalsIgnoreCase(type) && DFormElement.of(el) != null) {
                        doc.dispatch(doc.createDOMEvent(20), DFormElement.of(el));
                    }
                    return;
            }
        }
    }

    /** Sends the submit event to the control's form; its default action is the submission. */
    private void requestSubmit(DDocument doc, DElement control, DOMEvent e) {
        DNode form = DFormElement.of(control);
        if (form == null) {
            return;
        }
        // The submitter and its point hold only while the submit event is dispatched: submit, run
        // from that dispatch, reads them, and the finally resets them even if a listener throws,
        // so a submit from elsewhere has no submitter and the point 0,0.
        submitter = control;
        // A non-UI activation leaves the point at 0,0 from the last reset.
        if (e instanceof DOMUIEvent) {
            submitX = ((DOMUIEvent) e).getPosX();
            submitY = ((DOMUIEvent) e).getPosY();
        }
        try {
            doc.dispatch(doc.createDOMEvent(19), form);
        }
        finally {
            submitter = null;
            submitX = submitY = 0;
        }
    }

    void submit(DDocument doc, DElement form) {
        String action = form.getAttribute("action");
        // A form without an action resolves the empty string against the document.
        String url = doc.resolveUrl(action == null ? "" : action);
        String data = formData(form, submitter, submitX, submitY);
        String target = form.getAttribute("target");
        if ("post".equalsIgnoreCase(form.getAttribute("method"))) {
            ContentLoader loader = pilot.getUrlMaster().createLoader(url);
            loader.setReferer(doc.getBaseUrl());
            // getBytes uses the platform charset, but the data is URL-encoded and so is plain
            // ASCII.
            loader.setPostData(data.getBytes());
            render(null, loader, target);
        }
        else {
            // The fragment is cut before the query because a '?' can sit inside a fragment:
            // "p?a=1#x" becomes "p?a=1", then "p", then "p?" plus the data, so the old query is
            // replaced, not merged.
            int end = url.indexOf('#');
            if (end >= 0) {
                url = url.substring(0, end);
            }
            end = url.indexOf('?');
            if (end >= 0) {
                url = url.substring(0, end);
            }
            render(url + '?' + data, null, target);
        }
    }

    /** Renders the url, else the loader, in the target viewport: null or "_self" is this one. */
    private void render(String url, ContentLoader loader, String target) {
        Viewport vp = pilot.getPilotViewport();
        // Target names are compared ignoring case; "_parent" on a viewport without a parent stays
        // on this viewport.
        if ("_top".equalsIgnoreCase(target)) {
            vp = vp.getTopParent();
        }
        else if ("_parent".equalsIgnoreCase(target)) {
            if (vp.getParent() != null) {
                vp = vp.getParent();
            }
        }
        else if (target != null && target.length() != 0 && !"_self".equalsIgnoreCase(target)) {
            // For any other non-empty name vp becomes null, and the name itself is handed to the
            // storm.
            vp = null;
        }
        // A url wins over the loader; the GET path passes only a url and the POST path only a
        // loader.
        if (url != null) {
            if (vp != null) {
                pilot.getStorm().renderContent(url, null, vp);
            }
            else {
                pilot.getStorm().renderContent(url, null, target);
            }
        }
        else if (vp != null) {
            pilot.getStorm().renderViewportContent(loader, vp);
        }
        else {
            pilot.getStorm().renderContent(loader, target);
        }
    }

    /**
     * The form data set of the form's successful controls, URL-encoded in UTF-8: named, enabled
     * controls; checked check boxes and radio buttons ("on" without a value); the selected
     * options; of the submit buttons only the submitter, an image input as its click point.
     */
    static String formData(DElement form, DElement submitter, int x, int y) {
        StringBuilder sb = new StringBuilder();
        // Visits the nodes that following returns with the form as its bound, until it returns
        // null.
        for (DNode n = form.following(form); n != null; n = n.following(form)) {
            if (!(n instanceof DElement)) {
                continue;
            }
            DElement el = (DElement) n;
            String name = el.getAttribute("name");
            // A control that has a disabled attribute is left out whatever its value, as is one
            // with no name or an empty one.
            if (name == null || name.length() == 0 || el.hasAttribute("disabled")) {
                continue;
            }
            switch (el.tagId) {
                case DOM.INPUT: {
                    DInputElement in = (DInputElement) el;
                    String type = in.getType();
                    String value = in.getValue();
                    if (type.equals("checkbox") || type.equals("radio")) {
                        if (in.getChecked()) {
                            append(sb, name, value == null ? "on" : value);
                        }
                    }
                    else if (type.equals("image")) {
                        if (el == submitter) {
                            // An image submitter named "go" clicked at 12,7 adds go.x=12&go.y=7;
                            // its value is not sent.
                            append(sb, name + ".x", String.valueOf(x));
                            append(sb, name + ".y", String.valueOf(y));
                        }
                    }
                    else if (type.equals("submit")) {
                        if (el == submitter) {
                            append(sb, name, value);
                        }
                    }
                    else if (!type.equals("reset") && !type.equals("button") && !type.equals("file")) {
                        append(sb, name, value);
                    }
                    break;
                }
                case DOM.BUTTON:
                    if (el == submitter) {
                        append(sb, name, el.getAttribute("value"));
                    }
                    break;
                case DOM.TEXTAREA: {
                    String value = ((DTextAreaElement) el).getValue();
                    // Line ends become CRLF, and the "\r\n" alternative is tried first so a CRLF
                    // stays one break: "a\nb\r\nc" gives "a\r\nb\r\nc".
                    append(sb, name, value == null ? null : value.replaceAll("\r\n|\r|\n", "\r\n"));
                    break;
                }
                case DOM.SELECT: {
                    // A single select sends the option it shows, the first when none is selected.
                    DSelectElement select = (DSelectElement) el;
                    // When shown is null, as it is for a multiple select, each selected option is
                    // sent.
                    DOptionElement shown = select.getMultiple() ? null
                            : select.getDOption(select.getSelectedIndex());
                    for (DOptionElement o = select.firstDOption(); o != null; o = select.nextDOption(o)) {
                        if (o == shown || shown == null && o.getSelected()) {
                            append(sb, name, o.getValue());
                        }
                    }
                    break;
                }
            }
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String name, String value) {
        if (sb.length() != 0) {
            sb.append('&');
        }
        sb.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=');
        // URLEncoder turns a space into '+' and reserved chars into UTF-8 percent codes: q with "a
        // b&c" gives q=a+b%26c, and a null value gives q=.
        sb.append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
    }
}
