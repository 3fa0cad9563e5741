/*
 * Sends gzip-compressed JSON POST requests to the server and reads the replies, either as static
 * calls that block the calling thread or through this AsyncTask. The settings and rules downloads
 * each keep the last ETag in a static field and send it back as If-None-Match, so a 304 reply
 * yields null until clearETags resets them. Several upload helpers build a JSON body, fill it
 * through appendCommonFields with location, device and license data, and hand it to uploadData or
 * uploadTestResult, which report true only for HTTP 200 with errorCode 0. Instance methods instead
 * pass a URL and body to execute, whose doInBackground posts them through postGzipRequest and
 * stores a status Message in resultMessage.
 */
package net.torrerio.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import net.torrerio.data.BinaryExtractor;
import net.torrerio.scheduler.AlarmScheduler;
import net.torrerio.domain.AppInfoProvider;
import net.torrerio.domain.DeviceInfoProvider;
import net.torrerio.manager.ConfigManager;
import net.torrerio.manager.TorrerioPreferences;
import net.torrerio.service.TorrerioService;
import net.torrerio.utils.ApiConfig;
import net.torrerio.utils.DeviceUtils;
import net.torrerio.utils.NetworkTypeDetector;
import net.torrerio.utils.network.TraceContainer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides functionality to execute asynchronously communication
 * operations with the server.
 */
public class APITask extends AsyncTask<Object, String, String> implements DialogInterface.OnCancelListener {
	// Request token sent in the "tldsc" header
	private static final String HASH = "YOUR_TLDSC_TOKEN";

	/**
	 * Outcome of the background request. In what, 1001 means success, 9001 a non-200 status or
	 * other error, 9002 a protocol or I/O error and 9003 a cancellation; obj carries the body or
	 * the error text.
	 */
	private Message resultMessage = null;

	/**
	 * Last ETag from a 200 settings reply. It is static, so all instances share it, and every
	 * later downloadSettings call sends it as If-None-Match until clearETags.
	 */
	private static String eTag = null;
	/**
	 * Same role for the rules download. It is kept separate, so a settings ETag is never sent to
	 * the rules endpoint.
	 */
	private static String rulesETag = null;

	/**
	 * Null with the no-argument constructor; postGzipRequest then skips both callbacks.
	 */
	private ResponseListener responseListener;

	public interface ResponseListener {

		/**
		 * Receives the errorCode field of a 200 reply and runs inside postGzipRequest on the
		 * background thread.
		 */
		void onErrorCode(int errorCode);

		/**
		 * Called when the request throws, including when a 200 body isn't JSON or lacks errorCode;
		 * it is not called for a non-200 status.
		 */
		void onFailure();
	}

	public APITask() {
	}

	public APITask(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	/**
	 * This method provides functionality that is used to retrieve device
	 * settings from the server which are used for configuring SDK.
	 * 
	 * @param context
	 * @param deviceID
	 * @param lat
	 *            Latitude
	 * @param lon
	 *            Longitude
	 * @param altitude
	 *            Altitude
	 * @param locationSpeed
	 *            Location speed
	 * @param licenseKey
	 *            License key of the device
	 * @param licenseKeys
	 *            Additional license information that will be used for
	 *            differentiation
	 * @return String Response
	 */
	public static String downloadSettings(Context context, String deviceID, double lat, double lon, double altitude, double locationSpeed, String licenseKey, HashMap<String, String> licenseKeys) {
		// Does the network exchange on the calling thread, with 30000 ms for connecting and 30000
		// ms for each read. Returns the body text on 200 and null on 304, because the server holds
		// nothing newer than eTag. Any other status, or any exception caught below, also leaves
		// responseText null.
		String responseText = null;
		String parameters = "";
		HttpClient httpClient = null;
		try {
			parameters = createSettingsParameters(context, deviceID, lat, lon, altitude, locationSpeed, licenseKey, licenseKeys);

			// BinaryExtractor gzip-compresses the JSON body, and the Content-Encoding header tells
			// the server to inflate it.
			ByteArrayEntity entity = new ByteArrayEntity(BinaryExtractor.compress(parameters));
			HttpPost postRequest = new HttpPost(BinaryExtractor.prepareUrl(ApiConfig.baseUrl + "w/device/parameterlist"));
			postRequest.addHeader("Content-Encoding", "gzip");
			postRequest.addHeader("tldsc", HASH);

			// Makes the request conditional: a matching ETag lets the server answer 304 with no
			// body.
			if (eTag != null) {
				postRequest.addHeader("If-None-Match", eTag);
			}

			postRequest.setEntity(entity);

			// Create a new HttpClient and Post Header
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse response = httpClient.execute(postRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				// eTag header
				Header header = response.getFirstHeader("ETag");
				// The ETag is updated only when a 200 carries one, so a reply without it keeps the
				// earlier value.
				if (header != null) {
					String tempEtag = header.getValue();
					if (tempEtag != null) {
						eTag = tempEtag;
					}
				}

				HttpEntity entity1 = response.getEntity();
				// Exact, case-insensitive match: APPLICATION/GZIP is inflated, while any other
				// type, such as application/json, is read as UTF-8 text.
				if ("application/gzip".equalsIgnoreCase(entity1.getContentType().getValue())) {
					responseText = BinaryExtractor.decompress(EntityUtils.toByteArray(entity1));
				} else {
					responseText = EntityUtils.toString(entity1, "UTF-8");
				}
			} else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				if ("prod".equals("demo")) {
					JSONObject demoJson = new JSONObject();
					demoJson.put("errorCode", "0");
					demoJson.put("http response", "304");
					demoJson.put("message", "this response is created by device for information. Original response does not have a body.");

					AlarmScheduler.logDemoRequest(context, ApiConfig.baseUrl + "w/device/parameterlist", parameters, demoJson.toString());
				}
				return null;

			} else {
				String.valueOf(statusCode);
			}
		} catch (Exception ex) {
		} finally {
			// A new client is created on each call, so its connection manager is shut down here on
			// every path once a client exists.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		if ("prod".equals("demo")) {
			AlarmScheduler.logDemoRequest(context, ApiConfig.baseUrl + "w/device/parameterlist", parameters, responseText == null ? "" : responseText);

		}
		return responseText;
	}

	/**
	 * This method provides functionality that is used to retrieve the event
	 * rules from the server.
	 * 
	 * @param context
	 * @param parameters
	 *            Request parameters
	 * @return String Rules
	 */
	public static String downloadRules(Context context, String parameters) {
		// Works like downloadSettings, but posts the caller's ready-made parameters string to the
		// event list endpoint and tracks rulesETag. On 304 the early return still hands back a
		// null responseText, so the result is null for 304, for other statuses and for exceptions.
		String responseText = null;
		HttpClient httpClient = null;
		try {
			ByteArrayEntity entity = new ByteArrayEntity(BinaryExtractor.compress(parameters));
			HttpPost postRequest = new HttpPost(BinaryExtractor.prepareUrl(ApiConfig.baseUrl + "w/device/eventlist"));
			postRequest.addHeader("Content-Encoding", "gzip");
			postRequest.addHeader("tldsc", HASH);

			if (rulesETag != null) {
				postRequest.addHeader("If-None-Match", rulesETag);
			}

			postRequest.setEntity(entity);

			// Create a new HttpClient and Post Header
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse response = httpClient.execute(postRequest);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				// eTag header
				Header header = response.getFirstHeader("ETag");
				if (header != null) {
					String tempEtag = header.getValue();
					if (tempEtag != null) {
						rulesETag = tempEtag;
					}
				}

				HttpEntity entity1 = response.getEntity();
				if ("application/gzip".equalsIgnoreCase(entity1.getContentType().getValue())) {
					responseText = BinaryExtractor.decompress(EntityUtils.toByteArray(entity1));
				} else {
					responseText = EntityUtils.toString(entity1, "UTF-8");
				}
			} else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				if ("prod".equals("demo")) {
					JSONObject demoJson = new JSONObject();
					demoJson.put("errorCode", "0");
					demoJson.put("http response", "304");
					demoJson.put("message", "this response is created by device for information. Original response does not have a body.");

					AlarmScheduler.logDemoRequest(context, ApiConfig.baseUrl + "w/device/eventlist", parameters, demoJson.toString());

				}
				return responseText;

			} else {
				String.valueOf(statusCode);
			}
		} catch (Exception ex) {
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		if ("prod".equals("demo")) {
			AlarmScheduler.logDemoRequest(context, ApiConfig.baseUrl + "w/device/eventlist", parameters, responseText);
		}
		return responseText;
	}

	/**
	 * This method is used as a helper to create device setting parameters
	 * required by SDK.
	 * 
	 * @param deviceID
	 *            Device unique identification
	 * @param lat
	 *            Latitude
	 * @param lon
	 *            Longitude
	 * @param locationSpeed
	 *            Location speed
	 * @return JSON string of the settings request
	 */
	public static String createSettingsParameters(Context context, String deviceID, double lat, double lon, double altitude, double locationSpeed, String licenseKey, HashMap<String, String> licenseKeys) {
		// Every field is put inside one try whose catch absorbs any exception, so a failure stops
		// the filling but still returns the fields put so far. For example, a NaN lat makes
		// org.json throw at that put, leaving only batteryLevel, command and deviceID.
		JSONObject postLocations = new JSONObject();
		try {
			postLocations.put("batteryLevel", DeviceUtils.getBatteryLevel(context));
			postLocations.put("command", "get_settings");
			postLocations.put("deviceID", deviceID);
			postLocations.put("lat", lat);
			postLocations.put("licenseKey", licenseKey);
			postLocations.put("lon", lon);
			// Altitude and speed are added only when the config allows location details; lat and
			// lon are sent either way.
			if (ConfigManager.getInstance().locationDetailsEnabled) {
				postLocations.put("altitude", altitude);
				postLocations.put("locationSpeed", locationSpeed);
			}
			// The address list is read by position: index 0 is the state, 1 the city and 2 the
			// postal code. Empty entries are left out of the JSON.
			List<String> region = BinaryExtractor.getAddressParts(context, lat, lon);
			if (region != null && region.size() > 0) {
				if (!TextUtils.isEmpty(region.get(0))) {
					postLocations.put("state", region.get(0));
				}
				if (!TextUtils.isEmpty(region.get(1))) {
					postLocations.put("city", region.get(1));
				}
				if (!TextUtils.isEmpty(region.get(2))) {
					postLocations.put("postalCode", region.get(2));
				}
			}
			postLocations.put("sdkVersion", "2.7.3");
			postLocations.put("preferredNetworkMode", DeviceUtils.getPreferredNetworkMode(context));
			postLocations.put("dataConnectionType", NetworkTypeDetector.getConnectionType().name());
			DeviceInfoProvider.getInstance().appendBasicJson(postLocations);
			AppInfoProvider.getInstance().appendBasicJson(postLocations);

			// Only the map's values are sent, in HashMap iteration order, and the keys are
			// dropped. For example, {a=K1, b=K2} becomes ["K1","K2"] in either order.
			if (licenseKeys != null) {
				JSONArray licensesArray = new JSONArray();

				Set<String> keys = licenseKeys.keySet();

				for (String lk : keys)
					licensesArray.put(licenseKeys.get(lk));

				postLocations.put("licenseKeys", licensesArray);
			}
		} catch (Exception ex) {
		}
		return postLocations.toString();
	}

	/**
	 * This method is used to upload network speed test results to the
	 * server.
	 * 
	 * @param context
	 * @param parameters
	 * @return
	 */
	public static boolean uploadSpeedData(Context context, String toUrl, String parameters) {
		// Unlike the other senders, this uses HttpURLConnection and opens toUrl as given, without
		// prepareUrl. Returns true only when the status is 200 and the reply JSON has errorCode 0;
		// any other status, an unparsable reply or any exception leaves result false.
		boolean result = false;

		HttpURLConnection httpConnection = null;

		BufferedReader inputStream = null;

		String recievedData = "";

		try {
			byte[] dataToSend = BinaryExtractor.compress(parameters);
			String.valueOf(dataToSend.length);
			httpConnection = (HttpURLConnection) new URL(toUrl).openConnection();
			httpConnection.addRequestProperty("Content-Encoding", "gzip");
			httpConnection.addRequestProperty("tldsc", HASH);
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + HASH);
			httpConnection.setConnectTimeout(30000);
			httpConnection.setReadTimeout(30000);
			httpConnection.setDoOutput(true);
			httpConnection.connect();

			OutputStream out = httpConnection.getOutputStream();
			// The whole compressed body is written before getResponseCode, which waits for the
			// server's reply.
			out.write(dataToSend);
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				// getContentType returns the raw header value, so only an exact gzip type is
				// inflated straight from the stream.
				if ("application/gzip".equalsIgnoreCase(httpConnection.getContentType())) {
					recievedData = BinaryExtractor.decompress(httpConnection.getInputStream());
				} else {
					// Lines are joined without their line breaks; JSON treats newlines between
					// tokens as whitespace, so parsing is unaffected.
					inputStream = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), "UTF-8"));

					String line;

					StringBuilder sb = new StringBuilder();
					recievedData = "";
					while ((line = inputStream.readLine()) != null)
						sb.append(line);

					recievedData = sb.toString();
				}

				int srvErrorCode = new JSONObject(recievedData).getInt("errorCode");
				if (srvErrorCode == 0) {
					result = true;
				} else {
					result = false;
				}
			}

			else {

			}

		} catch (Exception ex) {
		} finally {
			// Closes the response streams. getInputStream can throw here, and the IOException
			// catch absorbs it.
			try {
				if (httpConnection != null && httpConnection.getInputStream() != null)
					httpConnection.getInputStream().close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if ("prod".equals("demo")) {
			AlarmScheduler.logDemoRequest(context, toUrl, parameters, recievedData);
		}

		return result;
	}

	/**
	 * General upload used by several helpers. It posts the gzip body to toUrl with 20000 ms
	 * connect and read timeouts. It returns true only for HTTP 200 whose JSON has errorCode 0:
	 * {"errorCode":0} gives true, {"errorCode":4} gives false, and a body without errorCode throws
	 * JSONException inside the try, which also ends in false.
	 */
	public static boolean uploadData(Context context, String toUrl, String parameters) {
		boolean result = false;

		String recievedData = "";
		HttpClient httpClient = null;
		try {
			byte[] dataToSend = BinaryExtractor.compress(parameters);
			String.valueOf(dataToSend.length);
			ByteArrayEntity entity = new ByteArrayEntity(dataToSend);
			HttpPost httpPost = new HttpPost(BinaryExtractor.prepareUrl(toUrl));
			httpPost.addHeader("Content-Encoding", "gzip");
			httpPost.addHeader("tldsc", HASH);
			httpPost.setEntity(entity);

			// Create a new HttpClient and Post Header
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established. 20sec
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				HttpEntity entity1 = response.getEntity();
				if ("application/gzip".equalsIgnoreCase(entity1.getContentType().getValue())) {
					recievedData = BinaryExtractor.decompress(EntityUtils.toByteArray(entity1));
				} else {
					recievedData = EntityUtils.toString(entity1, "UTF-8");
				}

				int srvErrorCode = new JSONObject(recievedData).getInt("errorCode");
				if (srvErrorCode == 0) {
					result = true;
				}
			} else {

			}

		} catch (Exception ex) {

		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		if ("prod".equals("demo")) {
			AlarmScheduler.logDemoRequest(context, toUrl, parameters, recievedData);
		}
		return result;
	}

	/**
	 * Same flow as uploadData, but the push-token path is appended to the baseUrl argument rather
	 * than to ApiConfig, so the caller chooses the server.
	 */
	public static boolean registerForPushNotification(Context context, String baseUrl, String parameters) {
		boolean result = false;

		String recievedData = "";
		String toUrl = baseUrl + "w/device/pntoken";

		HttpClient httpClient = null;
		try {
			ByteArrayEntity entity = new ByteArrayEntity(BinaryExtractor.compress(parameters));
			HttpPost httpPost = new HttpPost(BinaryExtractor.prepareUrl(toUrl));
			httpPost.addHeader("Content-Encoding", "gzip");
			httpPost.addHeader("tldsc", HASH);
			httpPost.setEntity(entity);

			// Create a new HttpClient and Post Header
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				HttpEntity entity1 = response.getEntity();
				if ("application/gzip".equalsIgnoreCase(entity1.getContentType().getValue())) {
					recievedData = BinaryExtractor.decompress(EntityUtils.toByteArray(entity1));
				} else {
					recievedData = EntityUtils.toString(entity1, "UTF-8");
				}

				int srvErrorCode = new JSONObject(recievedData).getInt("errorCode");
				if (srvErrorCode == 0) {
					result = true;
				}
			} else {

			}

		} catch (Exception ex) {

		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		if ("prod".equals("demo")) {
			AlarmScheduler.logDemoRequest(context, toUrl, parameters, recievedData);
		}

		return result;
	}

	/**
	 * An empty pingResults list sends nothing and returns false. Otherwise the samples, their
	 * average and their count go to uploadTestResult with the common fields. A JSONException while
	 * building the body also ends in false.
	 */
	public static boolean uploadPingTestResults(Context context, String pingUrl, ArrayList<Double> pingResults, double averagePingDelay, int sampleCount, int testType, String transactionID) {
		boolean success = false;
		try {
			JSONArray speedArray = new JSONArray();

			for (Double speed : pingResults)
				speedArray.put(speed.doubleValue());

			if (speedArray.length() > 0) {
				JSONObject postLocations = new JSONObject();
				postLocations.put("command", "save_speed_test_result");
				postLocations.put("pingResults", speedArray);
				postLocations.put("pingUrl", pingUrl);
				postLocations.put("averagePingDelay", averagePingDelay);
				postLocations.put("sampleCount", sampleCount);
				postLocations.put("testType", testType);

				// When transactionID is null, the transactionId key is left out rather than sent
				// as a null value.
				if (transactionID != null)
					postLocations.put("transactionId", transactionID);

				appendCommonFields(context, postLocations);

				success = uploadTestResult(context, postLocations);
			} else
				success = false;
		} catch (JSONException ex) {

		}

		return success;
	}

	/**
	 * Each hop becomes an object with its address, host, time and TTL. With no hops, no request is
	 * made and the result is false.
	 */
	public static boolean uploadTraceRouteTestResults(Context context, String traceUrl, List<TraceContainer> traceResults, int testType, String transactionID) {
		boolean success = false;

		try {
			JSONArray tracesArray = new JSONArray();

			for (TraceContainer trace : traceResults) {
				JSONObject traceObj = new JSONObject();
				traceObj.put("ipAddress", trace.getIp());
				traceObj.put("hostname", trace.getHostname());
				// The time is put as a long, so it goes out as a whole number of milliseconds.
				traceObj.put("timeInMs", (long) trace.getMs());
				traceObj.put("ttl", trace.getTtl());

				tracesArray.put(traceObj);
			}

			if (tracesArray.length() > 0) {
				JSONObject postLocations = new JSONObject();
				postLocations.put("command", "save_speed_test_result");
				postLocations.put("traceResults", tracesArray);
				postLocations.put("testUrl", traceUrl);
				postLocations.put("testType", testType);

				if (transactionID != null)
					postLocations.put("transactionId", transactionID);

				appendCommonFields(context, postLocations);

				success = uploadTestResult(context, postLocations);
			} else
				success = false;
		} catch (JSONException ex) {

		}

		return success;
	}

	/**
	 * Sends one hop at once to the caller's uploadUrl through uploadData, nested under Hop,
	 * instead of collecting hops for the results endpoint.
	 */
	public static boolean uploadTraceRouteRealResults(Context context, String testUrl, String uploadUrl, TraceContainer traceResult, int testType, String transactionID) {
		boolean success = false;

		try {

			JSONObject traceObj = new JSONObject();
			traceObj.put("ipAddress", traceResult.getIp());
			traceObj.put("hostname", traceResult.getHostname());
			traceObj.put("timeInMs", (long) traceResult.getMs());
			traceObj.put("ttl", traceResult.getTtl());

			JSONObject place = new JSONObject();
			place.put("Hop", traceObj);
			place.put("testUrl", testUrl);
			place.put("testType", testType);

			if (transactionID != null)
				place.put("transactionId", transactionID);

			appendCommonFields(context, place);

			success = uploadData(context, uploadUrl, place.toString());

		} catch (JSONException ex) {

		}

		return success;
	}

	/**
	 * An empty sample list sends nothing. testDuration is in milliseconds as measured by the
	 * caller. The float arguments are widened to double by put, so 1.1f is sent as
	 * 1.100000023841858.
	 */
	public static boolean uploadSpeedTestResults(Context context, String url, List<Double> speedSamples, float avgSpeed, float totalData, int numThreads, long testDuration, int testType, String transactionID) {
		boolean success = false;
		try {
			JSONArray speedArray = new JSONArray();

			for (Double speed : speedSamples)
				speedArray.put(speed.doubleValue());

			if (speedArray.length() > 0) {
				JSONObject postLocations = new JSONObject();
				postLocations.put("command", "save_speed_test_result");
				postLocations.put("testUrl", url);
				postLocations.put("threadCount", numThreads);

				// Test duration in ms
				postLocations.put("testDuration", testDuration);
				postLocations.put("speedResults", speedArray);
				postLocations.put("averageSpeed", avgSpeed);
				postLocations.put("totalData", totalData);
				postLocations.put("testType", testType);

				if (transactionID != null)
					postLocations.put("transactionId", transactionID);

				appendCommonFields(context, postLocations);

				success = uploadTestResult(context, postLocations);
			} else
				success = false;
		} catch (JSONException ex) {

		}

		return success;
	}

	/**
	 * Uploads a single speed test tick to the given upload URL.
	 */
	public static boolean uploadSpeedTickResults(Context context, String testUrl, String uploadUrl, double speed, float dataSize, long onTime, int testType, String transactionID) {
		// Posts one speed tick straight to uploadUrl, also sending that URL inside the body, and
		// returns uploadData's result.
		boolean success = false;

		try {

			JSONObject place = new JSONObject();
			place.put("testUrl", testUrl);
			place.put("uploadUrl", uploadUrl);
			place.put("onTime", onTime);
			place.put("speed", speed);
			place.put("dataSize", dataSize);
			place.put("testType", testType);

			if (transactionID != null)
				place.put("transactionId", transactionID);

			appendCommonFields(context, place);

			success = uploadData(context, uploadUrl, place.toString());

		} catch (JSONException ex) {

		}

		return success;
	}

	/**
	 * Shared sender for aggregated test results. The base URL is read from TorrerioPreferences at
	 * call time and w/stfuncs/result is appended. Returns true only on 200 with errorCode 0; a
	 * null response, another status or any exception returns false.
	 */
	private static boolean uploadTestResult(Context context, JSONObject parameters) {
		boolean result = false;
		HttpClient httpClient = null;
		try {
			String baseUrl = TorrerioPreferences.getInstance().getBaseUrl(context);

			String url = baseUrl + "w/stfuncs/result";

			ByteArrayEntity entity = new ByteArrayEntity(BinaryExtractor.compress(parameters.toString()));

			HttpPost httpPost = new HttpPost(BinaryExtractor.prepareUrl(url));
			httpPost.addHeader("Content-Encoding", "gzip");
			httpPost.addHeader("tldsc", HASH);
			httpPost.setEntity(entity);

			// Create a new HttpClient and Post Header
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse response = httpClient.execute(httpPost);
			if (response != null) {
				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpURLConnection.HTTP_OK) {

					String json = "";

					HttpEntity entity1 = response.getEntity();

					if ("application/gzip".equalsIgnoreCase(entity1.getContentType().getValue())) {
						json = BinaryExtractor.decompress(EntityUtils.toByteArray(entity1));
					} else {
						json = EntityUtils.toString(entity1, "UTF-8");
					}

					int srvErrorCode = new JSONObject(json).getInt("errorCode");

					if (srvErrorCode == 0) {
						result = true;
					}
				}
			}
		} catch (Exception ex) {

		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return result;
	}

	/**
	 * Adds the shared device fields. Location fields come from TorrerioService.locationStat and
	 * are all skipped when it is null; the battery, device ID, time, license and connection fields
	 * follow without conditions. A JSONException thrown here reaches the caller's catch before its
	 * upload call, so that send is dropped.
	 */
	private static void appendCommonFields(Context context, JSONObject object) throws JSONException {
		if (TorrerioService.locationStat != null) {
			object.put("lat", TorrerioService.locationStat.getLatitude());
			object.put("lon", TorrerioService.locationStat.getLongitude());

			if (ConfigManager.getInstance().locationDetailsEnabled) {
				object.put("altitude", TorrerioService.locationStat.getAltitude());
				object.put("locationSpeed", TorrerioService.locationStat.getSpeed());
			}

			List<String> region = BinaryExtractor.getAddressParts(context, TorrerioService.locationStat.getLatitude(), TorrerioService.locationStat.getLongitude());
			if (region != null && region.size() > 0) {
				if (!TextUtils.isEmpty(region.get(0))) {
					object.put("state", region.get(0));
				}
				if (!TextUtils.isEmpty(region.get(1))) {
					object.put("city", region.get(1));
				}
				if (!TextUtils.isEmpty(region.get(2))) {
					object.put("postalCode", region.get(2));
				}
			}
		}
		object.put("batteryLevel", DeviceUtils.getBatteryLevel(context));
		object.put("deviceID", DeviceUtils.getDeviceId());

		// at is epoch milliseconds, and ty is the default zone's offset at that instant in
		// milliseconds, including daylight saving. For a zone two hours ahead of UTC, ty is
		// 7200000.
		long timestamp = System.currentTimeMillis();
		object.put("at", timestamp);
		object.put("ty", TimeZone.getDefault().getOffset(timestamp));

		object.put("sdkVersion", "2.7.3");
		object.put("licenseKey", TorrerioPreferences.getInstance().getString(context, "torrerio_license_key"));
		object.put("isoCountryCode", DeviceUtils.getIsoCountryCode(context));

		String geoCountryCode = DeviceUtils.getGeoCountryCode(context);
		if (!TextUtils.isEmpty(geoCountryCode))
			object.put("geoCountryCode", geoCountryCode);

		object.put("roaming", TorrerioService.isRoaming);

		// Additional params
		if (ConfigManager.getInstance().resourceStatsEnabled) {
			long localAvailRam = DeviceUtils.getAvailableMemory(context);
			long localTotalRam = DeviceUtils.getTotalMemory(context);

			object.put("availableMemory", localAvailRam);
			object.put("usedMemory", localTotalRam - localAvailRam);

			long localAvailInternal = DeviceUtils.getAvailableStorage();
			long localTotalInternal = DeviceUtils.getTotalStorage();
			object.put("availableStorage", localAvailInternal);
			object.put("usedStorage", localTotalInternal - localAvailInternal);
		}

		object.put("dataConnectionType", NetworkTypeDetector.getConnectionType().name());

		DeviceInfoProvider.getInstance().appendBasicJson(object);
		AppInfoProvider.getInstance().appendBasicJson(object);

		// Same value-only license array as in createSettingsParameters, read from the service's
		// static map.
		if (TorrerioService.licenseKeys != null) {
			JSONArray licensesArray = new JSONArray();

			Set<String> keys = TorrerioService.licenseKeys.keySet();

			for (String lk : keys)
				licensesArray.put(TorrerioService.licenseKeys.get(lk));

			object.put("licenseKeys", licensesArray);
		}
	}

	/**
	 * Reports a feature toggle through uploadData to the ApiConfig base URL; the boolean result is
	 * not passed back to the caller.
	 */
	public static void sendSettingChangedEvent(Context context, String feature, boolean isEnabled) {
		try {
			JSONObject postLocations = new JSONObject();
			postLocations.put("command", "save_device_feature_change");
			postLocations.put("feature", feature);
			postLocations.put("isEnabled", isEnabled);

			appendCommonFields(context, postLocations);

			uploadData(context, ApiConfig.baseUrl + "w/device/update-feature-val", postLocations.toString());

		} catch (JSONException ex) {

		}
	}

	/**
	 * Sends only when data is non-null and has at least one key. The body carries timestamp and
	 * timezone as well as the at and ty that appendCommonFields adds, each pair from its own clock
	 * read. An AsyncTask instance can be executed only once, so each send needs a new APITask.
	 */
	public void sendCustomData(Context context, JSONObject data) {
		try {
			if (data != null && data.length() > 0) {
				String url = TorrerioPreferences.getInstance().getBaseUrl(context);
				url = url + "w/user/customize";

				long timestamp = System.currentTimeMillis();

				JSONObject postLocations = new JSONObject();
				postLocations.put("command", "save_custom_data");
				postLocations.put("data", data);
				// appendCommonFields later writes deviceID again from the no-argument getDeviceId,
				// and that put replaces this value.
				postLocations.put("deviceID", DeviceUtils.getDeviceId(context));
				postLocations.put("licenseKey", TorrerioPreferences.getInstance().getLicenseKey(context));
				postLocations.put("isoCountryCode", DeviceUtils.getIsoCountryCode(context));
				String geoCountryCode = DeviceUtils.getGeoCountryCode(context);
				if (!TextUtils.isEmpty(geoCountryCode))
					postLocations.put("geoCountryCode", geoCountryCode);

				if (TorrerioService.licenseKeys != null) {
					JSONArray licensesArray = new JSONArray();

					Set<String> keys = TorrerioService.licenseKeys.keySet();

					for (String lk : keys)
						licensesArray.put(TorrerioService.licenseKeys.get(lk));

					postLocations.put("licenseKeys", licensesArray);
				}

				postLocations.put("sdkVersion", "2.7.3");
				postLocations.put("timestamp", timestamp);
				postLocations.put("timezone", TimeZone.getDefault().getOffset(timestamp));

				appendCommonFields(context, postLocations);

				execute(url, postLocations.toString());
			}
		} catch (JSONException ex) {

		}
	}

	/**
	 * Same structure as sendCustomData, but sends the msisdn instead of custom data; a null or
	 * empty msisdn sends nothing.
	 */
	public void sendMsisdn(Context context, String msisdn) {
		try {
			if (!TextUtils.isEmpty(msisdn)) {
				String url = TorrerioPreferences.getInstance().getBaseUrl(context);
				url = url + "w/user/register";

				long timestamp = System.currentTimeMillis();

				JSONObject postLocations = new JSONObject();
				postLocations.put("command", "save_device_private_data");
				postLocations.put("msisdn", msisdn);
				postLocations.put("deviceID", DeviceUtils.getDeviceId(context));
				postLocations.put("licenseKey", TorrerioPreferences.getInstance().getLicenseKey(context));
				postLocations.put("isoCountryCode", DeviceUtils.getIsoCountryCode(context));
				String geoCountryCode = DeviceUtils.getGeoCountryCode(context);
				if (!TextUtils.isEmpty(geoCountryCode))
					postLocations.put("geoCountryCode", geoCountryCode);

				if (TorrerioService.licenseKeys != null) {
					JSONArray licensesArray = new JSONArray();

					Set<String> keys = TorrerioService.licenseKeys.keySet();

					for (String lk : keys)
						licensesArray.put(TorrerioService.licenseKeys.get(lk));

					postLocations.put("licenseKeys", licensesArray);
				}

				postLocations.put("sdkVersion", "2.7.3");
				postLocations.put("timestamp", timestamp);
				postLocations.put("timezone", TimeZone.getDefault().getOffset(timestamp));

				appendCommonFields(context, postLocations);

				execute(url, postLocations.toString());
			}
		} catch (JSONException ex) {

		}
	}

	/**
	 * Unlike the other instance senders, this skips appendCommonFields and passes the JSONObject
	 * itself to execute; doInBackground turns it into a string with toString.
	 */
	public void notifyServerDataUsage(Context context, boolean accepted) {
		try {
			String baseUrl = TorrerioPreferences.getInstance().getBaseUrl(context);
			String getTokenApi = "w/device/activation-status";

			String url = baseUrl + getTokenApi;

			JSONObject postLocations = new JSONObject();
			long timestamp = System.currentTimeMillis();

			postLocations.put("command", "save_data_usage_status");
			postLocations.put("deviceID", DeviceUtils.getDeviceId());
			postLocations.put("licenseKey", TorrerioPreferences.getInstance().getLicenseKey(context));
			postLocations.put("dataUsageAccepted", accepted);
			postLocations.put("sdkVersion", "2.7.3");
			postLocations.put("timestamp", timestamp);
			postLocations.put("timezone", TimeZone.getDefault().getOffset(timestamp));
			execute(url, postLocations);
		} catch (JSONException ex) {

		}
	}

	/**
	 * testType 11 tags these nodes as tracer results. The upload goes through uploadData to the
	 * same w/stfuncs/result path that uploadTestResult uses.
	 */
	public static void sendNetworkTracerResults(Context context, JSONArray exportedNodes, String transactionID) {
		try {
			String baseUrl = TorrerioPreferences.getInstance().getBaseUrl(context);

			JSONObject postLocations = new JSONObject();
			postLocations.put("command", "save_speed_test_result");
			postLocations.put("networkNodes", exportedNodes);
			postLocations.put("testType", 11);

			if (transactionID != null)
				postLocations.put("transactionId", transactionID);

			appendCommonFields(context, postLocations);

			uploadData(context, baseUrl + "w/stfuncs/result", postLocations.toString());

		} catch (JSONException ex) {

		}
	}

	/**
	 * Sends only the command, the optional transaction ID and the common fields to the status
	 * path.
	 */
	public static void sendDeviceStatus(Context context, String transactionID) {
		try {
			JSONObject postLocations = new JSONObject();
			postLocations.put("command", "get_device_status");
			if (transactionID != null)
				postLocations.put("transactionId", transactionID);

			appendCommonFields(context, postLocations);

			uploadData(context, ApiConfig.baseUrl + "w/device/status", postLocations.toString());

		} catch (JSONException ex) {

		}
	}

	/**
	 * These lifecycle overrides only defer to AsyncTask, so nothing in this class reads
	 * resultMessage on the UI thread.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	/**
	 * This method is used as APIs' interface
	 */
	@Override
	protected String doInBackground(Object... params) {

		// Each run starts with a new Message set to 1001. The request runs only when exactly two
		// params (URL, body) are given; any other count leaves 1001 with no obj. The returned
		// string is always empty, and the outcome is held in resultMessage.
		resultMessage = new Message();
		resultMessage.what = 1001;
		try {
			resultMessage.what = 1001;
			if (params.length == 2) {
				// Each param is converted with toString, so a JSONObject body works as well as a
				// String.
				resultMessage = postGzipRequest(params[0].toString(), params[1].toString());
			}
		} catch (Exception ex) {
			// postGzipRequest catches its own exceptions, so this mainly covers a null param whose
			// toString throws, which gives 9001.
			resultMessage.what = 9001;
			resultMessage.obj = ex.toString();
		}
		return "";
	}

	/**
	 * Lets this task act as a dialog's cancel listener: cancel(true) requests interruption of the
	 * worker, then what is set to 9003, creating a Message if the task never ran.
	 */
	@Override
	public void onCancel(DialogInterface arg0) {
		cancel(true);
		if (resultMessage == null)
			resultMessage = new Message();
		resultMessage.what = 9003;
	}

	/**
	 * Posts data, gzip-compressed, to requestUrl with 20000 ms timeouts and returns a new Message
	 * instead of writing the field. On 200 the body goes into obj with what 1001 and, when a
	 * listener is set, its errorCode is passed on. A non-200 status gives 9001, with the status
	 * code in the text.
	 */
	private Message postGzipRequest(String requestUrl, String data) {
		Message resultMessage = new Message();

		HttpClient httpClient = null;
		try {
			ByteArrayEntity entity = new ByteArrayEntity(BinaryExtractor.compress(data));

			HttpPost httpPost = new HttpPost(BinaryExtractor.prepareUrl(requestUrl));
			httpPost.addHeader("Content-Encoding", "gzip");
			httpPost.addHeader("tldsc", HASH);
			httpPost.setEntity(entity);

			// Create a new HttpClient and Post Header
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				String json = "";

				HttpEntity entity1 = response.getEntity();
				if ("application/gzip".equalsIgnoreCase(entity1.getContentType().getValue())) {
					json = BinaryExtractor.decompress(EntityUtils.toByteArray(entity1));
				} else {
					json = EntityUtils.toString(entity1, "UTF-8");
				}

				resultMessage.what = 1001;
				resultMessage.obj = json;

				// The body is parsed only when a listener is set, so without one a non-JSON 200
				// body still counts as 1001. With a listener, a parse failure replaces the message
				// with 9001 and calls onFailure.
				if (responseListener != null && json != null) {
					JSONObject responseJson = new JSONObject(json);
					int errorCode = responseJson.getInt("errorCode");

					responseListener.onErrorCode(errorCode);
				}
			} else {
				resultMessage = createMessage(9001, "Service is not responding to request in gzipPostService. Error Code: " + response.getStatusLine().getStatusCode());
			}

		} catch (ClientProtocolException e) {
			// ClientProtocolException is an IOException, so both catches give 9002. It must stay
			// above the IOException catch, because Java rejects catching a subclass after its
			// superclass.
			resultMessage = createMessage(9002, e.toString());
			if (responseListener != null) {
				responseListener.onFailure();
			}

		} catch (IOException e) {
			resultMessage = createMessage(9002, e.toString());
			if (responseListener != null) {
				responseListener.onFailure();
			}

		} catch (Exception ex) {

			resultMessage = createMessage(9001, ex.toString());
			if (responseListener != null) {
				responseListener.onFailure();
			}
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return resultMessage;

	}

	/**
	 * Creates the Message with new rather than Message.obtain, so it is not drawn from the shared
	 * pool.
	 */
	private static Message createMessage(int what, Object value) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = value;
		return msg;
	}

	/**
	 * Drops both cached ETags, so the next settings and rules downloads send no If-None-Match and
	 * the server cannot answer 304 on an ETag match.
	 */
	public static void clearETags() {
		eTag = null;
		rulesETag = null;
	}
}
