/*
 * Replaces parts of Robolectric's WebView shadow so the browser's web view behaves like any other
 * view group for focus, measuring and layout. Each @Implementation calls, through a reflector
 * marked @Direct, the framework's own View or ViewGroup method body on the real view. This skips
 * both the shadow and WebView's own override. The two reflector interfaces only declare the
 * methods that are reached this way.
 */
package es.cylatro.android.app.ma.web;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Where Robolectric departs from Android on paths the browser takes. */
public class WebShadows {
    /** A real web engine hands focus and size back to the view; Robolectric's WebView has no engine. */
    @Implements(WebView.class)
    public static class FocusableWebView extends ShadowWebView {
        @Implementation
        protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            // WebView is a ViewGroup, so the group's own focus search can place focus on the view
            // or on one of its children.
            return reflector(ViewGroupReflector.class, realView).requestFocus(direction, previouslyFocusedRect);
        }

        @Implementation
        protected View findFocus() {
            // Returns the focused view as ViewGroup's version finds it, so focus checks on the
            // browser screen see the web view.
            return reflector(ViewGroupReflector.class, realView).findFocus();
        }

        @Implementation
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // View's onMeasure sets the measured size from the two specs, so the web view gets a
            // non-zero size.
            reflector(ViewReflector.class, realView).onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Stores the layout bounds as any View does, so the web view has a frame after layout.
            return reflector(ViewReflector.class, realView).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @ForType(ViewGroup.class)
    interface ViewGroupReflector {
        @Direct
        boolean requestFocus(int direction, Rect previouslyFocusedRect);

        @Direct
        View findFocus();
    }
}
