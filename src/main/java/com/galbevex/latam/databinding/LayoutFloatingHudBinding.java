/*
 * Binds the floating HUD layout to typed fields. inflate builds the view tree from
 * layout_floating_hud and hands it to bind, which looks up each required child by its R.id value
 * and stores them all in one holder of final fields. Callers then reach the cue, script, bubble
 * and button views through these fields instead of repeated lookups. A layout lacking any required
 * id fails at bind time with an exception naming that id.
 */
package com.galbevex.latam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galbevex.latam.R;

public final class LayoutFloatingHudBinding implements ViewBinding {
    /**
     * Top-level view of the layout; bind casts the given view to LinearLayout, so the layout's
     * root must be one.
     */
    private final LinearLayout rootView;
    public final TextView btnClose;
    public final TextView btnMinimize;
    public final View bubbleStatusDot;
    public final View categoryIndicator;
    public final LinearLayout hudCollapsedBubble;
    public final LinearLayout hudExpandedCard;
    /**
     * Same object as rootView, since bind assigns the root itself rather than searching for a
     * child with this id.
     */
    public final LinearLayout hudRoot;
    public final TextView txtAuthorTag;
    public final TextView txtBubbleCue;
    public final TextView txtCue;
    public final TextView txtScript;

    private LayoutFloatingHudBinding(LinearLayout rootView, TextView btnClose, TextView btnMinimize,
            View bubbleStatusDot, View categoryIndicator, LinearLayout hudCollapsedBubble,
            LinearLayout hudExpandedCard, LinearLayout hudRoot, TextView txtAuthorTag,
            TextView txtBubbleCue, TextView txtCue, TextView txtScript) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.btnMinimize = btnMinimize;
        this.bubbleStatusDot = bubbleStatusDot;
        this.categoryIndicator = categoryIndicator;
        this.hudCollapsedBubble = hudCollapsedBubble;
        this.hudExpandedCard = hudExpandedCard;
        this.hudRoot = hudRoot;
        this.txtAuthorTag = txtAuthorTag;
        this.txtBubbleCue = txtBubbleCue;
        this.txtCue = txtCue;
        this.txtScript = txtScript;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent, so the root gets no layout params from a container and the caller must
     * supply its own when adding it somewhere.
     */
    public static LayoutFloatingHudBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LayoutFloatingHudBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates unattached and then adds the root by hand, so bind always receives the layout's
        // own root rather than the parent; when attachToParent is true, parent must be non-null or
        // addView throws.
        View root = inflater.inflate(R.layout.layout_floating_hud, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static LayoutFloatingHudBinding bind(View rootView) {
        // Holds the id of the latest lookup, so after a break it names exactly the view that was
        // missing.
        int id;

        // Each lookup leaves this labeled block on its first null, skipping the constructor; the
        // order of the checks decides which id is reported when several are absent.
        missingId: {
            id = R.id.btnClose; TextView btnClose = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) { break missingId; }

            id = R.id.btnMinimize; TextView btnMinimize = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (btnMinimize == null) { break missingId; }

            id = R.id.bubbleStatusDot; View bubbleStatusDot = ViewBindings.findChildViewById(rootView, id);
            if (bubbleStatusDot == null) { break missingId; }

            id = R.id.categoryIndicator; View categoryIndicator = ViewBindings.findChildViewById(rootView, id);
            if (categoryIndicator == null) { break missingId; }

            id = R.id.hudCollapsedBubble; LinearLayout hudCollapsedBubble = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (hudCollapsedBubble == null) { break missingId; }

            id = R.id.hudExpandedCard; LinearLayout hudExpandedCard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (hudExpandedCard == null) { break missingId; }

            // No lookup here: the root passed in is itself the hudRoot view, so it cannot be
            // missing.
            LinearLayout hudRoot = (LinearLayout) rootView;

            id = R.id.txtAuthorTag; TextView txtAuthorTag = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (txtAuthorTag == null) { break missingId; }

            id = R.id.txtBubbleCue; TextView txtBubbleCue = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (txtBubbleCue == null) { break missingId; }

            id = R.id.txtCue; TextView txtCue = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (txtCue == null) { break missingId; }

            id = R.id.txtScript; TextView txtScript = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (txtScript == null) { break missingId; }

            // Reached only when all ten child lookups returned a view.
            return new LayoutFloatingHudBinding((LinearLayout) rootView, btnClose, btnMinimize, bubbleStatusDot, categoryIndicator, hudCollapsedBubble, hudExpandedCard, hudRoot, txtAuthorTag, txtBubbleCue, txtCue, txtScript);
        }
        // Reached only through a break; getResourceName turns the integer id into its resource
        // name, so a missing txtCue is reported by name rather than by number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
