/*
 * Shows a small bottom banner for one promotion, with its title and new price, and links it to a
 * LargeBeaconDialog built from the same BeaconFilter. Tapping the banner shows the large dialog
 * and records that in largeDialogShown. Tapping close starts a filling progress animation and,
 * after three seconds, dismisses this dialog and the large one if it was shown. The fill runs on
 * updateThread, a static field shared by all instances, which posts progress steps back through a
 * Handler; starting a new animation interrupts the previous thread.
 */
package eu.cysanex.beacons.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.github.rahatarmanahmed.cpv.CircularProgressViewAdapter;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.holders.BeaconFilter;
import eu.cysanex.beacons.x_base.BaseDialog;

@SuppressLint("ValidFragment")
public class SmallBeaconDialog extends BaseDialog {

  BeaconFilter beacon;
  /**
   * Set when the banner tap shows the large dialog and cleared when this class dismisses it.
   * Closing the large dialog with its own button does not clear it.
   */
  private boolean largeDialogShown = false;

  /**
   * This dialog's progress view, set in linkUI.
   */
  public CircularProgressView progressView;
  /**
   * This is static, so a new animation from any instance can stop the fill thread that is still
   * running.
   */
  public static Thread updateThread;
  private LargeBeaconDialog largeDialog;



  /**
   * The system recreates the dialog through this constructor; the beacon comes from the arguments.
   */
  public SmallBeaconDialog() {
  }

  @SuppressLint("ValidFragment")
  public SmallBeaconDialog(BeaconFilter beacon) {
    this.beacon = beacon;
    Bundle arguments = new Bundle();
    arguments.putSerializable("beacon", beacon);
    setArguments(arguments);
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog d = super.onCreateDialog(savedInstanceState);
    // Pins the dialog to the bottom centre of the screen, and the transparent background lets the
    // banner layout show without the default frame.
    d.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    return d;
  }

  @Override public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
  }

  @Override protected int getLayoutResId() {
    return R.layout.small_beacon_dialog;
  }

  @Override protected void linkUI() {
    super.linkUI();
    progressView = (CircularProgressView) views.get(R.id.progress_view);
    // The beacon must be set before the large dialog is built, because LargeBeaconDialog copies it
    // into its own arguments. After recreation it comes from this dialog's arguments.
    if (beacon == null) beacon = (BeaconFilter) getArguments().getSerializable("beacon");

    // A new LargeBeaconDialog is made on each linkUI call, so largeDialog is always the one paired
    // with the current views.
    largeDialog = new LargeBeaconDialog(this, beacon);
  }

  @Override protected void setData() {
    super.setData();
    TextView txt_price = views.getTextView(R.id.txt_price);
    txt_price.setText(beacon.getPromo_new_price() + "");
    TextView txt_name = views.getTextView(R.id.txt_name);
    txt_name.setText(beacon.getPromo_title());
  }

  @Override protected void setActions() {
    super.setActions();
    views.get(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {

        // Removing the listener makes close work once, so repeated taps cannot start more timers
        // or animations.
        views.get(R.id.btn_close).setOnClickListener(null);
        // Starts with no delay and adds 10 progress per 250 ms step.
        startAnimationThreadStuff(0, 10);

        // The ticks do nothing; only the end of the 3000 ms matters.
        new CountDownTimer(3000, 1000) {
          public void onTick(long millisUntilFinished) {

          }

          public void onFinish() {
            // Dismisses this dialog first, then the large one only if it was shown. A
            // NullPointerException, for example when getDialog() returns null because a dialog is
            // already gone, is printed and the remaining steps are skipped.
            try {
              getDialog().dismiss();
              if (largeDialogShown) {
                largeDialog.getDialog().dismiss();
                largeDialogShown = false;
              }
            } catch (NullPointerException e) {
              e.printStackTrace();
            }
          }
        }.start();
      }
    });

    views.get(R.id.ln_main).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Each tap calls show with an empty tag and sets the flag.
        largeDialog.show(getFragmentManager(), "");
        largeDialogShown = true;
      }
    });

    // This listener only logs progress events under the CPV tag and changes nothing.
    progressView.addListener(new CircularProgressViewAdapter() {
      @Override public void onProgressUpdate(float currentProgress) {
        Log.d("CPV", "onProgressUpdate: " + currentProgress);
      }

      @Override public void onProgressUpdateEnd(float currentProgress) {
        Log.d("CPV", "onProgressUpdateEnd: " + currentProgress);
      }

      @Override public void onAnimationReset() {
        Log.d("CPV", "onAnimationReset");
      }

      @Override public void onModeChanged(boolean isIndeterminate) {
        Log.d("CPV", "onModeChanged: " + (isIndeterminate ? "indeterminate" : "determinate"));
      }
    });

  }

  /**
   * Does nothing unless the large dialog was shown. The flag is cleared even when that dialog no
   * longer has a window to dismiss.
   */
  public void closeLargeDialog() {
    if (largeDialogShown) {
      if (largeDialog.getDialog() != null) {
        largeDialog.getDialog().dismiss();
      }
      largeDialogShown = false;
    }
  }

  /**
   * delay is in ms. progressStep is the progress added per step, and steps come every 250 ms. For
   * example, a maximum of 100 with a step of 10 fills in ten steps, about 2.5 s.
   */
  public void startAnimationThreadStuff(long delay, final long progressStep) {
    progressView.setVisibility(View.VISIBLE);
    // Stops an earlier fill. The thread checks Thread.interrupted() on each pass, and
    // SystemClock.sleep defers an interrupt instead of throwing, so the old thread ends within one
    // 250 ms step.
    if (updateThread != null && updateThread.isAlive()) {
      updateThread.interrupt();
    }
    // The Handler is bound to the calling thread, which for the close button is the main thread,
    // so every setProgress call runs there.
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        // Only a determinate view gets stepped progress; an indeterminate one just has its own
        // animation started below.
        if (!progressView.isIndeterminate()) {
          progressView.setProgress(0);

          updateThread = new Thread(new Runnable() {
            @Override public void run() {
              // The loop reads the progress the main thread has applied so far, and it stops once
              // that reaches the maximum or the thread is interrupted.
              while (progressView.getProgress() < progressView.getMaxProgress() && !Thread.interrupted()) {
                handler.post(new Runnable() {
                  @Override public void run() {
                    progressView.setProgress(progressView.getProgress() + progressStep);
                  }
                });
                SystemClock.sleep(250);
              }
            }
          });
          updateThread.start();
        }

        // This runs in both modes, after the fill thread has started.
        progressView.startAnimation();
      }
    }, delay);
  }
}
