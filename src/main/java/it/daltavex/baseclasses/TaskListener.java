/*
 * Callback pair for a background task: progress values reported during the run, then the final
 * result once.
 */
package it.daltavex.baseclasses;

public interface TaskListener <Progress,Result>
{
	void onTaskProgress(Progress... values);
	void onTaskFinished(Result result);
}
