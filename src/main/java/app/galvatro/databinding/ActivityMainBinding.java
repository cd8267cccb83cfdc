/*
 * Binds the main screen's layout to typed fields: it inflates the activity_main layout, looks up
 * each required child view by its resource id, and passes them all to a private constructor that
 * stores them in public final fields. Callers enter through either inflate overload or through
 * bind. Both inflate overloads inflate without attaching, optionally add the result to the parent,
 * then hand the inflated root to bind. bind builds the object only after every lookup has returned
 * a view, and it needs a FrameLayout as the layout root. The root FrameLayout is held twice, as
 * the private rootView returned by getRoot and as the public root field.
 */
package app.galvatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.galvatro.R;
import app.galvatro.ui.BarChartView;
import app.galvatro.ui.OverlayView;
import app.galvatro.ui.RingView;
import app.galvatro.ui.SignalChartView;
import app.galvatro.ui.StepBarView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

/**
 * Holds one public final field per required view in the layout, so callers reach views directly
 * instead of calling findViewById. Instances come only from bind, because the constructor is
 * private.
 */
@SuppressWarnings("all")
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The object getRoot returns. It is the same FrameLayout instance as the public root field,
   * since bind passes the one view for both.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView bestLabel;

  @NonNull
  public final TextView bestValue;

  @NonNull
  public final MaterialButton btnFlip;

  @NonNull
  public final MaterialButton btnReset;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnTv;

  @NonNull
  public final MaterialButton btnView;

  @NonNull
  public final TextView cue;

  @NonNull
  public final ChipGroup exerciseChips;

  @NonNull
  public final TextView exerciseLabel;

  @NonNull
  public final HorizontalScrollView exerciseScroll;

  @NonNull
  public final TextView goodValue;

  @NonNull
  public final LinearLayout hud;

  @NonNull
  public final LinearLayout hudCard;

  @NonNull
  public final TextView liveLabel;

  @NonNull
  public final TextView liveValue;

  @NonNull
  public final OverlayView overlay;

  @NonNull
  public final LinearLayout panel;

  @NonNull
  public final TextView phase;

  /**
   * Typed as the CameraX PreviewView. The lookup result is cast to the field's type, so a layout
   * that declares another class under this id fails with a ClassCastException inside bind.
   */
  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final BarChartView repBars;

  @NonNull
  public final TextView restNext;

  @NonNull
  public final LinearLayout restPanel;

  @NonNull
  public final RingView restRing;

  @NonNull
  public final RingView ring;

  /**
   * No id lookup fills this field. bind casts the root view it was given, so this is the layout's
   * top-level view itself and not a child with R.id.root.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final SignalChartView signalChart;

  @NonNull
  public final FrameLayout stage;

  @NonNull
  public final StepBarView stepBar;

  @NonNull
  public final TextView tallies;

  @NonNull
  public final TextView tempoValue;

  @NonNull
  public final TextView timer;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView workoutBar;

  /**
   * Receives views that bind has already checked for null and stores them without further checks.
   * Parameters follow the field order, with rootView first and root in its alphabetical place.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView bestLabel,
      @NonNull TextView bestValue, @NonNull MaterialButton btnFlip,
      @NonNull MaterialButton btnReset, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnTv, @NonNull MaterialButton btnView, @NonNull TextView cue,
      @NonNull ChipGroup exerciseChips, @NonNull TextView exerciseLabel,
      @NonNull HorizontalScrollView exerciseScroll, @NonNull TextView goodValue,
      @NonNull LinearLayout hud, @NonNull LinearLayout hudCard, @NonNull TextView liveLabel,
      @NonNull TextView liveValue, @NonNull OverlayView overlay, @NonNull LinearLayout panel,
      @NonNull TextView phase, @NonNull PreviewView previewView, @NonNull BarChartView repBars,
      @NonNull TextView restNext, @NonNull LinearLayout restPanel, @NonNull RingView restRing,
      @NonNull RingView ring, @NonNull FrameLayout root, @NonNull SignalChartView signalChart,
      @NonNull FrameLayout stage, @NonNull StepBarView stepBar, @NonNull TextView tallies,
      @NonNull TextView tempoValue, @NonNull TextView timer, @NonNull TextView tvBadge,
      @NonNull TextView workoutBar) {
    this.rootView = rootView;
    this.bestLabel = bestLabel;
    this.bestValue = bestValue;
    this.btnFlip = btnFlip;
    this.btnReset = btnReset;
    this.btnSave = btnSave;
    this.btnTv = btnTv;
    this.btnView = btnView;
    this.cue = cue;
    this.exerciseChips = exerciseChips;
    this.exerciseLabel = exerciseLabel;
    this.exerciseScroll = exerciseScroll;
    this.goodValue = goodValue;
    this.hud = hud;
    this.hudCard = hudCard;
    this.liveLabel = liveLabel;
    this.liveValue = liveValue;
    this.overlay = overlay;
    this.panel = panel;
    this.phase = phase;
    this.previewView = previewView;
    this.repBars = repBars;
    this.restNext = restNext;
    this.restPanel = restPanel;
    this.restRing = restRing;
    this.ring = ring;
    this.root = root;
    this.signalChart = signalChart;
    this.stage = stage;
    this.stepBar = stepBar;
    this.tallies = tallies;
    this.tempoValue = tempoValue;
    this.timer = timer;
    this.tvBadge = tvBadge;
    this.workoutBar = workoutBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the view that was passed to bind. When inflate created the binding, that is the
    // freshly inflated top-level FrameLayout.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching. The inflated root's layout parameters are then
    // not resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The last argument is always false, so the inflater returns the layout's own root even when a
    // parent is given. The parent then only supplies layout parameters. Passing true would make
    // the inflater return the parent, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching requires a non-null parent. With attachToParent true and parent null, addView
    // throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is already attached at this point if requested. bind does not care whether it is.
    return bind(root);
  }

  /**
   * Looks up views by id beneath rootView. It returns a complete binding or throws, and it never
   * returns null.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one aborts with its id.
    int id;
    // The labeled block lets any failed lookup break out past the final return straight to the
    // error path. id is assigned before each lookup so that, after a break, it still holds the id
    // that failed. For example, if bestLabel and bestValue are found but btnFlip is not, id equals
    // R.id.btnFlip when the block exits.
    missingId: {
      id = R.id.bestLabel;
      TextView bestLabel = ViewBindings.findChildViewById(rootView, id);
      if (bestLabel == null) {
        break missingId;
      }

      id = R.id.bestValue;
      TextView bestValue = ViewBindings.findChildViewById(rootView, id);
      if (bestValue == null) {
        break missingId;
      }

      id = R.id.btnFlip;
      MaterialButton btnFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnFlip == null) {
        break missingId;
      }

      id = R.id.btnReset;
      MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnTv;
      MaterialButton btnTv = ViewBindings.findChildViewById(rootView, id);
      if (btnTv == null) {
        break missingId;
      }

      id = R.id.btnView;
      MaterialButton btnView = ViewBindings.findChildViewById(rootView, id);
      if (btnView == null) {
        break missingId;
      }

      id = R.id.cue;
      TextView cue = ViewBindings.findChildViewById(rootView, id);
      if (cue == null) {
        break missingId;
      }

      id = R.id.exerciseChips;
      ChipGroup exerciseChips = ViewBindings.findChildViewById(rootView, id);
      if (exerciseChips == null) {
        break missingId;
      }

      id = R.id.exerciseLabel;
      TextView exerciseLabel = ViewBindings.findChildViewById(rootView, id);
      if (exerciseLabel == null) {
        break missingId;
      }

      id = R.id.exerciseScroll;
      HorizontalScrollView exerciseScroll = ViewBindings.findChildViewById(rootView, id);
      if (exerciseScroll == null) {
        break missingId;
      }

      id = R.id.goodValue;
      TextView goodValue = ViewBindings.findChildViewById(rootView, id);
      if (goodValue == null) {
        break missingId;
      }

      id = R.id.hud;
      LinearLayout hud = ViewBindings.findChildViewById(rootView, id);
      if (hud == null) {
        break missingId;
      }

      id = R.id.hudCard;
      LinearLayout hudCard = ViewBindings.findChildViewById(rootView, id);
      if (hudCard == null) {
        break missingId;
      }

      id = R.id.liveLabel;
      TextView liveLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveLabel == null) {
        break missingId;
      }

      id = R.id.liveValue;
      TextView liveValue = ViewBindings.findChildViewById(rootView, id);
      if (liveValue == null) {
        break missingId;
      }

      // OverlayView and the other custom view types here are matched only by id. Their class is
      // checked by the cast on assignment.
      id = R.id.overlay;
      OverlayView overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.panel;
      LinearLayout panel = ViewBindings.findChildViewById(rootView, id);
      if (panel == null) {
        break missingId;
      }

      id = R.id.phase;
      TextView phase = ViewBindings.findChildViewById(rootView, id);
      if (phase == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.repBars;
      BarChartView repBars = ViewBindings.findChildViewById(rootView, id);
      if (repBars == null) {
        break missingId;
      }

      id = R.id.restNext;
      TextView restNext = ViewBindings.findChildViewById(rootView, id);
      if (restNext == null) {
        break missingId;
      }

      id = R.id.restPanel;
      LinearLayout restPanel = ViewBindings.findChildViewById(rootView, id);
      if (restPanel == null) {
        break missingId;
      }

      id = R.id.restRing;
      RingView restRing = ViewBindings.findChildViewById(rootView, id);
      if (restRing == null) {
        break missingId;
      }

      // ring and restRing share the RingView type, but each has its own id and lookup. Swapping
      // the ids in the layout would swap which ring each field controls.
      id = R.id.ring;
      RingView ring = ViewBindings.findChildViewById(rootView, id);
      if (ring == null) {
        break missingId;
      }

      // The root needs no search, only a cast. If the layout's top-level element is not a
      // FrameLayout, this throws a ClassCastException rather than the missing-view error, and the
      // lookups after it never run.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.signalChart;
      SignalChartView signalChart = ViewBindings.findChildViewById(rootView, id);
      if (signalChart == null) {
        break missingId;
      }

      id = R.id.stage;
      FrameLayout stage = ViewBindings.findChildViewById(rootView, id);
      if (stage == null) {
        break missingId;
      }

      id = R.id.stepBar;
      StepBarView stepBar = ViewBindings.findChildViewById(rootView, id);
      if (stepBar == null) {
        break missingId;
      }

      id = R.id.tallies;
      TextView tallies = ViewBindings.findChildViewById(rootView, id);
      if (tallies == null) {
        break missingId;
      }

      id = R.id.tempoValue;
      TextView tempoValue = ViewBindings.findChildViewById(rootView, id);
      if (tempoValue == null) {
        break missingId;
      }

      id = R.id.timer;
      TextView timer = ViewBindings.findChildViewById(rootView, id);
      if (timer == null) {
        break missingId;
      }

      id = R.id.tvBadge;
      TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      // This is the last of the 33 lookups. Getting past its check means every required child was
      // found, so the constructor receives no nulls.
      id = R.id.workoutBar;
      TextView workoutBar = ViewBindings.findChildViewById(rootView, id);
      if (workoutBar == null) {
        break missingId;
      }

      // rootView is cast again here for the private field. The already cast root goes to the
      // public field, so both fields refer to the same object.
      return new ActivityMainBinding((FrameLayout) rootView, bestLabel, bestValue, btnFlip,
          btnReset, btnSave, btnTv, btnView, cue, exerciseChips, exerciseLabel, exerciseScroll,
          goodValue, hud, hudCard, liveLabel, liveValue, overlay, panel, phase, previewView,
          repBars, restNext, restPanel, restRing, ring, root, signalChart, stage, stepBar, tallies,
          tempoValue, timer, tvBadge, workoutBar);
    }
    // Reached only through a break. getResourceName turns the failing id into the
    // package:type/entry form, so the message shows the layout name of the missing view rather
    // than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception carries the resource name of the first missing view only. Any later missing
    // views are not reported, because checking stops at the first failure.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
