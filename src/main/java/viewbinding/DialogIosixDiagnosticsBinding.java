/*
 * Binds the views of the dialog_iosix_diagnostics layout to typed fields, so callers reach them
 * without their own lookups. inflate creates the layout detached, adds it to the parent when
 * asked, then hands it to bind. bind looks up each required child by ID in a fixed order, and
 * either builds the binding or throws on the first one it cannot find. The root view doubles as
 * scrollView, so the layout's root must be a NestedScrollView.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ut.eld.R;

public final class DialogIosixDiagnosticsBinding implements ViewBinding {
  /**
   * Returned by getRoot, and the same object as scrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * The public view fields are final and set once in the private constructor, so a binding always
   * points into one inflated layout.
   */
  @NonNull
  public final Button btnRollFirmware360;

  @NonNull
  public final Button btnRollFirmware361;

  @NonNull
  public final LinearLayout dModeContainerFirmwares;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final GridLayout statsContainer;

  @NonNull
  public final SwitchMaterial switchAutoFirmwareUpdate;

  @NonNull
  public final SwitchMaterial switchDiagnosticsMode;

  @NonNull
  public final TextInputEditText tedEnterEngineHrs;

  @NonNull
  public final TextInputEditText tedEnterOdometer;

  @NonNull
  public final TextInputLayout tilEnterEngineHrs;

  @NonNull
  public final TextInputLayout tilEnterOdometer;

  @NonNull
  public final TextView tvEngHrs;

  @NonNull
  public final TextView tvFirmwareVersion;

  @NonNull
  public final TextView tvOdo;

  @NonNull
  public final TextView tvRpm;

  @NonNull
  public final TextView tvSpd;

  /**
   * Only bind calls this, after every lookup has succeeded, so no argument arrives null.
   */
  private DialogIosixDiagnosticsBinding(@NonNull NestedScrollView rootView,
      @NonNull Button btnRollFirmware360, @NonNull Button btnRollFirmware361,
      @NonNull LinearLayout dModeContainerFirmwares, @NonNull NestedScrollView scrollView,
      @NonNull GridLayout statsContainer, @NonNull SwitchMaterial switchAutoFirmwareUpdate,
      @NonNull SwitchMaterial switchDiagnosticsMode, @NonNull TextInputEditText tedEnterEngineHrs,
      @NonNull TextInputEditText tedEnterOdometer, @NonNull TextInputLayout tilEnterEngineHrs,
      @NonNull TextInputLayout tilEnterOdometer, @NonNull TextView tvEngHrs,
      @NonNull TextView tvFirmwareVersion, @NonNull TextView tvOdo, @NonNull TextView tvRpm,
      @NonNull TextView tvSpd) {
    this.rootView = rootView;
    this.btnRollFirmware360 = btnRollFirmware360;
    this.btnRollFirmware361 = btnRollFirmware361;
    this.dModeContainerFirmwares = dModeContainerFirmwares;
    this.scrollView = scrollView;
    this.statsContainer = statsContainer;
    this.switchAutoFirmwareUpdate = switchAutoFirmwareUpdate;
    this.switchDiagnosticsMode = switchDiagnosticsMode;
    this.tedEnterEngineHrs = tedEnterEngineHrs;
    this.tedEnterOdometer = tedEnterOdometer;
    this.tilEnterEngineHrs = tilEnterEngineHrs;
    this.tilEnterOdometer = tilEnterOdometer;
    this.tvEngHrs = tvEngHrs;
    this.tvFirmwareVersion = tvFirmwareVersion;
    this.tvOdo = tvOdo;
    this.tvRpm = tvRpm;
    this.tvSpd = tvSpd;
  }

  /**
   * Satisfies ViewBinding by handing back the inflated root.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogIosixDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build the parent's layout parameters without
    // attaching; attaching is then done by hand only when requested, and then parent must be
    // non-null.
    View root = inflater.inflate(R.layout.dialog_iosix_diagnostics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogIosixDiagnosticsBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it still names the view that was
    // missing.
    int id;
    // Any failed lookup breaks out of this labeled block, which skips the return and falls through
    // to the error below.
    missingId: {
      id = R.id.btn_roll_firmware_360;
      // findChildViewById searches the root's descendants and returns null when no view has the
      // ID.
      Button btnRollFirmware360 = ViewBindings.findChildViewById(rootView, id);
      if (btnRollFirmware360 == null) {
        break missingId;
      }

      id = R.id.btn_roll_firmware__361;
      Button btnRollFirmware361 = ViewBindings.findChildViewById(rootView, id);
      if (btnRollFirmware361 == null) {
        break missingId;
      }

      id = R.id.dModeContainerFirmwares;
      LinearLayout dModeContainerFirmwares = ViewBindings.findChildViewById(rootView, id);
      if (dModeContainerFirmwares == null) {
        break missingId;
      }

      // No lookup here: the root itself is cast, so a root of another type fails with
      // ClassCastException rather than the missing-view error.
      NestedScrollView scrollView = (NestedScrollView) rootView;

      id = R.id.statsContainer;
      GridLayout statsContainer = ViewBindings.findChildViewById(rootView, id);
      if (statsContainer == null) {
        break missingId;
      }

      id = R.id.switch_auto_firmware_update;
      SwitchMaterial switchAutoFirmwareUpdate = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoFirmwareUpdate == null) {
        break missingId;
      }

      id = R.id.switch_diagnostics_mode;
      SwitchMaterial switchDiagnosticsMode = ViewBindings.findChildViewById(rootView, id);
      if (switchDiagnosticsMode == null) {
        break missingId;
      }

      id = R.id.ted_enter_engine_hrs;
      TextInputEditText tedEnterEngineHrs = ViewBindings.findChildViewById(rootView, id);
      if (tedEnterEngineHrs == null) {
        break missingId;
      }

      id = R.id.ted_enter_odometer;
      TextInputEditText tedEnterOdometer = ViewBindings.findChildViewById(rootView, id);
      if (tedEnterOdometer == null) {
        break missingId;
      }

      id = R.id.til_enter_engine_hrs;
      TextInputLayout tilEnterEngineHrs = ViewBindings.findChildViewById(rootView, id);
      if (tilEnterEngineHrs == null) {
        break missingId;
      }

      id = R.id.til_enter_odometer;
      TextInputLayout tilEnterOdometer = ViewBindings.findChildViewById(rootView, id);
      if (tilEnterOdometer == null) {
        break missingId;
      }

      id = R.id.tv_eng_hrs;
      TextView tvEngHrs = ViewBindings.findChildViewById(rootView, id);
      if (tvEngHrs == null) {
        break missingId;
      }

      id = R.id.tv_firmware_version;
      TextView tvFirmwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvFirmwareVersion == null) {
        break missingId;
      }

      id = R.id.tv_odo;
      TextView tvOdo = ViewBindings.findChildViewById(rootView, id);
      if (tvOdo == null) {
        break missingId;
      }

      id = R.id.tv_rpm;
      TextView tvRpm = ViewBindings.findChildViewById(rootView, id);
      if (tvRpm == null) {
        break missingId;
      }

      id = R.id.tv_spd;
      TextView tvSpd = ViewBindings.findChildViewById(rootView, id);
      if (tvSpd == null) {
        break missingId;
      }

      // Reached only when all 15 lookups returned views.
      return new DialogIosixDiagnosticsBinding((NestedScrollView) rootView, btnRollFirmware360,
          btnRollFirmware361, dModeContainerFirmwares, scrollView, statsContainer,
          switchAutoFirmwareUpdate, switchDiagnosticsMode, tedEnterEngineHrs, tedEnterOdometer,
          tilEnterEngineHrs, tilEnterOdometer, tvEngHrs, tvFirmwareVersion, tvOdo, tvRpm, tvSpd);
    }
    // getResourceName turns the numeric ID into its package-qualified resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
