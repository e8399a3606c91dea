/*
 * Adapts other callback forms to ViewportCallback. OldCallbackWrap forwards each call to an old
 * StormCallback, passing the viewport's id in place of the viewport, and registerWith makes the
 * wrapper the base's viewport callback. box_createTopLevelContainer puts the container request
 * into a BoxedCode.
 */
package ice.storm;

import ice.util.security.BoxedCode;

import java.awt.Container;

/**
 * A ViewportCallback made from another form of callback.
 */
public abstract class CallbackAdapter implements ViewportCallback {

    /**
     * Package-private, so only classes of this package can extend the adapter.
     */
    CallbackAdapter() {
    }

    /** Asks the callback for the container of a new top viewport. */
    static BoxedCode box_createTopLevelContainer(final ViewportCallback callback, final Viewport viewport) {
        // The callback is not asked until run is called; both arguments are final so the anonymous
        // class can capture them.
        return new BoxedCode() {
            public Object run() {
                return callback.createTopLevelContainer(viewport);
            }
        };
    }

    /** Hands an old-style StormCallback the calls of a ViewportCallback. */
    static class OldCallbackWrap extends CallbackAdapter {

        final StormCallback oldCallback;

        OldCallbackWrap(StormCallback oldCallback) {
            this.oldCallback = oldCallback;
        }

        void registerWith(StormBase base) {
            base.setViewportCallback(this);
        }

        public void init(StormBase base) {
            oldCallback.init(base);
        }

        /**
         * The old callback knows viewports only by id, so each forwarded call passes
         * viewport.getId().
         */
        public Container createTopLevelContainer(Viewport viewport) {
            return oldCallback.createTopLevelContainer(viewport.getId());
        }

        public void disposeTopLevelContainer(Viewport viewport) {
            oldCallback.disposeTopLevelContainer(viewport.getId());
        }

        public void processViewportMessage(Viewport viewport, String type, Object loader, Object value) {
            oldCallback.viewportMessage(viewport.getId(), type, loader, value);
        }
    }
}
