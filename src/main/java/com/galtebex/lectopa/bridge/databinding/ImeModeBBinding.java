/*
 * Binds the views of the ime_mode_b layout to typed fields. Next to the status and switch
 * controls, this layout has a camera preview, a torch button and a permission panel. Both inflate
 * overloads end in bind, which checks nine required children in a fixed order and throws on the
 * first one missing, so a constructed instance never holds a null field. The preview holder and
 * the permission overlay are exposed as their concrete container types, so callers can change
 * their children or visibility directly.
 */
package com.galtebex.lectopa.bridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galtebex.lectopa.bridge.R;

public final class ImeModeBBinding implements ViewBinding {
    /**
     * Root of the layout; bind requires the view it is given to be a LinearLayout.
     */
    private final LinearLayout rootView;

    public final Button imeBBtnGrant;

    public final Button imeBBtnSettings;

    public final Button imeBBtnSwitchIme;

    public final Button imeBBtnTorch;

    /**
     * Declared as LinearLayout, so a view of another class under this id would throw
     * ClassCastException at its assignment in bind.
     */
    public final LinearLayout imeBPermOverlay;

    /**
     * CameraX view for showing a preview stream; this class only looks it up, and nothing here
     * starts or stops a camera.
     */
    public final PreviewView imeBPreview;

    public final FrameLayout imeBPreviewHolder;

    public final TextView imeBScansToday;

    public final TextView imeBStatus;

    private ImeModeBBinding(@NonNull LinearLayout rootView, @NonNull Button imeBBtnGrant,
            @NonNull Button imeBBtnSettings, @NonNull Button imeBBtnSwitchIme,
            @NonNull Button imeBBtnTorch, @NonNull LinearLayout imeBPermOverlay,
            @NonNull PreviewView imeBPreview, @NonNull FrameLayout imeBPreviewHolder,
            @NonNull TextView imeBScansToday, @NonNull TextView imeBStatus) {
        this.rootView = rootView;
        this.imeBBtnGrant = imeBBtnGrant;
        this.imeBBtnSettings = imeBBtnSettings;
        this.imeBBtnSwitchIme = imeBBtnSwitchIme;
        this.imeBBtnTorch = imeBBtnTorch;
        this.imeBPermOverlay = imeBPermOverlay;
        this.imeBPreview = imeBPreview;
        this.imeBPreviewHolder = imeBPreviewHolder;
        this.imeBScansToday = imeBScansToday;
        this.imeBStatus = imeBStatus;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ImeModeBBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut for a detached inflate: there is no parent, so the root gets no container
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ImeModeBBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is never left to the inflater; the parent only shapes layout params, and the
        // addView below runs only on the caller's flag, which requires a non-null parent.
        View root = inflater.inflate(R.layout.ime_mode_b, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImeModeBBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be named in the exception.
        int id;
        // Any break leaves this block and skips the return, so control reaches the error path with
        // id still set to the lookup that failed.
        missingId: {
            id = R.id.imeBBtnGrant;
            Button imeBBtnGrant = ViewBindings.findChildViewById(rootView, id);
            if (imeBBtnGrant == null) {
                break missingId;
            }

            id = R.id.imeBBtnSettings;
            Button imeBBtnSettings = ViewBindings.findChildViewById(rootView, id);
            if (imeBBtnSettings == null) {
                break missingId;
            }

            id = R.id.imeBBtnSwitchIme;
            Button imeBBtnSwitchIme = ViewBindings.findChildViewById(rootView, id);
            if (imeBBtnSwitchIme == null) {
                break missingId;
            }

            id = R.id.imeBBtnTorch;
            Button imeBBtnTorch = ViewBindings.findChildViewById(rootView, id);
            if (imeBBtnTorch == null) {
                break missingId;
            }

            id = R.id.imeBPermOverlay;
            LinearLayout imeBPermOverlay = ViewBindings.findChildViewById(rootView, id);
            if (imeBPermOverlay == null) {
                break missingId;
            }

            id = R.id.imeBPreview;
            PreviewView imeBPreview = ViewBindings.findChildViewById(rootView, id);
            if (imeBPreview == null) {
                break missingId;
            }

            id = R.id.imeBPreviewHolder;
            FrameLayout imeBPreviewHolder = ViewBindings.findChildViewById(rootView, id);
            if (imeBPreviewHolder == null) {
                break missingId;
            }

            id = R.id.imeBScansToday;
            TextView imeBScansToday = ViewBindings.findChildViewById(rootView, id);
            if (imeBScansToday == null) {
                break missingId;
            }

            id = R.id.imeBStatus;
            TextView imeBStatus = ViewBindings.findChildViewById(rootView, id);
            if (imeBStatus == null) {
                break missingId;
            }

            // Reached only after all nine lookups succeed; the LinearLayout cast matches the
            // declared type of the rootView field.
            return new ImeModeBBinding((LinearLayout) rootView, imeBBtnGrant, imeBBtnSettings,
                    imeBBtnSwitchIme, imeBBtnTorch, imeBPermOverlay, imeBPreview,
                    imeBPreviewHolder, imeBScansToday, imeBStatus);
        }
        // Example: if the torch button is missing, the first three lookups succeed, id is
        // R.id.imeBBtnTorch when the break happens, and the exception message carries that
        // resource's full name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
