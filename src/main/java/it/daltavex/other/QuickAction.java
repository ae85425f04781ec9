package it.daltavex.other;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup under the tapped row listing its ActionItems, one row each with icon and title. A tap on
 * a row closes the popup and tells the listener the row's position and the item's action id.
 */
public class QuickAction
{
	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	private ArrayList<ActionItem> ListaAzioni = new ArrayList<>();
	private OnActionItemClickListener Listener;
	private PopupWindow Popup;

	/**
	 * The popup is built at each show from the anchor's context, so an instance kept across a
	 * configuration change still shows in the current activity.
	 */
	public QuickAction(Context context)
	{
	}

	public void addActionItem(ActionItem action)
	{
		ListaAzioni.add(action);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener)
	{
		Listener = listener;
	}

	public void show(View anchor)
	{
		dismiss();

		Context ctx = anchor.getContext();
		float dens = ctx.getResources().getDisplayMetrics().density;
		int pad = (int) (12 * dens);

		LinearLayout Contenitore = new LinearLayout(ctx);
		Contenitore.setOrientation(LinearLayout.VERTICAL);

		// Rows tinted as pressable list items when the theme offers it.
		TypedValue sfondo = new TypedValue();
		boolean HaSfondo = ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, sfondo, true) && sfondo.resourceId != 0;

		for (int i = 0; i < ListaAzioni.size(); i++)
		{
			final int pos = i;
			final ActionItem item = ListaAzioni.get(i);

			TextView riga = new TextView(ctx);
			riga.setText(item.getTitle());
			riga.setTextColor(Color.BLACK);
			riga.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			riga.setGravity(Gravity.CENTER_VERTICAL);
			riga.setPadding(pad, pad, pad * 2, pad);
			riga.setCompoundDrawablePadding(pad);
			riga.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			if (HaSfondo)
				riga.setBackgroundResource(sfondo.resourceId);
			riga.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dismiss();
					if (Listener != null)
						Listener.onItemClick(QuickAction.this, pos, item.getActionId());
				}
			});

			Contenitore.addView(riga, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		Popup = new PopupWindow(Contenitore, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is needed for a touch outside the popup to close it.
		Popup.setBackgroundDrawable(ctx.getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
		Popup.setOutsideTouchable(true);
		Popup.showAsDropDown(anchor);
	}

	public void dismiss()
	{
		if (Popup != null)
		{
			if (Popup.isShowing())
				Popup.dismiss();
			Popup = null;
		}
	}
}
