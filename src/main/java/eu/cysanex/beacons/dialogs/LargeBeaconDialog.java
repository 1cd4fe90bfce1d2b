/*
 * Shows the full promotion for one BeaconFilter as a full-screen dialog on a transparent
 * background, with image, title, HTML text, discount, old and new prices, and a close button.
 * linkUI finds the views by id and setData then fills them, so linkUI must have run first. The
 * beacon comes from the two-argument constructor or, when the system recreates the dialog, from
 * the "beacon" argument. SmallBeaconDialog builds this dialog and keeps it so it can dismiss it
 * later.
 */
package eu.cysanex.beacons.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.holders.BeaconFilter;
import eu.cysanex.beacons.utils.PicassoUtils;
import eu.cysanex.beacons.x_base.BaseDialog;

public class LargeBeaconDialog extends BaseDialog {

  ImageView img_icon;
  private TextView slashedText;
  private TextView txt_old_price;
  private TextView txt_title;
  private TextView txt_details;
  private TextView txt_new_price;
  private TextView txt_discount_amount;
  private float oldPrice;
  private float newPrice;
  private float diff;
  SmallBeaconDialog smallDialog;
  BeaconFilter beacon;

  /**
   * The system uses this empty constructor when it recreates the dialog; beacon then stays null
   * until setData reads it from the arguments.
   */
  public LargeBeaconDialog() {

  }

  /**
   * Only this constructor sets beacon, and setData requires it to be non-null. It is kept in the
   * arguments too, for the dialog the system recreates through the empty constructor.
   */
  @SuppressLint("ValidFragment")
  public LargeBeaconDialog(SmallBeaconDialog smallDialog, BeaconFilter beacon) {
    this.smallDialog = smallDialog;
    this.beacon = beacon;
    Bundle arguments = new Bundle();
    arguments.putSerializable("beacon", beacon);
    setArguments(arguments);
  }

  @Override protected int getLayoutResId() {
    return R.layout.large_beacon_dialog;
  }

  @Override protected void linkUI() {
    super.linkUI();
    slashedText = views.getTextView(R.id.txt_old_price);
    txt_old_price = views.getTextView(R.id.txt_old_price);
    txt_new_price = views.getTextView(R.id.txt_new_price);
    txt_details = views.getTextView(R.id.txt_details);
    txt_title = views.getTextView(R.id.txt_title);
    img_icon = views.getImageView(R.id.img_icon);
    txt_discount_amount = views.getTextView(R.id.txt_discount_amount);
  }

  @Override protected void setData() {
    super.setData();
    // After recreation only the arguments survive, so the beacon is restored from there.
    if (beacon == null) beacon = (BeaconFilter) getArguments().getSerializable("beacon");

    // Only a value starting with http is handed to PicassoUtils; a missing, empty or other value
    // leaves img_icon as the layout sets it.
    if (beacon.getPromo_photo() != null && !beacon.getPromo_photo().isEmpty() && beacon.getPromo_photo().startsWith("http")) {
      PicassoUtils.load(getActivity(), beacon.getPromo_photo(), img_icon);
    }
    // A missing or empty title keeps the layout's own text.
    if (beacon.getPromo_title() != null && !beacon.getPromo_title().isEmpty()) {
      txt_title.setText(beacon.getPromo_title());
    }

    // The layout may lack this view. When it is present, it renders the promo text as HTML, or is
    // hidden with GONE when there is no text so it takes no space.
    if (txt_details != null) {
      if (beacon.getPromo_text() != null && !beacon.getPromo_text().isEmpty()) {
        txt_details.setText(Html.fromHtml(beacon.getPromo_text()));
      }else {
        txt_details.setVisibility(View.GONE);
      }
    }

    // Both discount forms write the same view, and the percent check runs second. With discount 20
    // and percent 15 the view shows -15%, not -20lei.
    if (beacon.getPromo_discount() != null && !beacon.getPromo_discount().isEmpty()) {
      txt_discount_amount.setText("-" + beacon.getPromo_discount() + "lei");
    }
    if (beacon.getPromo_percent() != null && !beacon.getPromo_percent().isEmpty()) {
      txt_discount_amount.setText("-" + beacon.getPromo_percent() + "%");
    }

    // The prices are shown in their plain string form, with no formatting.
    txt_new_price.setText(beacon.getPromo_new_price()+"");
    txt_old_price.setText(beacon.getPromo_old_price()+"");
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog d = super.onCreateDialog(savedInstanceState);
    // The transparent window background means only the layout's own drawing is visible.
    d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    return d;
  }

  @Override public void onStart() {
    super.onStart();
    Dialog d = getDialog();
    // The size is set in onStart, once the dialog exists, so the dialog fills the screen in both
    // directions.
    d.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
  }

  @Override protected void setActions() {
    super.setActions();
    views.get(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        getDialog().dismiss();
      }
    });
  }
}
