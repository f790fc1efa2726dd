/*
 * Runs one HTTP GET or POST off the main thread and hands the body of a 200 response, or null for
 * any other outcome, to an HttpTaskResponse delegate on the main thread. A caller builds the task
 * with a delegate, a context, a method and a name, calls setPostData before execute when posting,
 * and passes the URL as the first execute argument. doInBackground builds a new client with
 * 10-second connect and read timeouts on each run. onPostExecute forwards the result with the
 * stored context and name, so one delegate can tell several requests apart.
 */
package uk.co.torrino.app.woozthat.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

import uk.co.torrino.app.woozthat.utility.Constants;

public class HttpTask extends AsyncTask<String, String, String> implements Constants {

    /**
     * Milliseconds allowed to open the connection, applied in doInBackground.
     */
    private final static int CONNECTION_TIMEOUT = 10000;
    /**
     * Milliseconds a read may wait for data before the request fails with a timeout.
     */
    private final static int SOCKET_TIMEOUT = 10000;
    public static final String GET = "GET";
    public static final String POST = "POST";
    private HttpTaskResponse responseDelegate = null;
    private Context context = null;
    private String method = null;
    private String postData = null;
    private String name = null;

    /**
     * @param responseDelegate HttpTaskResponse
     * @param context          Context
     * @param method           String
     * @param name             String
     */
    public HttpTask(HttpTaskResponse responseDelegate, Context context, String method, String name) {
        Log.v("AppLog", "HttpTask()");
        this.responseDelegate = responseDelegate;
        this.context = context;
        this.method = method;
        this.name = name;
    }


    /**
     * Only uri[0] is used as the request URL; any further arguments are ignored.
     */
    @Override
    protected String doInBackground(String... uri) {
        Log.d("AppLog", "doInBackground start [" + method + "] uri [" + (uri==null?"null":uri[0]) + "] data [" + (postData==null?"null":postData) + "]");
        String responseString = null;
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpResponse response = null;
        try {
            // method is compared with equals, so it must be non-null and match GET or POST
            // exactly.
            if (method.equals(GET)) {
                response = httpClient.execute(new HttpGet(uri[0]));
            } else if (method.equals(POST)) {
                HttpPost httpPost = new HttpPost(uri[0]);

                // The body is postData encoded as UTF-8 and labelled as JSON, so setPostData must
                // be called before execute.
                StringEntity entity = new StringEntity(postData, HTTP.UTF_8);
                entity.setContentType("application/json;charset=UTF-8");
                entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8"));
                httpPost.setEntity(entity);

                response = httpClient.execute(httpPost);

            }
            StatusLine statusLine = response.getStatusLine();
            System.out.println("Status Code " + statusLine.getStatusCode());
            // Only status 200 yields a body; a 201 or a 204, for example, takes the else branch
            // and ends with a null result.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                Log.d("AppLog", "Received status code OK");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                responseString = out.toString();
            } else {
                Log.d("AppLog", "Received status code " + statusLine.getStatusCode());
                //Closes the connection.
                response.getEntity().getContent().close();
                // The status is turned into an exception so that the shared catch block logs it
                // and the result stays null.
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (Exception e) {
            // Any failure, such as a timeout, an unknown host or the exception above, ends here
            // and leaves responseString null, which the delegate receives as the failure signal.
            Log.d("AppLog", Log.getStackTraceString(e));
        } finally {
            // Runs after both success and failure, releasing the connections of the client built
            // for this run.
            httpClient.getConnectionManager().shutdown();
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("AppLog", "Download completed. result: " + result);
        super.onPostExecute(result);
        // Runs on the main thread after doInBackground; the context and name are the ones given to
        // the constructor.
        responseDelegate.httpTaskPostExecute(result, context, name);
    }

    /**
     * Holds the JSON text sent as the POST body; it is only read by doInBackground.
     */
    public void setPostData(String postData) {
        this.postData = postData;
    }


}
