/*
 * Binds the views of the ime_mode_a layout to typed fields, so callers reach its two buttons and
 * three text lines without repeated lookups. A caller either inflates the layout through an
 * inflate overload, which passes the new view to bind, or gives an already inflated view straight
 * to bind. bind resolves the five required children in a fixed order and builds the object only
 * when all are found, so every public field of an instance is non-null.
 */
package com.galtebex.lectopa.bridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galtebex.lectopa.bridge.R;

public final class ImeModeABinding implements ViewBinding {
    /**
     * bind casts the view it receives to LinearLayout, so the layout's root must be a
     * LinearLayout.
     */
    private final LinearLayout rootView;

    public final Button imeBtnSettings;

    public final Button imeBtnSwitchIme;

    public final TextView imeScansToday;

    public final TextView imeStatusLine;

    public final TextView imeSubStatusLine;

    private ImeModeABinding(@NonNull LinearLayout rootView, @NonNull Button imeBtnSettings,
            @NonNull Button imeBtnSwitchIme, @NonNull TextView imeScansToday,
            @NonNull TextView imeStatusLine, @NonNull TextView imeSubStatusLine) {
        this.rootView = rootView;
        this.imeBtnSettings = imeBtnSettings;
        this.imeBtnSwitchIme = imeBtnSwitchIme;
        this.imeScansToday = imeScansToday;
        this.imeStatusLine = imeStatusLine;
        this.imeSubStatusLine = imeSubStatusLine;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ImeModeABinding inflate(@NonNull LayoutInflater inflater) {
        // Detached inflate: with no parent, the root gets no layout params from a container until
        // the caller adds it somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ImeModeABinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, so the parent only supplies layout params;
        // the add happens below under the caller's flag, which means parent must be non-null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.ime_mode_a, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImeModeABinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be named in the exception.
        int id;
        missingId: {
            id = R.id.imeBtnSettings;
            Button imeBtnSettings = ViewBindings.findChildViewById(rootView, id);
            if (imeBtnSettings == null) {
                break missingId;
            }

            id = R.id.imeBtnSwitchIme;
            Button imeBtnSwitchIme = ViewBindings.findChildViewById(rootView, id);
            if (imeBtnSwitchIme == null) {
                break missingId;
            }

            id = R.id.imeScansToday;
            TextView imeScansToday = ViewBindings.findChildViewById(rootView, id);
            if (imeScansToday == null) {
                break missingId;
            }

            id = R.id.imeStatusLine;
            TextView imeStatusLine = ViewBindings.findChildViewById(rootView, id);
            if (imeStatusLine == null) {
                break missingId;
            }

            id = R.id.imeSubStatusLine;
            TextView imeSubStatusLine = ViewBindings.findChildViewById(rootView, id);
            if (imeSubStatusLine == null) {
                break missingId;
            }

            // Reached only when all five lookups succeed; the cast throws ClassCastException if
            // rootView is not a LinearLayout.
            return new ImeModeABinding((LinearLayout) rootView, imeBtnSettings, imeBtnSwitchIme,
                    imeScansToday, imeStatusLine, imeSubStatusLine);
        }
        // Example: if imeScansToday is absent, id still holds R.id.imeScansToday here, so the
        // message names that view even though both buttons were found before it.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
