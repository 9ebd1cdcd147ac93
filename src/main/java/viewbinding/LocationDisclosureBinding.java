/*
 * Gives typed access to the two buttons of the location_disclosure layout. inflate creates the
 * view tree and passes its root to bind, which finds approve_button and then cancel_button by id
 * and builds the binding from them. If a button is missing, the lookup stops there, and an
 * exception naming that id replaces the binding.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ut.eld.R;

/**
 * Holds the views of the location_disclosure layout. The root must be a LinearLayout, and every field
 * is non-null once bind returns.
 */
public final class LocationDisclosureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button approveButton;

  @NonNull
  public final Button cancelButton;

  private LocationDisclosureBinding(@NonNull LinearLayout rootView, @NonNull Button approveButton,
      @NonNull Button cancelButton) {
    this.rootView = rootView;
    this.approveButton = approveButton;
    this.cancelButton = cancelButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LocationDisclosureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the inflated root, not parent; attaching is
    // done afterwards, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.location_disclosure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocationDisclosureBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so after a break it identifies the button that was
    // not found.
    int id;
    missingId: {
      id = R.id.approve_button;
      Button approveButton = ViewBindings.findChildViewById(rootView, id);
      if (approveButton == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      return new LocationDisclosureBinding((LinearLayout) rootView, approveButton, cancelButton);
    }
    // getResourceName turns the numeric id into its package:type/name text for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
