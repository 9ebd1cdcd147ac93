/*
 * Binds the hos_horizontal_layout views to typed fields. inflate builds the view tree from the
 * layout resource and passes its root to bind. bind looks up each required child by id and hands
 * the results to the private constructor. The lookups run in a fixed order inside a labelled
 * block, and the first one that returns null breaks out, so the exception names exactly that view.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ut.eld.R;
import com.ut.eld.view.main.view.DaysRecyclerView;

/**
 * Holds the views of the hos_horizontal_layout layout. The root must be a LinearLayout, and every
 * field is non-null once bind returns.
 */
public final class HosHorizontalLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView arrowLeft;

  @NonNull
  public final ImageView arrowRight;

  @NonNull
  public final DaysRecyclerView daysRecycler;

  private HosHorizontalLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView arrowLeft,
      @NonNull ImageView arrowRight, @NonNull DaysRecyclerView daysRecycler) {
    this.rootView = rootView;
    this.arrowLeft = arrowLeft;
    this.arrowRight = arrowRight;
    this.daysRecycler = daysRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HosHorizontalLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means layout_ attributes on the root have no parent to resolve
    // against, and the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HosHorizontalLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the inflated view itself, which bind
    // needs; when asked to attach, the view is added to parent on the next step instead.
    View root = inflater.inflate(R.layout.hos_horizontal_layout, parent, false);
    if (attachToParent) {
      // A caller passing attachToParent true must supply a parent, since a null one fails here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HosHorizontalLayoutBinding bind(@NonNull View rootView) {
    // id is declared outside the block so it still holds the failing id after a break; for
    // example, if both arrows are found but days_recycler is not, the message names days_recycler.
    int id;
    missingId: {
      id = R.id.arrow_left;
      ImageView arrowLeft = ViewBindings.findChildViewById(rootView, id);
      if (arrowLeft == null) {
        break missingId;
      }

      id = R.id.arrow_right;
      ImageView arrowRight = ViewBindings.findChildViewById(rootView, id);
      if (arrowRight == null) {
        break missingId;
      }

      id = R.id.days_recycler;
      DaysRecyclerView daysRecycler = ViewBindings.findChildViewById(rootView, id);
      if (daysRecycler == null) {
        break missingId;
      }

      // The cast runs only after all three children were found, and it throws ClassCastException
      // if the root is some other view type.
      return new HosHorizontalLayoutBinding((LinearLayout) rootView, arrowLeft, arrowRight,
          daysRecycler);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
