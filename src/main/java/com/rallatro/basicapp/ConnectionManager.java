/*
 * Sends JSON requests through a shared Apache HttpClient and PUTs raw image bytes through an
 * HttpURLConnection, running each on an AsyncTask so the calling thread does not wait on the
 * network. Each create method stores the caller's listener in connectionCompleteListner, builds
 * the request and then starts a task. The task copies that field when it is constructed, does the
 * network work in doInBackground, and in onPostExecute hands a parsed JsonElement or a
 * ServiceException to its copy. GET tasks go to the thread-pool executor, while the other methods
 * use plain execute. stopServices cancels the latest started tasks and clears the shared field, so
 * no pending result is delivered afterwards.
 */
package com.rallatro.basicapp;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Wraps one HttpClient with 60-second connect and read timeouts and runs each request on its own
 * AsyncTask. Each task reports to the listener its request was made with, and none reports once
 * stopServices has cleared connectionCompleteListner.
 */
public class ConnectionManager {

	/**
	 * Built once in the constructor and shared by every service task this manager starts.
	 */
	private HttpClient client;
	/**
	 * Only the most recently started service task and upload task are held, so stopServices can
	 * cancel those two but not earlier tasks that are still running.
	 */
	private DoServiceRequestAsync serviceAsyncOperation;
	private DoPhotoUploadAsync photoUploadAsyncOperation;
	/**
	 * Each create method assigns this before it builds its task, because the task captures the
	 * value at construction. Any cancellation or stopServices sets it to null, which keeps every
	 * pending task of this manager from reporting.
	 */
	private onConnectionCompleteListener connectionCompleteListner;

	/**
	 * Set only by createPutConnection and read by the upload task's progress updates.
	 */
	private ProgressBar progressBar;
	private Context mContext;

	/**
	 * A success can still carry a null response, as for a 204 reply or for any upload, so callers
	 * should check both arguments.
	 */
	public interface onConnectionCompleteListener {
		public void onConnectionComplete(JsonElement response,
				ServiceException error);
	}

	public ConnectionManager(Context context) {
		mContext = context;
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 60000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		// Requests run at the same time share the client, so its connections come from a pool.
		client = new DefaultHttpClient(new PoolingClientConnectionManager(), httpParameters);
	}

	/**
	 * imagePath is the full URL the bytes are PUT to, and byteArray is the whole request body. pb
	 * may be null, and then progress is not shown.
	 */
	public void createPutConnection(String imagePath, byte[] byteArray,
			ProgressBar pb, onConnectionCompleteListener lisner) {
		progressBar = pb;
		connectionCompleteListner = lisner;
		photoUploadAsyncOperation = new DoPhotoUploadAsync();
		photoUploadAsyncOperation.execute(imagePath, byteArray);
	}

	/**
	 * The listener is cleared only when at least one task has been started. cancel(true)
	 * interrupts the background thread, and AsyncTask then calls onCancelled instead of
	 * onPostExecute.
	 */
	public void stopServices() {
		if (serviceAsyncOperation != null) {
			connectionCompleteListner = null;
			serviceAsyncOperation.cancel(true);
		}
		if (photoUploadAsyncOperation != null) {
			connectionCompleteListner = null;
			photoUploadAsyncOperation.cancel(true);
		}
	}

	/**
	 * extraUrl is used as the whole request URI. Because this uses execute and not the thread
	 * pool, POSTs run on AsyncTask's default executor.
	 */
	public void createPostConnection(String extraUrl, String body,
			onConnectionCompleteListener create) {
		connectionCompleteListner = create;
		HttpPost httpPost = new HttpPost(extraUrl);
		// make message
		StringEntity entity = null;
		try {
			entity = new StringEntity(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		entity.setContentType("application/json");
		httpPost.setHeader("Content-Type", "application/json");
		httpPost.setHeader("ACCEPT", "application/json");
		httpPost.setEntity(entity);
		serviceAsyncOperation = new DoServiceRequestAsync();
		serviceAsyncOperation.execute(httpPost);
	}

	public void createPatchConnection(String patchUrl, String body,
			onConnectionCompleteListener patch) {
		connectionCompleteListner = patch;
		// HttpPatch is an HttpPost with its method name changed, so it can carry the same JSON
		// entity.
		HttpPatch httpPatch = new HttpPatch(patchUrl);
		// make message
		StringEntity entity = null;
		try {
			entity = new StringEntity(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		entity.setContentType("application/json");
		httpPatch.setHeader("Content-Type", "application/json");
		httpPatch.setHeader("ACCEPT", "application/json");
		httpPatch.setEntity(entity);
		serviceAsyncOperation = new DoServiceRequestAsync();
		serviceAsyncOperation.execute(httpPatch);
	}

	/**
	 * The caller's headers are set after the defaults, and setHeader replaces by name, so they can
	 * override Content-Type or ACCEPT. headers may be null.
	 */
	public void createGetConnection(HashMap<String, String> headers,
			String extraUrl, onConnectionCompleteListener get) {
		connectionCompleteListner = get;
		HttpGet httpGet = new HttpGet(extraUrl);
		httpGet.setHeader("Content-Type", "application/json");
		httpGet.setHeader("ACCEPT", "application/json");
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				httpGet.setHeader(header.getKey(), header.getValue());
			}
		}
		serviceAsyncOperation = new DoServiceRequestAsync();

		// GET requests run in parallel
		serviceAsyncOperation.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, httpGet);
	}

	/**
	 * A DELETE sends no body, only the JSON headers.
	 */
	public void createDeleteConnection(String extraUrl,
			onConnectionCompleteListener delete) {
		connectionCompleteListner = delete;
		HttpDelete httpDelete = new HttpDelete(extraUrl);
		httpDelete.setHeader("Content-Type", "application/json");
		httpDelete.setHeader("ACCEPT", "application/json");
		serviceAsyncOperation = new DoServiceRequestAsync();
		serviceAsyncOperation.execute(httpDelete);
	}

	/**
	 * Results are kept in fields because doInBackground returns Void, and onPostExecute reads them
	 * on the UI thread.
	 */
	private class DoServiceRequestAsync extends
			AsyncTask<HttpUriRequest, Integer, Void> {

		JsonElement response;
		ServiceException error;
		/**
		 * This is evaluated when the create method constructs the task, after it has assigned the
		 * shared field.
		 */
		onConnectionCompleteListener listener = connectionCompleteListner;

		@Override
		protected void onCancelled() {
			// Clearing the shared field here also drops the results of any other task this manager
			// has started.
			connectionCompleteListner = null;
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(HttpUriRequest... params) {
			// Execute the HTTP request
			HttpResponse serviceResponse = null;
			try {
				// HttpPatch extends HttpPost, so without this exclusion a PATCH would match this
				// branch and then the PATCH branch too, and would be sent twice.
				if (params[0] instanceof HttpPost && !(params[0] instanceof HttpPatch)) {
					serviceResponse = client
							.execute((HttpPost) params[0]);
				}
				if (params[0] instanceof HttpPatch) {
					serviceResponse = client
							.execute((HttpPatch) params[0]);
				}

				if (params[0] instanceof HttpGet) {
					serviceResponse = client
							.execute((HttpGet) params[0]);
				}

				if (params[0] instanceof HttpDelete) {
					serviceResponse = client
							.execute((HttpDelete) params[0]);
				}

				int serverResponseCode = serviceResponse.getStatusLine()
						.getStatusCode();
				String serverResponseMessage = serviceResponse.getStatusLine()
						.getReasonPhrase();

				// The accepted range is 200 to 300 inclusive. For example, a 404 yields a
				// ServiceException with the reason phrase and code 404, and response stays null.
				if (!(serverResponseCode >= 200 && serverResponseCode <= 300)) {
					// The body is read to the end so that the connection goes back to the pool.
					EntityUtils.consume(serviceResponse.getEntity());
					error = new ServiceException(
							serverResponseMessage, serverResponseCode);
				} else {
					// A 204 reply has no body to read, so response and error both stay null.
					if (serverResponseCode != 204) {
						// Get the response entity
						BufferedReader bufferReader = new BufferedReader(
								new InputStreamReader(serviceResponse
										.getEntity().getContent(), "UTF-8"));
						StringBuilder stringBuilderResponse = new StringBuilder();
						String line;
						// readLine drops the line breaks, and since JSON needs no whitespace
						// between tokens, the joined text still parses.
						while ((line = bufferReader.readLine()) != null) {
							stringBuilderResponse.append(line);
						}
						// build json object from string
						try {
							// A body that is not JSON becomes an error with code -1001.
							response = new JsonParser()
									.parse(stringBuilderResponse.toString());

						} catch (Exception e) {
							error = new ServiceException(
									e.getMessage(),
									-1001);
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				response = null;
				// ClientProtocolException is a subclass of IOException, so it has to be caught
				// before the general catch below. A message containing "timed out" is swapped for
				// the user-facing timeout text.
				if (e.getMessage().contains("timed out"))
					error = new ServiceException(
							"Connection timed out. Please check your internet connection.",
							-1001);
				else
					error = new ServiceException(
							e.getMessage(), -1001);
			} catch (IOException e) {
				e.printStackTrace();
				response = null;
				// Every other I/O failure, including the 60-second connect and read timeouts, is
				// reported as a timeout with code -1001.
				error = new ServiceException(
						"Connection timed out. Please check your internet connection.",
						-1001);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			// The listener is the one this request was made with. If stopServices cleared the
			// shared field, nobody gets the result.
			if (connectionCompleteListner != null && listener != null)
				listener.onConnectionComplete(response, error);
			super.onPostExecute(args);
		}
	}

	/**
	 * Only the method name on the request line changes; the URI, headers and entity handling come
	 * from HttpPost.
	 */
	public class HttpPatch extends HttpPost {
		public final static String METHOD_PATCH = "PATCH";

		public HttpPatch(String url) {
			super(url);
		}

		@Override
		public String getMethod() {
			return METHOD_PATCH;
		}
	}

	/**
	 * Uploads over its own HttpURLConnection instead of the shared client and publishes percentage
	 * progress to progressBar.
	 */
	private class DoPhotoUploadAsync extends AsyncTask<Object, Integer, Void> {

		JsonElement response = null;
		ServiceException error = null;
		onConnectionCompleteListener listener = connectionCompleteListner;

		@Override
		protected void onCancelled() {
			connectionCompleteListner = null;
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Object... params) {
			String imagePath = (String) params[0];
			byte[] byteArray = (byte[]) params[1];
			// The body is written in chunks of at most 2000 bytes, with one progress update per
			// chunk.
			int maxBufferSize = 2000;
			HttpURLConnection conn = null;
			try {
				ByteArrayInputStream fileInputStream = new ByteArrayInputStream(
						byteArray);
				URL url = new URL(imagePath);

				// Open a HTTP connection to the URL
				conn = (HttpURLConnection) url
						.openConnection();
				// Allow Inputs
				conn.setDoInput(true);
				// Allow Outputs
				conn.setDoOutput(true);
				// Don't use a cached copy.
				conn.setUseCaches(false);
				// Use a put method.
				conn.setRequestMethod("PUT");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "image/png");
				// The blob-type header tells the storage service to create a block blob from the
				// body.
				conn.addRequestProperty("x-ms-blob-type", "BlockBlob");
				// The length is announced up front and the body is streamed without being
				// buffered, so exactly byteArray.length bytes have to be written.
				conn.setFixedLengthStreamingMode(byteArray.length);
				DataOutputStream dos = new DataOutputStream(
						conn.getOutputStream());

				// For a ByteArrayInputStream, available is the count of unread bytes. An empty
				// array therefore gives a buffer of size 0, the first read returns 0, and the loop
				// never runs.
				int bytesAvailable = fileInputStream.available();

				int bytesRead, bytesWritten = 0;
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];
				int totalBytes = byteArray.length;
				// write the bytes in chunks, reporting progress
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				// Once no bytes remain, bufferSize becomes 0, and a read of length 0 returns 0,
				// which ends the loop.
				while (bytesRead > 0) {
					dos.write(buffer, 0, bufferSize);
					bytesWritten += bytesRead;
					bytesAvailable = fileInputStream.available();
					// For example, a 5000-byte array is read as 2000, 2000 and 1000 bytes and
					// publishes 40, 80 and then 100.
					publishProgress((bytesWritten * 100) / totalBytes);
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}
				// This call blocks until the server has answered the upload.
				int serverResponseCode = conn.getResponseCode();
				String serverResponseMessage = conn.getResponseMessage();

				if (!(serverResponseCode >= 200 && serverResponseCode <= 300)) {
				
					error = new ServiceException(
							serverResponseMessage, serverResponseCode);
				}
				// close the streams //
				fileInputStream.close();
				dos.flush();
				dos.close();

			} catch (Exception ex) {
				// Any exception, from a malformed URL to a write failure, is reported with its
				// localized message and code -1001.
				error = new ServiceException(ex.getLocalizedMessage(),
						-1001);
			} finally {
				// Releases the connection, and its output stream when writing failed.
				if (conn != null)
					conn.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			// As in the service task, the captured listener is called only while the shared field
			// has not been cleared.
			if (connectionCompleteListner != null && listener != null)
				listener.onConnectionComplete(response, error);
			super.onPostExecute(args);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// This runs on the UI thread. A caller that passed no ProgressBar just gets no
			// updates.
			if (progressBar != null)
				progressBar.setProgress(values[0]);
		}
	}

}
