/*
 * Callback through which HttpTask delivers its result, null on failure, along with the task's
 * context and name.
 */
package uk.co.torrino.app.woozthat.http;

import android.content.Context;

public interface HttpTaskResponse {
	public void httpTaskPostExecute(String result, Context context, String name);
}
