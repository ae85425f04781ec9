/*
 * A retained dialog fragment that runs a LoadFragmentToDo job on an AsyncTask while showing a wait
 * dialog, then hands the result or exception to a LoadFragmentListener. The job sets the dialog
 * text and reports progress through the LoadFragmentUtils it receives. When the task ends or the
 * dialog is cancelled, the fragment dismisses itself and calls the listener once, deferring that
 * to onResume if it finished while not resumed. Callers construct it with a FragmentManager and
 * job, call setListener, then Start; the listener is dropped whenever the view is destroyed and
 * must be set again.
 */
package it.daltavex.helpers;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.daltavex.atmmilano.R;
import it.daltavex.exceptions.TaskCanceledException;

public class LoadFragment <Params, Progress, Result> extends DialogFragment{

	
	// Operazioni da eseguire
		public interface LoadFragmentToDo<Params, Result> {
			public Result LoadData(Params Params, LoadFragmentUtils ProgUtil)throws Exception;
		}
		
		public interface LoadFragmentUtils<Progress> {
			public void setDialogText(String Testo); // Imposta il testo del dialog
			public void publishProgresso(Progress Progresso);
		}
		
		// Operazione completa
		public interface LoadFragmentListener<Result, Progress> {
			public void OnDataReady(Result Risultato); // Risultati dell'operazione
			public void OnLoadFailed(Exception Eccezione); // Errore
			public void OnProgress(Progress Prog);
		}
			
		
		TextView DescrProgresso;
		Result doResult=null;
		Exception doException=null;
		LoadFragmentToDo<Params, Result> Task;
		FragmentManager fMan;
		boolean Canc;
		String Desc;
		LoadFragmentListener<Result, Progress> Listener;
		AsyncTask<Params,Progress,Result> internalAsync;
		
		
		/** Costruttore vuoto per i fragment*/
		public LoadFragment(){}
		
		/**
		 * Not cancelable unless stated.
		 */
		public LoadFragment(FragmentManager FrMan, LoadFragmentToDo<Params, Result> ToDo){this(FrMan, ToDo,false);}
		
		/** Costruttore per i fragment CANCELABLE indica se ï¿½ possibile canceallare il dialog*/
		public LoadFragment(FragmentManager FrMan, LoadFragmentToDo<Params, Result> ToDo,boolean Cancelable) {
			this();
			this.Task=ToDo;
			this.fMan=FrMan;
			this.Canc=Cancelable;
			// The AsyncTask is built here, so an instance can run its job at most once.
			this.internalAsync=new AsyncTask<Params,Progress,Result>(){

				protected void onPostExecute(Result result) {
					doResult = result;
					startNotifyTaskFinished();
				}
				
				protected void onProgressUpdate(Progress... values) {
					// A null values array marks a text change from setDialogText. Real progress
					// goes to the listener only while resumed; otherwise it is dropped.
					if (values ==null && DescrProgresso != null)
						DescrProgresso.setText(Desc);
					if(values !=null && Listener!=null){
							if(isResumed())
							Listener.OnProgress(values[0]);
					}
				}
				
				@Override
				protected Result doInBackground(Params... params) {
					Result result = null;
					try {
						result = Task.LoadData(params[0],new LoadFragmentUtils<Progress>(){

							public void setDialogText(String Testo) {
								Desc=Testo;
								publishProgress((Progress[]) null);
							}

							public void publishProgresso(Progress Progresso) {
								if(Progresso !=null){
									publishProgress(Progresso);
								}
								
							}
							
						});
					} catch (Exception e) {
						// Keeps the first exception; the null result still reaches onPostExecute,
						// and Dismiss then reports the exception.
						if(doException ==null)
							doException=e;
						}
					return result;
				}

				
			};
			
		}
		
		private void startNotifyTaskFinished(){
			// When not resumed, clearing internalAsync lets onResume finish the job later.
			if (isResumed()){
				if (Listener != null)
					Dismiss();
			}
			internalAsync=null;
		}
		
		/** Imposta il listener all'esecuzione del task*/
		public void setListener(LoadFragmentListener<Result, Progress> Listener){
			if(Listener != null)
				this.Listener=Listener;
		}
		
		public void setIsCancelable(boolean Cancelable){
			Canc = Cancelable;
			if(!isRemoving())
				setCancelable(Canc);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Keeps the task, result and exception across configuration changes.
			setRetainInstance(true);
			super.onCreate(savedInstanceState);
			if(!isRemoving())
				setCancelable(Canc);
			// Recreated by the system through the empty constructor, the task was lost with the
			// process: it is reported as cancelled.
			if(Task == null)
				doException = new TaskCanceledException();
		}
		
		/** Avvia l'esecuzione del task*/
		public void Start(Params Parametri){
			// Start must follow setListener: without a listener the task is not executed.
			if (internalAsync != null && Listener !=null)
				internalAsync.execute(Parametri);
			show(fMan, "TaskFrag");
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_layout,container);
			getDialog().setTitle(R.string.dialog_wait);
			DescrProgresso=(TextView)view.findViewById(R.id.ProgressDialogText);
			
			setRetainInstance(true);
			
			getDialog().setCanceledOnTouchOutside(false);
			
			return view;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// cancel(true) means onPostExecute is not called, so this path delivers
			// TaskCanceledException itself.
			if (internalAsync !=null)
				internalAsync.cancel(true);
			doException = new TaskCanceledException();
			startNotifyTaskFinished();
			super.onCancel(dialog);
		}
		
		@Override
		public void onDestroyView() {
			Listener=null;
			// Clearing the dismiss message stops destroying the view on a configuration change
			// from dismissing the retained dialog.
			if(getDialog() != null && getRetainInstance())
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			if (internalAsync == null)
				Dismiss();
		}
		
		void Dismiss(){
			dismiss();
			// Listener is nulled afterwards, so each outcome is delivered at most once; an
			// exception takes precedence over the result.
			if(Listener!=null){
				if(doException !=null)
					Listener.OnLoadFailed(doException);
				else
					Listener.OnDataReady(doResult);
				Listener = null;
			}
		}
	
}
