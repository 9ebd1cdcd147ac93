/*
 * Binds the four child views of the item_day layout, whose root is a MaterialCardView, to typed
 * fields. inflate builds the layout without attaching it, adds it to the parent only when asked,
 * and passes it to bind. bind checks the barrier, alert icon, date and total texts in that order,
 * and throws naming the first missing ID.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.ut.eld.R;

public final class ItemDayBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final ImageView ivAlert;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvWorkedTotal;

  private ItemDayBinding(@NonNull MaterialCardView rootView, @NonNull Barrier barrier,
      @NonNull ImageView ivAlert, @NonNull TextView tvDate, @NonNull TextView tvWorkedTotal) {
    this.rootView = rootView;
    this.barrier = barrier;
    this.ivAlert = ivAlert;
    this.tvDate = tvDate;
    this.tvWorkedTotal = tvWorkedTotal;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching happens below, so attachToParent
    // decides it, and a true value needs a non-null parent.
    View root = inflater.inflate(R.layout.item_day, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDayBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of this block and skips the constructor call.
    missingId: {
      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.iv_alert;
      ImageView ivAlert = ViewBindings.findChildViewById(rootView, id);
      if (ivAlert == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_worked_total;
      TextView tvWorkedTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkedTotal == null) {
        break missingId;
      }

      // Casting the root assumes the layout's top view is a MaterialCardView; any other type fails
      // with ClassCastException.
      return new ItemDayBinding((MaterialCardView) rootView, barrier, ivAlert, tvDate,
          tvWorkedTotal);
    }
    // id still holds the last attempted lookup, so the message names the view that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
