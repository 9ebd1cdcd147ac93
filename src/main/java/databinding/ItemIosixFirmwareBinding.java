/*
 * Binds the item_iosix_firmware layout to typed fields. inflate builds the views and hands the
 * root to bind, which looks up the roll button and fails fast when the layout lacks it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ut.eld.R;

/**
 * Holds the views of the item_iosix_firmware layout: a FrameLayout root with one roll button.
 */
public final class ItemIosixFirmwareBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnRollFirmware;

  private ItemIosixFirmwareBinding(@NonNull FrameLayout rootView, @NonNull Button btnRollFirmware) {
    this.rootView = rootView;
    this.btnRollFirmware = btnRollFirmware;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIosixFirmwareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false and added by hand afterwards, so bind receives the
    // layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.item_iosix_firmware, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIosixFirmwareBinding bind(@NonNull View rootView) {
    int id = R.id.btn_roll_firmware;
    // findChildViewById searches beneath rootView; a null result means the layout has no view with
    // this id.
    Button btnRollFirmware = ViewBindings.findChildViewById(rootView, id);
    if (btnRollFirmware == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast holds only while the layout's root is a FrameLayout.
    return new ItemIosixFirmwareBinding((FrameLayout) rootView, btnRollFirmware);
  }
}
