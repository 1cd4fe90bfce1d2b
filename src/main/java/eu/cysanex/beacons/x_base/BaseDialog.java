package eu.cysanex.beacons.x_base;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Lifecycle: onCreateView inflates the layout, then onActivityCreated runs linkUI, init, setData
 * and setActions in that order, each seeing the previous step's work.
 */
public abstract class BaseDialog extends DialogFragment
{
	/**
	 * ********************************************************** Fields & Members **********************************************************
	 */
	protected ViewHolder views;  // links to layout views
	private OnResultListener onResultListener;   // interface to return onDismiss result
	private int resultCode = Activity.RESULT_CANCELED;  // onDismiss result code
	private Intent resultData;  // onDismiss result data
	protected BaseActivity parentActivity;

	/**
	 * ********************************************************** Constructors & Bootstrap methods **********************************************************
	 */

	public BaseDialog(OnResultListener onResultListener)
	{
		this.onResultListener = onResultListener;
	}

	/**
	 * The system recreates fragments through this no-argument constructor, so a recreated dialog
	 * has no listener and reports no result.
	 */
	public BaseDialog()
	{
		this(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Must run before the dialog's content is set, which happens after onCreateView returns.
		this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A layout id of -1 means no view, which leaves getView() null for linkUI.
		return (this.getLayoutResId() != -1) ? inflater.inflate(this.getLayoutResId(), container, false) : null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		this.parentActivity = (BaseActivity) this.getActivity();
		this.linkUI();
		this.init();
		this.setData();
		this.setActions();
	}

	/**
	 * Retrieves layout view handlers
	 */
	protected void linkUI()
	{
		this.views = new ViewHolder(this.getView());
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

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Fires on every detach. resultCode stays RESULT_CANCELED unless setResult was called.
		if (this.onResultListener != null) this.onResultListener.onResult(this.resultCode, this.resultData);
	}

	/**
	 * Sets onDismiss result
	 */
	protected void setResult(int resultCode, Intent resultData)
	{
		this.resultCode = resultCode;
		this.resultData = resultData;
	}

	protected abstract int getLayoutResId();

}
