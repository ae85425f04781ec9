package it.daltavex.baseclasses;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * ListPreference whose value is stored as an int, so readers can use getInt (WidgetTextSize,
 * FermateZoomTh). The entry values and android:defaultValue must be integers written as text.
 */
public class IntListPreference extends ListPreference
{
	public IntListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public IntListPreference(Context context)
	{
		super(context);
	}

	@Override
	protected boolean persistString(String value)
	{
		if (value == null)
			return false;
		
		return persistInt(Integer.parseInt(value));
	}

	/**
	 * Reads the stored int back as text for ListPreference; without a stored value the given
	 * default is returned as it is.
	 */
	@Override
	protected String getPersistedString(String defaultReturnValue)
	{
		if (!shouldPersist() || !getSharedPreferences().contains(getKey()))
			return defaultReturnValue;
		
		return String.valueOf(getPersistedInt(0));
	}
}
