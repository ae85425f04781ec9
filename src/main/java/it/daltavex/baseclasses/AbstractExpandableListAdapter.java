package it.daltavex.baseclasses;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import it.daltavex.atmmilano.R;

/**
 * List adapter whose rows open and close a part of themselves. The row comes from getListView;
 * its expandable_toggle_button opens or closes its expandable view. The state is kept per
 * position, so it survives the recycling of the rows.
 */
public abstract class AbstractExpandableListAdapter extends BaseAdapter implements SectionIndexer
{
	/**
	 * Positions the user opened (true) or closed (false). A position not in here takes
	 * getExpandableDefaultOpened.
	 */
	private SparseBooleanArray Aperti = new SparseBooleanArray();

	public abstract View getListView(int Position, View ConvView, ViewGroup parent);

	public abstract boolean getExpandableDefaultOpened();

	/**
	 * Called with the row when its button opens it. Does nothing unless overridden.
	 */
	public void OnExpandButtonClicked(View parent)
	{
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final View rowView = getListView(position, convertView, parent);
		final View Toggle = rowView.findViewById(R.id.expandable_toggle_button);
		final View Expandable = rowView.findViewById(R.id.expandable);

		if (Toggle == null || Expandable == null)
			return rowView;

		// A row whose button the subclass hid has nothing to open.
		ImpostaAperto(Toggle, Expandable, Toggle.getVisibility() == View.VISIBLE && isAperto(position));

		Toggle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean Aperto = !isAperto(position);
				Aperti.put(position, Aperto);
				ImpostaAperto(Toggle, Expandable, Aperto);
				if (Aperto)
					OnExpandButtonClicked(rowView);
			}
		});

		return rowView;
	}

	private boolean isAperto(int position)
	{
		return Aperti.get(position, getExpandableDefaultOpened());
	}

	private void ImpostaAperto(View Toggle, View Expandable, boolean Aperto)
	{
		Expandable.setVisibility(Aperto ? View.VISIBLE : View.GONE);
		if (Toggle instanceof DaltavexImageView)
			((DaltavexImageView) Toggle).SetCollapsed(!Aperto);
	}

	// No index unless a subclass gives one.
	@Override
	public Object[] getSections()
	{
		return null;
	}

	@Override
	public int getPositionForSection(int section)
	{
		return 0;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		return 0;
	}
}
