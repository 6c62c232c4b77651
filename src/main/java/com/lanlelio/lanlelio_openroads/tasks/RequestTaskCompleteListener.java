package com.lanlelio.lanlelio_openroads.tasks;

/**
 * Listens for when a task has completed.
 * In the end, returns task-specific results.
 */
public interface RequestTaskCompleteListener {
	/**
	 * The upload task passes itself as sender, with its result string.
	 */
	public void OnComplete(Object sender, String result);
}
