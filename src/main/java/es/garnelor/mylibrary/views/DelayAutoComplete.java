package es.garnelor.mylibrary.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Extension of AppCompatAutoCompleteTextView that triggers the filtering/autocomplete request after a certain delay since the last
 * text change. Pending delayed requests are replaced by the newest one.
 */
public class DelayAutoComplete extends AppCompatAutoCompleteTextView
{
	/**
	 * Delay in milliseconds between the last text change and the actual filtering.
	 */
	private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;
	private static final int MESSAGE_TEXT_CHANGED = 100;

	private int               mAutoCompleteDelay   = DEFAULT_AUTOCOMPLETE_DELAY;
	private ProgressBar       mLoadingIndicator;
	/**
	 * The Handler belongs to the thread that builds the view, so the delayed filtering runs there.
	 * obtainMessage(what, obj) leaves arg1 at 0, so the key code passed on is always 0.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			DelayAutoComplete.super.performFiltering((CharSequence) msg.obj, msg.arg1);
		}
	};
	private boolean mIsSearchEnabled = true;

	public DelayAutoComplete(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Set the delay in milliseconds of the autocomplete delay after text change event.
	 * @param autoCompleteDelay
	 *        The delay in milliseconds
	 */
	public void setAutoCompleteDelay(int autoCompleteDelay)
	{
		mAutoCompleteDelay = autoCompleteDelay;
	}

	/**
	 * Sets the progress bar shown while filtering is pending.
	 * @param progressBar
	 *        The progress bar indicator of loading state
	 */
	public void setLoadingIndicator(ProgressBar progressBar)
	{
		mLoadingIndicator = progressBar;
	}
	
	@Override
	protected void performFiltering(CharSequence text, int keyCode)
	{
		// While search is disabled, text changes start no filtering and the loading indicator is
		// left as it is.
		if (mIsSearchEnabled)
		{
			if (mLoadingIndicator != null)
			{
				mLoadingIndicator.setVisibility(View.VISIBLE);
			}
			// Dropping the pending message first means only the latest text is filtered. For
			// example, three keystrokes 200 ms apart cause one filter, 750 ms after the last one.
			mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), mAutoCompleteDelay);
		}
	}
	
	public void setSearchEnabled(boolean isEnabled)
	{
		mIsSearchEnabled = isEnabled;
	}
	
	@Override
	public void onFilterComplete(int count)
	{
		// Filtering results arrived, so the pending-state indicator is hidden.
		if (mLoadingIndicator != null)
		{
			mLoadingIndicator.setVisibility(View.GONE);
		}
		super.onFilterComplete(count);
	}
}
