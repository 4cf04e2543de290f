/*
 * Changes how links in a TextView are handled: a finger lifted over a URLSpan hands the first
 * link's address to the host instead of opening it, and every other touch goes to
 * LinkMovementMethod.
 */
package app.banner;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import app.contract.HostActivity;

/**
 * Link taps in a text go to the host screen, which opens them its own way.
 */
public class LinkMovementHelper extends LinkMovementMethod {
    private final HostActivity host;

    private LinkMovementHelper(HostActivity host) {
        this.host = host;
    }

    /**
     * Builds a new instance for each host.
     */
    public static MovementMethod getInstance(HostActivity host) {
        return new LinkMovementHelper(host);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(widget, buffer, event);
        Layout layout = widget.getLayout();
        if (layout == null) return super.onTouchEvent(widget, buffer, event);
        // Touch coordinates are moved into layout space by subtracting padding and adding scroll,
        // then mapped to a line and a character offset; the spans at that offset are the ones
        // under the finger.
        int line = layout.getLineForVertical((int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY());
        int offset = layout.getOffsetForHorizontal(line, event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX());
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        if (links.length == 0) return super.onTouchEvent(widget, buffer, event);
        host.openUrl(links[0].getURL());
        return true;
    }
}
