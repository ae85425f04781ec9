/*
 * Shows one traffic notice passed under the "InfoTraffico" argument: its title, its expiry date
 * and an HTML body. The notice is read in onCreate and the views are filled in onViewCreated.
 */
package it.daltavex.atmmilano;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import it.daltavex.ATMApi.InfoTrafficoBase;

public class FragmentInfoTraffico extends Fragment {

	public InfoTrafficoBase Dati;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The instance is retained, so Dati survives configuration changes without the arguments
		// being reread.
		setRetainInstance(true);
		
		Dati = getArguments().getParcelable("InfoTraffico");
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.frag_infotraffico,container,false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		TextView Tit = (TextView) getView().findViewById(R.id.InfoTrafficoTitolo);
		Tit.setText(Dati.Titolo);
		
		TextView STit = (TextView) getView().findViewById(R.id.InfoTrafficoSottotitolo);
		// An empty expiry date is shown as " - " after the label.
		STit.setText(getActivity().getString(R.string.ServiceAlert_DataScadenza) + (Dati.DataScadenza.length() == 0 ? " - " : Dati.DataScadenza));
		
		WebView Testo = (WebView) getView().findViewById(R.id.InfoTrafficoWebView);
		
		// The HTML is loaded with a fixed base URL, so relative links and images in the text
		// resolve against that site.
		Testo.loadDataWithBaseURL("https://www.atm.it/", Dati.Testo, "text/html", "utf-8", null);
		
		
	}

}
