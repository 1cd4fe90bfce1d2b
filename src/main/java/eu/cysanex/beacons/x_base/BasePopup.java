package eu.cysanex.beacons.x_base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup anchored to a view. Offsets are computed once in the constructor from the anchor's
 * current size, so the anchor must already be laid out, or its width and height read as 0.
 */
public abstract class BasePopup
{
	/**
	 * Alignments relative to parent (horizontal) *
	 */
	public enum HorizontalAlignment
	{
		AlignLeft, AlignRight, Center, ToLeftOf, ToRightOf
	}

	/**
	 * Alignments relative to parent (vertical) *
	 */
	public enum VerticalAlignment
	{
		AlignTop, AlignBottom, Center, Above, Below
	}

	/**
	 * ********************************************************** Fields & Members **********************************************************
	 */

	private View anchor;       // anchor view
	protected ViewHolder views;  // links to layout views
	private Intent arguments;  // arguments passed to popup
	private OnResultListener onResultListener;   // interface to return onDismiss result
	private int resultCode = Activity.RESULT_CANCELED;  // onDismiss result code
	private Intent resultData;  // onDismiss result data
	protected PopupWindow popupWindow;
	private int popupXOff;
	private int popupYOff;

	/**
	 * ********************************************************** Constructors & Bootstrap methods **********************************************************
	 */

	public BasePopup(View anchor, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment)
	{
		this(anchor, horizontalAlignment, verticalAlignment, null);
	}

	public BasePopup(View anchor, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment,
					 Intent arguments)
	{
		this(anchor, horizontalAlignment, verticalAlignment, arguments, null);
	}

	public BasePopup(View anchor, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment,
					 Intent arguments, OnResultListener onResultListener)
	{
		this.anchor = anchor;
		this.arguments = arguments;
		this.onResultListener = onResultListener;

		// инстанциируем макет
		View popupView = LayoutInflater.from(anchor.getContext())
				.inflate(this.getLayoutResId(), (ViewGroup) anchor.getParent(), false);
		// Measuring with UNSPECIFIED gives the layout's natural size, which the offsets need
		// before the window exists.
		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		// вычисляем позиции по размеру макета, размеру и позиции anchor view
		switch (horizontalAlignment)
		{
			// Offsets are relative to the anchor's bottom-left corner, where showAsDropDown places
			// the popup at (0, 0).
			case AlignLeft:
				this.popupXOff = 0;
				break;
			case AlignRight:
				this.popupXOff = anchor.getWidth() - popupView.getMeasuredWidth();
				break;
			case Center:
				// Example: an anchor 200 px wide and a popup 120 px wide give xOff 40, leaving 40
				// px on each side.
				this.popupXOff = (anchor.getWidth() - popupView.getMeasuredWidth()) / 2;
				break;
			case ToLeftOf:
				this.popupXOff = -popupView.getMeasuredWidth();
				break;
			case ToRightOf:
				this.popupXOff = anchor.getWidth();
				break;
		}

		switch (verticalAlignment)
		{
			case AlignTop:
				// Moves the popup's top up to the anchor's top.
				this.popupYOff = -anchor.getHeight();
				break;
			case AlignBottom:
				// Moves the popup's bottom up to the anchor's bottom.
				this.popupYOff = -popupView.getMeasuredHeight();
				break;
			case Center:
				// Up by half the anchor and half the popup, so both centres meet.
				this.popupYOff = -(anchor.getHeight() + popupView.getMeasuredHeight()) / 2;
				break;
			case Above:
				// Example: an anchor 48 px high and a popup 100 px high give yOff -148, so the
				// popup ends at the anchor's top.
				this.popupYOff = -(anchor.getHeight() + popupView.getMeasuredHeight());
				break;
			case Below:
				this.popupYOff = 0;
				break;
		}

		// create a popup window
		this.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A non-null background lets touches outside the popup and the back key dismiss it.
		this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 0 turns off the enter and exit animations.
		this.popupWindow.setAnimationStyle(0);
		this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// resultCode stays RESULT_CANCELED unless setResult was called before dismissal.
				if (BasePopup.this.onResultListener != null)
					BasePopup.this.onResultListener.onResult(resultCode, resultData);
			}
		});
	}

	public void show()
	{
		// open a popup window
		this.popupWindow.showAsDropDown(this.anchor, this.popupXOff, this.popupYOff);

		// graphical initialization
		this.linkUI();
		// These hooks run only after showAsDropDown, and they run again on each repeated show.
		this.init();
		this.setData();
		this.setActions();
	}

	protected abstract int getLayoutResId();

	/**
	 * Retrieves layout view handlers
	 */
	protected void linkUI()
	{
		this.views = new ViewHolder(this.popupWindow.getContentView());
	}

	/**
	 * Initializes views (gets data from previous/parent activity, sets listeners) Should be overridden.
	 */
	protected void init()
	{
	}

	/**
	 * Sets data to views. Should be overridden.
	 */
	protected void setData()
	{
	}

	/**
	 * Sets views listeners. Should be overridden.
	 */
	protected void setActions()
	{
	}

	/**
	 * ********************************************************** Public methods **********************************************************
	 */

	/**
	 * Gets base context
	 */
	protected Context getContext()
	{
		return this.popupWindow.getContentView().getContext();
	}

	/**
	 * Gets arguments passed to popup
	 */
	protected Intent getArguments()
	{
		return this.arguments;
	}

	/**
	 * Sets onDismiss result
	 */
	protected void setResult(int resultCode, Intent resultData)
	{
		this.resultCode = resultCode;
		this.resultData = resultData;
	}

	/**
	 * Dismiss popup
	 */
	protected void dismiss()
	{
		this.popupWindow.dismiss();
	}

}
