/*
 * Runs a caller-supplied DataLoaderParam's RetrieveData on a background thread and passes the list
 * to OnDataReady on the UI thread. While running, RetrieveData may call ReportObject, and
 * GetObject returns the latest reported value.
 */
package it.daltavex.helpers;

import android.os.AsyncTask;

import java.util.List;

public class DataLoader<T> extends AsyncTask<Void, Object, List<T>> {
	
	private DataLoaderParam<T> Par;
	private Object UltimoOggetto;
	
	public static interface DataLoaderParam<T> {
		
		public List<T> RetrieveData(DataLoader Loader);
		
		public void OnDataReady(List<T> data, DataLoader Loader);
		
	}

	@Override
	protected void onPostExecute(List<T> result) {
		
		Par.OnDataReady(result, this);
		
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		
		// Only the first value of each publish is kept, overwriting the previous one.
		UltimoOggetto = values[0];
		
	}


	@Override
	protected List<T> doInBackground(Void... params) {
		return Par.RetrieveData(this);
	}
	
	public DataLoader(DataLoaderParam<T> Param) {
		Par = Param;
	}
	
	public void Start() {
		
		// An AsyncTask executes once, so later Start calls do nothing.
		if (getStatus() == Status.PENDING) {
		
			execute();
		}
		
	}
	
	public void ReportObject(Object data) {
		
		publishProgress(data);
		
	}
	
	public Object GetObject() {
		return UltimoOggetto;
	}
	
	public void Stop() {
		
		if (getStatus() == Status.RUNNING) {
		
			cancel(true);
		}

	}

}
