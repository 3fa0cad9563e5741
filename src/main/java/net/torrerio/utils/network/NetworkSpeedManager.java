/*
 * Runs on-device network measurements and reports them through listener callbacks: a UDP send test
 * toward the Wi-Fi gateway, multi-threaded HTTP upload and download throughput tests, ping delay
 * tests against the gateway, an ISP hop and a remote host, and a traceroute. Upload and Wi-Fi
 * throughput come from the kernel's per-interface byte counters in /proc/net/dev, and download
 * throughput from bytes counted by the download workers, sampled about once per second and graded
 * against the ranges set up by parseSettingsJson. Heavy work runs in AsyncTaskManager tasks,
 * worker pools or plain threads, while per-second sampling uses a CountDownTimer posted to the
 * main looper. The upload and download tests share the timer, futureList, isError and
 * isBroadbandTestRunning fields, so running both at once mixes their state. initNetworkTest should
 * run first, because the grading tables and remote host list are only filled there.
 */
package net.torrerio.utils.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import net.torrerio.TraceRouteTask;
import net.torrerio.data.DataUsageRepository;
import net.torrerio.data.BinaryExtractor;
import net.torrerio.scheduler.AlarmScheduler;
import net.torrerio.manager.ConfigManager;
import net.torrerio.tasks.APITask;
import net.torrerio.utils.DeviceUtils;
import net.torrerio.utils.PING_TYPE;
import net.torrerio.utils.PingIpListener;

/**
 * Also acts as the PartDownloadListener for its own download workers, so every chunk read in
 * download lands in onPartDownloaded on this instance.
 */
public class NetworkSpeedManager implements PartDownloadListener {

	/**
	 * One grading band: a value v falls in this band when startVal <= v < endVal, and status is
	 * the numeric code reported with name.
	 */
	public class TestStatus {
		public String name;
		public int status;
		public double startVal, endVal;

		public TestStatus(String name, int status, double startVal, double endVal) {
			this.name = name;
			this.status = status;
			this.startVal = startVal;
			this.endVal = endVal;
		}
	}

	/**
	 * Cleared by stopWifiTest; the sampling loop checks it after each one-second sample and stops
	 * when it is false.
	 */
	private boolean			isWifiTestRunning;
	/**
	 * Number of Wi-Fi samples taken so far; sumWifiSamples sums arrMbps[1..count], so it must
	 * never exceed the array length minus one.
	 */
	private int				count;
	private int				totalMbps;
	private WifiManager		wifiManager;
	/**
	 * seconds and arrMbps are sized sample count plus one, with index 0 held at 0 as the graph
	 * origin and samples stored from index 1.
	 */
	private double[]		seconds;
	private double[]		arrMbps;
	private long			startTime;
	private WifiTestResultListener				wifiTestResultListener;
	private SpeedTestResultListener				downloadTestResultListener;
	private PartialTestResultListener			wifiTestPartListener;
	private AsyncTask<String, Void, Void>		wifiAsyncTask;
	/**
	 * Shared by the upload and download tests; worker threads cancel it on failure and
	 * stopBroadbandTest cancels it.
	 */
	AsyncTask<String, Void, Void>				asyncTask;

	/**
	 * One entry per upload timer tick, holding the Mbps measured over that tick.
	 */
	ArrayList<Double>							arrUploadMbps;
	PartialTestResultListener					uploadPartListener;
	SpeedTestResultListener						uploadTestResultListener;
	Context										mContext;
	int											_broadbandTestThreadCount;
	private int									_wifiTestSampleCount;
	private long								totalDownload;
	private long								totalDownloadedBytes;
	private int									activeThreadCount;
	private ArrayList<Long>						downloadedBytes;

	private PingTestPartResultListener			pingTestPartListener;
	private PingIpListener						ipListener;
	private String								gatewayIp;
	private String								host;
	private String								ispIp;
	private int									_pingTestSampleCount;
	private String[]							_pingTestRemoteHosts;
	private ArrayList<TestStatus>				wifiTestStatus;
	/**
	 * Used to grade both upload and download averages and by findDownloadStatus.
	 */
	ArrayList<TestStatus>						broadbandTestStatus;
	private ArrayList<TestStatus>				pingTestStatus;
	private ArrayList<TestStatus>				ispPingTestStatus;
	private ArrayList<TestStatus>				remotePingTestStatus;
	private PartialTestResultListener			downloadPartListener;
	/**
	 * Set true in onPreExecute of either broadband test and cleared by stopBroadbandTest, by the
	 * byte limits or by onFinish; the timers read it on each tick to decide whether to finish
	 * early.
	 */
	boolean										isBroadbandTestRunning;
	/**
	 * Holds whichever per-second CountDownTimer is current; a new broadband test cancels the
	 * previous one before replacing it.
	 */
	CountDownTimer								timer;
	/**
	 * Transmit byte counter at the last upload tick, so each tick measures only the bytes sent
	 * since the previous one.
	 */
	long										dataInit;
	/**
	 * Cumulative byte caps read from ConfigManager; once reached, the workers are cancelled and
	 * the test winds down at the next tick.
	 */
	private long								downloadLimit;
	long										uploadLimit;
	/**
	 * Set by any failing worker or background step; onPostExecute reports onError only when it is
	 * set, and the worker paths check it so a second failure does not report again.
	 */
	boolean										isError;
	/**
	 * Guards onDownloadTestFinished so results are produced once, and tells running download loops
	 * to stop reading.
	 */
	private boolean								downloadFinished;
	/**
	 * Futures of the current broadband workers; cancelling them interrupts the worker threads,
	 * which ends RandomInputStream reads with InterruptedIOException.
	 */
	List<Future>								futureList	= new ArrayList<Future>();
	/**
	 * Latest ping results of startDelayTest, reset to null at its start and read by the 60-second
	 * timer in the public startDelayTest.
	 */
	private PingResult							delayGateway;

	private PingResult							delayIsp;

	private PingResult							delayHost;

	/**
	 * Stores the context, loads the fixed defaults and grading tables, then calls the listener
	 * synchronously on the caller's thread.
	 */
	public void initNetworkTest(Context _context, SettingsDownloadListener settingsDownloadListener) {
		mContext = _context;
		parseSettingsJson();
		settingsDownloadListener.onSettingsDownloaded();

	}

	/**
	 * Sets fixed defaults: 20 Wi-Fi samples, 5 broadband threads, 5 pings and three remote host
	 * names, then builds the grading tables. Throughput bands rise with speed (Wi-Fi 0-10-20,
	 * broadband 0-3-5 Mbps), while the ping bands are reversed so a lower delay grades better.
	 */
	protected void parseSettingsJson() {
		try {
			_wifiTestSampleCount = 20;
			_broadbandTestThreadCount = 5;
			_pingTestSampleCount = 5;
			_pingTestRemoteHosts = new String[3];
			_pingTestRemoteHosts[0] = "www.youtube.com";
			_pingTestRemoteHosts[1] = "www.izlesene.com";
			_pingTestRemoteHosts[2] = "www.google.com";

			wifiTestStatus = new ArrayList<NetworkSpeedManager.TestStatus>();
			TestStatus poor = new TestStatus("Poor", 1, 0, 10);
			TestStatus average = new TestStatus("Average", 2, 10, 20);
			TestStatus good = new TestStatus("Good", 3, 20, 999999);

			wifiTestStatus.add(poor);
			wifiTestStatus.add(average);
			wifiTestStatus.add(good);

			broadbandTestStatus = new ArrayList<NetworkSpeedManager.TestStatus>();
			TestStatus broadbandTestStatus_Poor = new TestStatus("Poor", 1, 0, 3);
			TestStatus broadbandTestStatus_Avg = new TestStatus("Average", 2, 3, 5);
			TestStatus broadbandTestStatus_Good = new TestStatus("Good", 3, 5, 999999);

			broadbandTestStatus.add(broadbandTestStatus_Poor);
			broadbandTestStatus.add(broadbandTestStatus_Avg);
			broadbandTestStatus.add(broadbandTestStatus_Good);

			pingTestStatus = new ArrayList<NetworkSpeedManager.TestStatus>();
			ispPingTestStatus = new ArrayList<NetworkSpeedManager.TestStatus>();
			remotePingTestStatus = new ArrayList<NetworkSpeedManager.TestStatus>();
			// The same three band objects are added to all three ping lists, so changing one
			// band's limits changes gateway, ISP and remote grading together.
			TestStatus pingTestStatus_Poor = new TestStatus("Poor", 1, 20, 99999);
			TestStatus pingTestStatus_Avg = new TestStatus("Average", 2, 10, 20);
			TestStatus pingTestStatus_Good = new TestStatus("Good", 3, 0, 10);

			pingTestStatus.add(pingTestStatus_Poor);
			pingTestStatus.add(pingTestStatus_Avg);
			pingTestStatus.add(pingTestStatus_Good);

			ispPingTestStatus.add(pingTestStatus_Poor);
			ispPingTestStatus.add(pingTestStatus_Avg);
			ispPingTestStatus.add(pingTestStatus_Good);

			remotePingTestStatus.add(pingTestStatus_Poor);
			remotePingTestStatus.add(pingTestStatus_Avg);
			remotePingTestStatus.add(pingTestStatus_Good);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Measures local Wi-Fi throughput by sending UDP datagrams to the DHCP gateway for
	 * testDuration one-second samples (-1 means 20) and counting transmitted bytes per second.
	 * Results arrive on the main thread through onPostExecute, or through stopWifiTest when the
	 * user stops the test early.
	 */
	public void startWifiTest(final Context _context, WifiTestResultListener _wifiTestResultListener, PartialTestResultListener _partListener,
			final String uploadFile, int testDuration) {
		mContext = _context;
		_wifiTestSampleCount = testDuration == -1 ? 20 : testDuration;
		wifiTestResultListener = _wifiTestResultListener;
		wifiTestPartListener = _partListener;
		if (DeviceUtils.isNetworkUnavailable(_context)) {
			wifiTestResultListener.onError();
		} else {
			wifiAsyncTask = new AsyncTaskManager() {

				@Override
				protected void onPreExecute() {
					NetworkSpeedManager.this.isWifiTestRunning = true;
					NetworkSpeedManager.this.isError = false;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Only reports a result while the test is still flagged running, so a test
					// already reported by stopWifiTest does not report twice; count > 0 keeps the
					// average from dividing by zero.
					if (NetworkSpeedManager.this.isError) {
						NetworkSpeedManager.this.wifiTestResultListener.onError();
					} else if (NetworkSpeedManager.this.isWifiTestRunning && NetworkSpeedManager.this.count > 0) {
						double average = sumWifiSamples() / NetworkSpeedManager.this.count;
						TestStatus status = findStatus(average, wifiTestStatus);
						if (status != null) {
							NetworkSpeedManager.this.wifiTestResultListener.onWifiTestResult(NetworkSpeedManager.this.seconds,
									NetworkSpeedManager.this.arrMbps, average, status.status, status.name);
						}
					}

				}

				// A cancel caused by stopWifiTest finds isWifiTestRunning false and stays silent;
				// any other cancellation is reported as an error.
				protected void onCancelled() {
					if (NetworkSpeedManager.this.isWifiTestRunning) {
						wifiTestResultListener.onError();
					}
				}

				@Override
				protected Void doInBackground(String... arg0) {

					try {
						// One read of up to 64000 bytes fills the payload buffer; only the first
						// 9200 bytes of it are sent in each datagram.
						InputStream inputStream = _context.getAssets().open(uploadFile);
						byte[] buffer = new byte[64000];
						inputStream.read(buffer);
						inputStream.close();

						int length = 9200;
						NetworkSpeedManager.this.totalMbps = 0;
						NetworkSpeedManager.this.count = 0;
						WifiManager wm = (WifiManager) NetworkSpeedManager.this.mContext.getSystemService(Context.WIFI_SERVICE);
						// The gateway is taken from DHCP info; formatIpAddress reads the int's low
						// byte as the first octet.
						String ip = Formatter.formatIpAddress(wm.getDhcpInfo().gateway);
						InetAddress address = InetAddress.getByName(ip);
						// Binds the fixed local port 19123; if the port is already in use the
						// constructor throws and the test ends with isError set.
						DatagramSocket dsoc = new DatagramSocket(19123);
						dsoc.setBroadcast(true);
						dsoc.setSendBufferSize(length);
						DatagramPacket dp = new DatagramPacket(buffer, length, address, 3333);
						NetworkSpeedManager.this.arrMbps = new double[_wifiTestSampleCount + 1];
						NetworkSpeedManager.this.seconds = new double[_wifiTestSampleCount + 1];
						NetworkSpeedManager.this.arrMbps[0] = 0;
						NetworkSpeedManager.this.seconds[0] = 0;

						for (int index = 1; index < _wifiTestSampleCount + 1; index++) {
							// Every call in this class reads transmit bytes (isUpload true), so
							// this counts bytes the device sent during the sample.
							long t1 = NetworkSpeedManager.this.readNetTrafficFile(true);
							NetworkSpeedManager.this.startTime = System.currentTimeMillis();

							// Sends as fast as the socket allows for one second; individual send
							// failures are printed and the loop keeps going.
							while (System.currentTimeMillis() - NetworkSpeedManager.this.startTime < 1000) {
								try {
									dsoc.send(dp);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							float elapsedTime = System.currentTimeMillis() - NetworkSpeedManager.this.startTime;

							long t2 = NetworkSpeedManager.this.readNetTrafficFile(true);
							long totalSpeed = t2 - t1;

							// Bytes to megabits per second using 1024-based megabytes. Example:
							// 2,621,440 bytes in 1000 ms gives 8 * 2621440 / 1048576 / 1.0 = 20
							// Mbps, which grades Good because 20 is the Wi-Fi Good band's lower
							// bound.
							double computedMbps = 8 * totalSpeed / 1024F / 1024F / (elapsedTime / 1000F);
							NetworkSpeedManager.this.totalMbps += computedMbps;
							NetworkSpeedManager.this.count++;
							NetworkSpeedManager.this.arrMbps[index] = computedMbps;
							NetworkSpeedManager.this.seconds[index] = index;
							// The loop goes on only while the test is running. Samples are passed
							// to the part listener when one is set.
							if (NetworkSpeedManager.this.isWifiTestRunning) {
								if (NetworkSpeedManager.this.wifiTestPartListener != null) {
									NetworkSpeedManager.this.wifiTestPartListener.onPartialTestResult(computedMbps, index);
								}
							} else {
								// Cancelling here makes AsyncTask call onCancelled instead of
								// onPostExecute, which stays silent because the running flag is
								// already false.
								NetworkSpeedManager.this.wifiAsyncTask.cancel(true);
								dsoc.close();
								return null;
							}

						}

						dsoc.close();
					} catch (Exception e) {
						e.printStackTrace();
						isError = true;
						return null;
					}

					return null;
				}
			};

			wifiAsyncTask.execute("");
		}

	}

	/**
	 * Sums samples 1..count only, skipping the index-0 origin, so the caller divides by count to
	 * get the average.
	 */
	private double sumWifiSamples() {
		double sum = 0;
		for (int index = 1; index <= count; index++) {
			sum += arrMbps[index];
		}
		return sum;
	}

	/**
	 * Posts onError to the main looper so worker-thread failures reach the listener on the main
	 * thread like the other callbacks.
	 */
	private void reportError(Context context, final SpeedTestResultListener listener) {
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError();
				}
			}
		});
	}

	/**
	 * Clears the running flag before cancelling, so onCancelled and the sampling loop both treat
	 * this as a normal stop. It reports the average of the samples taken so far on the caller's
	 * thread; with no samples the average is 0/0 and findStatus finds no band, so nothing is
	 * reported.
	 */
	public void stopWifiTest() {
		try {

			isWifiTestRunning = false;
			double average = sumWifiSamples() / count;
			TestStatus status = findStatus(average, wifiTestStatus);
			if (status != null) {
				wifiTestResultListener.onWifiTestResult(seconds, arrMbps, average, status.status, status.name);
			}

			if (wifiAsyncTask != null) {
				wifiAsyncTask.cancel(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shortcut without per-tick or final-result server posting and without a transaction id; the
	 * asset name and duration pass through unchanged.
	 */
	public void startUploadTest(final Context _context, SpeedTestResultListener _speedTestResultListener, PartialTestResultListener partTestListener,
			final String uploadUrl, final String inputAssetFile, final int testDuration, int threadCount) {
		startUploadTest(_context, _speedTestResultListener, partTestListener, uploadUrl, null, inputAssetFile, testDuration, threadCount, null);
	}

	/**
	 * Posts a chunked body from threadCount workers (-1 means 5) to url, sampling the device's
	 * transmit counter once per second for testDuration ms. uploadUrl, when non-empty, receives
	 * each tick's figures; url is also used for the final result upload.
	 */
	public void startUploadTest(final Context _context, SpeedTestResultListener _speedTestResultListener, PartialTestResultListener partTestListener,
			final String url, final String uploadUrl, final String inputAssetFile, final int testDuration, int threadCount, final String transactionId) {
		uploadPartListener = partTestListener;
		uploadTestResultListener = _speedTestResultListener;
		_broadbandTestThreadCount = threadCount == -1 ? 5 : threadCount;
		uploadLimit = ConfigManager.getInstance().uploadLimit;
		if (DeviceUtils.isNetworkUnavailable(_context)) {
			if (uploadTestResultListener != null) {
				uploadTestResultListener.onError();
			}
		} else {
			asyncTask = new AsyncTaskManager() {
				// Per-test counter for tick uploads; ++tickIndex makes the first posted tick
				// number 1.
				int tickIndex = 0;

				@Override
				protected void onPreExecute() {
					NetworkSpeedManager.this.isBroadbandTestRunning = true;
					NetworkSpeedManager.this.isError = false;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (NetworkSpeedManager.this.isError && NetworkSpeedManager.this.uploadTestResultListener != null) {
						NetworkSpeedManager.this.uploadTestResultListener.onError();
					}
				}

				@Override
				protected void onCancelled() {
					if (uploadTestResultListener != null) {
						uploadTestResultListener.onError();
					}
				}

				@Override
				protected Void doInBackground(String... arg0) {
					try {
						mContext = _context;
						// Baseline for the first tick's delta; later ticks reset dataInit
						// themselves.
						dataInit = readNetTrafficFile(true);
						ExecutorService executor = Executors.newFixedThreadPool(NetworkSpeedManager.this._broadbandTestThreadCount);
						arrUploadMbps = new ArrayList<Double>();
						for (int index = 0; index < NetworkSpeedManager.this._broadbandTestThreadCount; index++) {
							futureList.add(executor.submit(new Runnable() {
								@Override
								public void run() {
									InputStream input = null;
									try {
										HttpClient sclient = new DefaultHttpClient();
										HttpPost post = new HttpPost(url);
										if (inputAssetFile != null) {
											input = _context.getAssets().open(inputAssetFile);
										} else {
											// Without an asset the body is an endless random
											// stream, so the request only ends when its future is
											// cancelled or the stream fails.
											input = new RandomInputStream();
										}
										// Length -1 with chunked encoding lets the body be
										// streamed without knowing its size.
										InputStreamEntity reqEntity = new InputStreamEntity(input, -1);
										reqEntity.setContentType("binary/octet-stream");
										reqEntity.setChunked(true);
										post.setEntity(reqEntity);
										HttpResponse response = sclient.execute(post);
										if (response.getStatusLine().getStatusCode() != 200) {
											executor.shutdown();
											// cancel returns false once the task has already
											// completed; then onCancelled will not run, so the
											// error is posted through reportError instead. The
											// isError check keeps a second failing worker from
											// reporting again.
											if (!asyncTask.cancel(true) && isBroadbandTestRunning && !isError) {
												reportError(_context, uploadTestResultListener);
											}
											isError = true;
										}
									} catch (Exception e) {
										e.printStackTrace();
										executor.shutdown();
										if (!asyncTask.cancel(true) && isBroadbandTestRunning && !isError) {
											reportError(_context, uploadTestResultListener);
										}
										isError = true;
									} finally {
										if (input != null)
											try {
												input.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
									}
								}
							}));
						}
						// Only stops new submissions; the already submitted uploads keep running
						// until cancelled through futureList.
						executor.shutdown();
						Handler handler = new Handler(_context.getMainLooper());

						// Start-of-test counter and time used by onFinish for the whole-test
						// average.
						final long startReadTimeStamp = readNetTrafficFile(true);
						final long startTimerTimeStamp = System.currentTimeMillis();
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (timer != null) {
									timer.cancel();
								}

								// The timer is built on the main thread because CountDownTimer
								// delivers ticks through a Handler on the creating thread's
								// looper.
								timer = new CountDownTimer(testDuration, 1000) {

									@Override
									public void onTick(long arg0) {
										long t2 = readNetTrafficFile(true);

										// Each tick divides by no time span, treating the interval
										// as one second. Example: 1,310,720 bytes since the last
										// tick is 1.25 MB, reported as 10 Mbps.
										final float transferredMB = (t2 - dataInit) / 1024F / 1024F;
										final float transferredMbps = 8 * transferredMB;

										arrUploadMbps.add((double) transferredMbps);
										if (isBroadbandTestRunning) {

											if (!TextUtils.isEmpty(uploadUrl)) {
												new Thread(new Runnable() {

													@Override
													public void run() {
														APITask.uploadSpeedTickResults(_context, url, uploadUrl, transferredMbps, transferredMB, ++tickIndex, 2,
																transactionId);
													}
												}).start();
											}
											if (uploadPartListener != null) {
												// Second index of the tick: with a 10000 ms
												// duration, a tick with 7000 ms left is reported as
												// second 3.
												uploadPartListener.onPartialTestResult(transferredMbps, (int) ((testDuration - arg0) / 1000));
											}
										} else {
											// A stopped or limit-ended test finishes at its next
											// tick instead of waiting for the full duration.
											timer.cancel();
											onFinish();
										}
										dataInit = readNetTrafficFile(true);
										// Cumulative cap: once bytes sent since the start reach
										// uploadLimit, the workers are cancelled and the running
										// flag cleared, so the following tick finishes the test.
										if (readNetTrafficFile(true) - startReadTimeStamp >= uploadLimit) {
											for (int index = 0; index < futureList.size(); index++) {
												isBroadbandTestRunning = false;
												futureList.get(index).cancel(true);
											}
											futureList.clear();
										}
									}

									@Override
									public void onFinish() {
										long t2 = readNetTrafficFile(true);
										isBroadbandTestRunning = false;
										for (int index = 0; index < futureList.size(); index++) {
											futureList.get(index).cancel(true);
										}
										futureList.clear();
										final float transferredMB = (t2 - startReadTimeStamp) / 1024F / 1024F;
										// Whole-test average over the real elapsed time. Example:
										// 15 MB sent in 10 s gives 8 * 15 / 10 = 12 Mbps, which
										// grades Good (at least 5).
										final float transferredMbps = 8 * transferredMB / ((System.currentTimeMillis() - startTimerTimeStamp) / 1000F);
										TestStatus status = findStatus((double) transferredMbps, broadbandTestStatus);
										// Without the grading tables from parseSettingsJson no
										// band matches and neither the listener nor the server
										// gets the result.
										if (status != null) {
											if (uploadTestResultListener != null) {
												uploadTestResultListener.onSpeedTestResult(arrUploadMbps, transferredMbps, status.status, status.name);
											}
											// The server post runs off the main thread; its
											// outcome is reported separately through
											// uploadDataSuccess or uploadDataFailure on that
											// executor's thread.
											Executors.newSingleThreadExecutor().submit(new Runnable() {
												@Override
												public void run() {
													if (APITask.uploadSpeedTestResults(_context, url, arrUploadMbps, transferredMbps, transferredMB,
															NetworkSpeedManager.this._broadbandTestThreadCount, testDuration, 2, transactionId)) {
														if (uploadTestResultListener != null) {
															uploadTestResultListener.uploadDataSuccess();
														}
													} else {
														if (uploadTestResultListener != null) {
															uploadTestResultListener.uploadDataFailure();
														}
													}

												}
											});

										}
									}
								};

								timer.start();
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
						asyncTask.cancel(true);
						isError = true;
					}

					return null;
				}

			};
			asyncTask.execute("");
		}
	}

	/**
	 * Shortcut without per-tick server posting and without a transaction id.
	 */
	public void startDownloadTest(final Context _context, SpeedTestResultListener _speedTestResultListener, PartialTestResultListener _partTestListener,
			final String url, final int testDuration, int threadCount) {
		startDownloadTest(_context, _speedTestResultListener, _partTestListener, url, null, testDuration, threadCount, null);
	}

	/**
	 * Downloads url from threadCount parallel connections (-1 means 5) for testDuration ms and
	 * reports per-second Mbps from bytes counted by the workers themselves. All counters are reset
	 * here, before the network check, so a new test never carries over bytes or connected-thread
	 * counts from an earlier one.
	 */
	public void startDownloadTest(final Context _context, SpeedTestResultListener _speedTestResultListener, PartialTestResultListener _partTestListener,
			final String url, final String uploadUrl, final int testDuration, int threadCount, final String transactionId) {
		mContext = _context;
		downloadPartListener = _partTestListener;
		downloadTestResultListener = _speedTestResultListener;
		_broadbandTestThreadCount = threadCount == -1 ? 5 : threadCount;
		totalDownload = 0;
		totalDownloadedBytes = 0;
		activeThreadCount = 0;
		downloadLimit = ConfigManager.getInstance().downloadLimit;
		downloadFinished = false;
		downloadedBytes = new ArrayList<Long>();
		if (DeviceUtils.isNetworkUnavailable(_context)) {
			if (downloadTestResultListener != null) {
				downloadTestResultListener.onError();
			}
		} else {
			// Clearing the old timer keeps increaseDownloadThreadCount from starting a timer left
			// from an earlier test when this test's workers connect.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			asyncTask = new AsyncTaskManager() {
				// Zero-based here: tickIndex++ gives the index into downloadedBytes, and the
				// server receives tick + 1.
				int tickIndex = 0;

				@Override
				protected void onPreExecute() {
					NetworkSpeedManager.this.isBroadbandTestRunning = true;
					NetworkSpeedManager.this.isError = false;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (NetworkSpeedManager.this.isError && NetworkSpeedManager.this.downloadTestResultListener != null) {
						NetworkSpeedManager.this.downloadTestResultListener.onError();
					}
				}

				@Override
				protected void onCancelled() {
					if (downloadTestResultListener != null) {
						downloadTestResultListener.onError();
					}
				}

				@Override
				protected Void doInBackground(String... arg0) {
					try {
						final URL ogurl = new URL(url);
						ExecutorService executor = Executors.newFixedThreadPool(NetworkSpeedManager.this._broadbandTestThreadCount);
						for (int index = 0; index < NetworkSpeedManager.this._broadbandTestThreadCount; index++) {
							futureList.add(executor.submit(new Runnable() {
								@Override
								public void run() {
									try {
										download(ogurl, NetworkSpeedManager.this);
									} catch (Exception e) {
										e.printStackTrace();
										executor.shutdown();
										// downloadFinished is also checked because workers can
										// fail while the test ends normally, and that must not be
										// reported as an error.
										if (!asyncTask.cancel(true) && isBroadbandTestRunning && !downloadFinished && !isError) {
											reportError(_context, downloadTestResultListener);
										}
										isError = true;
									}
								}
							}));
						}
						executor.shutdown();

						// The timer is built on the main looper; it is only started by
						// startDownloadTimer or increaseDownloadThreadCount, whichever finds all
						// workers connected and the timer assigned.
						Handler handler = new Handler(mContext.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (timer != null) {
									timer.cancel();
								}

								// started once every download thread is connected
								CountDownTimer downloadTimer = new CountDownTimer(testDuration, 1000) {

									@Override
									public void onTick(long arg0) {
										// Passes the shared field rather than downloadTimer; both
										// refer to the same timer once startDownloadTimer has run,
										// which happens before any tick.
										addToDownloadArray(timer);
										if (!TextUtils.isEmpty(uploadUrl)) {
											final int tick = tickIndex++;
											// addToDownloadArray has just appended this tick's
											// entry, so index tick is the entry for this tick.
											final long tickBytes = downloadedBytes.get(tick);
											new Thread(new Runnable() {

												@Override
												public void run() {
													APITask.uploadSpeedTickResults(_context, url, uploadUrl, 8 * tickBytes / 1024F / 1024F,
															tickBytes / 1024F / 1024F, tick + 1, 1, transactionId);
												}
											}).start();
										}
									}

									@Override
									public void onFinish() {
										// Both this and the early finish in addToDownloadArray
										// lead here; the downloadFinished guard keeps the result
										// from being produced twice.
										onDownloadTestFinished(_context, url, testDuration, transactionId);
									}
								};
								startDownloadTimer(downloadTimer);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						asyncTask.cancel(true);
						isError = true;
					}
					return null;
				}
			};
			asyncTask.execute("");
		}

	}

	/**
	 * Only clears the flag and cancels the background task; the running timer sees the flag on its
	 * next tick and finishes the test with the data gathered so far.
	 */
	public void stopBroadbandTest() {
		try {
			isBroadbandTestRunning = false;

			if (asyncTask != null) {
				asyncTask.cancel(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sums one byte column over every /proc/net/dev line whose text mentions one of the listed
	 * Wi-Fi, Ethernet or mobile interfaces. After trimming and splitting on whitespace, column 1
	 * is received bytes and column 9 transmitted bytes. On any failure the running total so far (0
	 * if nothing was read) is returned rather than an exception.
	 */
	final long readNetTrafficFile(boolean isUpload) {
		long tot = 0;
		Process p = null;
		BufferedReader in = null;
		try {
			p = Runtime.getRuntime().exec("cat /proc/net/dev");
			String temp;
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while ((temp = in.readLine()) != null) {
				if (temp.matches(".*(wlan0|eth0|rmnet0|rmnet_usb0|rmnet_data0|rmnet_ipa0).*")) {
					temp = temp.trim();
					String[] array = temp.split("\\s+");

					tot += Long.valueOf(array[isUpload ? 9 : 1]);
				}
			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Destroying the process in finally stops the cat child on every path.
			if (p != null) {
				p.destroy();
			}
		}
		return tot;
	}

	/**
	 * Get the broadcast address for the attached network.
	 */
	private InetAddress getBroadcastAddress() throws IOException {
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		// Takes the low byte first, matching the DhcpInfo int layout in which the first octet is
		// the lowest byte.
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);

		return InetAddress.getByAddress(quads);
	}

	/**
	 * Get the broadcast address for the attached network.
	 */
	private InetAddress getMyIP() throws IOException {
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();

		// Same computation as getBroadcastAddress: the address with every host bit set.
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}

	/**
	 * Closes one tick: stores the bytes counted since the last tick, reports them as Mbps with the
	 * 1-based tick number, and resets the per-tick counter. Synchronized with onPartDownloaded so
	 * a chunk is never lost between the read and the reset. Example: 2,097,152 bytes in a tick
	 * reports 16 Mbps.
	 */
	private synchronized void addToDownloadArray(CountDownTimer timer) {
		downloadedBytes.add(totalDownload);
		if (isBroadbandTestRunning) {
			if (downloadPartListener != null) {
				downloadPartListener.onPartialTestResult(8 * totalDownload / 1024.0 / 1024.0, downloadedBytes.size());
			}
		} else {
			// When a limit or stopBroadbandTest cleared the flag, the test ends here without
			// waiting for the timer's duration.
			timer.cancel();
			timer.onFinish();
		}
		totalDownload = 0;
	}

	private long calculateTotal(ArrayList<Long> bytesSoFar) {
		long result = 0;
		for (Long i : bytesSoFar)
			result += i;
		return result;
	}

	/**
	 * Runs on a worker thread: counts itself as connected only after the response stream is
	 * obtained, then reads 100 KB blocks until the stream ends or the test is finished, passing
	 * each block size to the listener.
	 */
	private void download(final URL ogurl, PartDownloadListener listener) throws Exception {
		URL url;
		try {
			url = ogurl;
			URLConnection conn = url.openConnection();
			conn.setUseCaches(false);
			conn.connect();
			InputStream stream = new BufferedInputStream(conn.getInputStream());
			try {
				int n = 0;
				byte[] b = new byte[100 * 1024];
				// Incremented after connecting, so connection setup time is kept out of the first
				// measured tick.
				increaseDownloadThreadCount();
				while ((n = stream.read(b)) != -1) {
					// Checked before counting, so a block read after the test ended is not added.
					if (downloadFinished)
						break;
					if (listener != null) {
						listener.onPartDownloaded(n);
					}
				}
			} catch (Exception e) {
				throw e;

			} finally {
				stream.close();
			}
		} catch (Exception e) {
			throw e;

		}

	}

	/**
	 * The timer starts only when the Nth worker has connected, so connection setup is not counted
	 * in the first tick. If timer is not assigned yet, startDownloadTimer starts it instead.
	 */
	private synchronized void increaseDownloadThreadCount() {
		activeThreadCount++;
		// The >= check plus synchronized access with startDownloadTimer makes the timer start at
		// whichever of the two events happens last; if a worker never connects, the count stays
		// below the thread count and the timer is not started.
		if (activeThreadCount >= _broadbandTestThreadCount && timer != null) {
			timer.start();
		}
	}

	/**
	 * Runs on the main thread when the timer is built; starts it at once if every worker connected
	 * before it existed.
	 */
	private synchronized void startDownloadTimer(CountDownTimer downloadTimer) {
		timer = downloadTimer;
		if (activeThreadCount >= _broadbandTestThreadCount) {
			timer.start();
		}
	}

	/**
	 * Called from every download worker for each block; totalDownload holds the current tick's
	 * bytes and totalDownloadedBytes the whole test's.
	 */
	@Override
	public synchronized void onPartDownloaded(int partSize) {
		totalDownload += partSize;
		totalDownloadedBytes += partSize;
		// Cumulative download cap: the workers are cancelled and the flag cleared, and the next
		// timer tick calls onFinish through addToDownloadArray.
		if (totalDownloadedBytes >= downloadLimit) {
			isBroadbandTestRunning = false;
			for (int index = 0; index < futureList.size(); index++) {
				futureList.get(index).cancel(true);
			}
			futureList.clear();
		}
	}

	/**
	 * Averages only the ticks that saw data, so seconds with no bytes do not pull the average
	 * down. Example: ticks of 0, 2,097,152 and 3,145,728 bytes total 5 MB = 40 Mb over 2 non-zero
	 * ticks, 20 Mbps, graded Good. If every tick is zero the average is 0/0, no band matches and
	 * nothing is reported.
	 */
	private void onDownloadTestFinished(Context _context, final String url, final long testDuration, final String transactionId) {
		if (!downloadFinished) {
			if (timer != null)
				timer.cancel();
			// Set before computing so workers still reading stop at their next block and a second
			// finish call does nothing.
			downloadFinished = true;
			final ArrayList<Double> arrMbps = new ArrayList<Double>();
			long totalBytes = 0;
			int zeroCounter = 0;
			for (long downloadedBytesTillNow : downloadedBytes) {
				if (downloadedBytesTillNow == 0) {
					zeroCounter++;
				}
				totalBytes += downloadedBytesTillNow;
				arrMbps.add((double) (8 * downloadedBytesTillNow / 1024F / 1024F));
			}
			final float totalMbps = 8F * (totalBytes / 1024F / 1024F);
			final float transferredMB = totalBytes / 1024F / 1024F;
			float averageBps = totalMbps / (downloadedBytes.size() - zeroCounter);
			TestStatus status = findStatus(averageBps, broadbandTestStatus);
			final float finalAverageMbps = averageBps;
			if (status != null) {
				if (downloadTestResultListener != null)
					downloadTestResultListener.onSpeedTestResult(arrMbps, averageBps, status.status, status.name);
				Executors.newSingleThreadExecutor().submit(new Runnable() {
					@Override
					public void run() {
						if (APITask.uploadSpeedTestResults(_context, url, arrMbps, finalAverageMbps, transferredMB, _broadbandTestThreadCount, testDuration, 1,
								transactionId)) {
							if (downloadTestResultListener != null) {
								downloadTestResultListener.uploadDataSuccess();
							}
						} else {
							if (downloadTestResultListener != null) {
								downloadTestResultListener.uploadDataFailure();
							}
						}
					}
				});

			}
		}
	}

	/**
	 * Returns the first band in list order whose half-open range holds the value, or null when
	 * none does (a negative value, one at or above the top endVal, or NaN). A null list throws
	 * inside the try and yields an ERROR band with code -1. Example: 4.2 against the broadband
	 * list matches Average [3, 5).
	 */
	final TestStatus findStatus(double mbps, ArrayList<TestStatus> arrStatus) {
		TestStatus status = null;
		try {
			for (TestStatus testStatus : arrStatus) {
				if (mbps >= testStatus.startVal && mbps < testStatus.endVal) {
					status = testStatus;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = new TestStatus("ERROR", -1, 0, 0);
		}
		return status;
	}

	/**
	 * Finds the ISP hop with a traceroute on a new thread, then pings gateway, ISP and a remote
	 * host through the other startDelayTest. A 60-second timer reports whatever delays are stored
	 * by then, so some may still be null. Because it creates a CountDownTimer, the caller's thread
	 * needs a Looper, and the returned sample count is the value set before this run, not
	 * sampleCount.
	 */
	public int startDelayTest(final Context mContext, final PingTestResultListener pingTestResultListener, final PingTestPartResultListener partialListener,
			final PingIpListener ipListener, final int sampleCount, final String remoteHostUrl) {
		this.mContext = mContext;
		this.pingTestPartListener = partialListener;
		this.ipListener = ipListener;
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				new TracerouteWithPing(mContext, new IspFinderListener() {

					@Override
					public void onIspFound(String ispIp) {
						NetworkSpeedManager.this.ispIp = ispIp;
						// remoteHostUrl becomes the target host; null picks one of the configured
						// remote hosts at random.
						startDelayTest(ispIp, pingTestResultListener, sampleCount, remoteHostUrl);
					}
				}).executeTraceroute("www.youtube.com", 4);
			}
		});
		thread.start();
		new CountDownTimer(60000, 1000) {

			@Override
			public void onTick(long arg0) {

			}

			@Override
			public void onFinish() {
				if (pingTestResultListener != null) {
					pingTestResultListener.onPingResult(gatewayIp, host, ispIp, delayGateway, delayHost, delayIsp);
				}
			}
		}.start();

		return _pingTestSampleCount;
	}

	/**
	 * Runs one ping command in the background and hands its result to the listener on the main
	 * thread through onPostExecute.
	 */
	private void pingAsync(final PING_TYPE pingType, final SinglePingResultListener listener, final String cmd) {
		final NetworkSpeedManager manager = this;
		new AsyncTaskManager() {
			private PingResult result;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(Void path) {
				listener.onPingResult(result);
			}

			@Override
			protected Void doInBackground(String... fileUrl) {
				result = manager.executeCmd(cmd, false, pingType);
				return null;
			}
		}.execute("");
	}

	/**
	 * Shortcut without a transaction id.
	 */
	public void pingHost(final Context _context, final PingTestResultListener pingTestResultListener, final int pingTestSampleCount, final String host) {
		pingHost(_context, pingTestResultListener, pingTestSampleCount, host, null);
	}

	/**
	 * Pings host pingTestSampleCount times in the background; the listener is called on the
	 * background thread with only the host result set, and the result is then posted to the
	 * server.
	 */
	public void pingHost(final Context _context, final PingTestResultListener pingTestResultListener, final int pingTestSampleCount, final String host,
			final String transactionId) {
		final String baseCmd = "ping -c " + pingTestSampleCount + " ";
		if (DeviceUtils.isNetworkUnavailable(_context)) {
			if (pingTestResultListener != null) {
				pingTestResultListener.onError();
			}
		} else {
			new AsyncTaskManager() {
				@Override
				protected void onPreExecute() {

				}

				@Override
				protected void onPostExecute(Void path) {
				}

				@Override
				protected Void doInBackground(String... fileUrl) {
					// executeCmd returns null only when the process cannot be started; an
					// unparseable reply still gives a result graded ERROR.
					final PingResult broadband = executeCmd(baseCmd + host, false, PING_TYPE.HOST);
					if (pingTestResultListener != null) {
						pingTestResultListener.onPingResult(gatewayIp, NetworkSpeedManager.this.host, ispIp, null, broadband, null);
					}
					if (broadband != null) {
						Executors.newSingleThreadExecutor().submit(new Runnable() {
							@Override
							public void run() {
								if (APITask.uploadPingTestResults(_context, host, broadband.delays, broadband.delayAvg, pingTestSampleCount, 3, transactionId)) {
									if (pingTestResultListener != null) {
										pingTestResultListener.uploadDataSuccess();
									}
								} else {
									if (pingTestResultListener != null) {
										pingTestResultListener.uploadDataFailure();
									}
								}
							}
						});

					} else {
						if (pingTestResultListener != null) {
							pingTestResultListener.onError();
						}
					}
					return null;
				}
			}.execute("");
		}
	}

	/**
	 * Shortcut without a transaction id.
	 */
	public void pingGateway(final Context _context, final PingTestResultListener pingTestResultListener, final int pingTestSampleCount) {
		pingGateway(_context, pingTestResultListener, pingTestSampleCount, null);
	}

	/**
	 * Reads the gateway through the mContext field, not _context, so a method that sets mContext
	 * must have run first. The gateway address is also kept in gatewayIp for later callbacks.
	 */
	public void pingGateway(final Context _context, final PingTestResultListener pingTestResultListener, final int pingTestSampleCount,
			final String transactionId) {
		wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		gatewayIp = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
		final String baseCmd = "ping -c " + pingTestSampleCount + " ";
		if (DeviceUtils.isNetworkUnavailable(_context)) {
			if (pingTestResultListener != null) {
				pingTestResultListener.onError();
			}
		} else {
			new AsyncTaskManager() {
				@Override
				protected void onPreExecute() {

				}

				@Override
				protected void onPostExecute(Void path) {
				}

				@Override
				protected Void doInBackground(String... fileUrl) {
					final PingResult gateway = executeCmd(baseCmd + gatewayIp, false, PING_TYPE.GATEWAY);
					if (pingTestResultListener != null) {
						pingTestResultListener.onPingResult(gatewayIp, host, ispIp, gateway, null, null);
					}
					if (gateway != null) {
						Executors.newSingleThreadExecutor().submit(new Runnable() {
							@Override
							public void run() {
								if (APITask.uploadPingTestResults(_context, gatewayIp, gateway.delays, gateway.delayAvg, pingTestSampleCount, 4, transactionId)) {
									if (pingTestResultListener != null) {
										pingTestResultListener.uploadDataSuccess();
									}
								} else {
									if (pingTestResultListener != null) {
										pingTestResultListener.uploadDataFailure();
									}
								}
							}
						});

					} else {
						if (pingTestResultListener != null) {
							pingTestResultListener.onError();
						}
					}
					return null;
				}
			}.execute("");
		}
	}

	/**
	 * Shortcut without a transaction id or partial-result URL.
	 */
	public void pingTraceRoute(final Context _context, final TraceRouteListener listener, final PartialNetworkTraceListener partialListener, final String url) {
		pingTraceRoute(_context, listener, partialListener, null, url, null);
	}

	/**
	 * Two paths: on ARM devices where the traceroute binary is available it is extracted once into
	 * the app data directory and run through a scheduled TraceRouteTask; otherwise
	 * TracerouteWithPing builds the trace from pings up to its maximum TTL.
	 */
	public void pingTraceRoute(final Context _context, final TraceRouteListener listener, final PartialNetworkTraceListener partialListener,
			final String transactionId, final String url, final String partialUrl) {
		if (Build.CPU_ABI.toLowerCase().startsWith("arm") && DataUsageRepository.isAvailable("traceroute", _context)) {
			String tracerouteFile = "/data/data/" + _context.getPackageName() + "/traceroute";
			if (!DataUsageRepository.fileExists(tracerouteFile)) {
				String app_name = _context.getPackageName();
				try {
					File sdCard = null;
					String ext_storage_state = Environment.getExternalStorageState();
					// Creates an app-named folder on external storage when it is mounted; any
					// failure here is ignored and does not stop the extraction below.
					if (Environment.MEDIA_MOUNTED.equals(ext_storage_state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(ext_storage_state)) {
						sdCard = Environment.getExternalStorageDirectory();

						File dir = new File(sdCard, app_name);
						if (!dir.exists())
							dir.mkdirs();
					}
				} catch (Exception n) {
				}
				// Only runs when the binary is not already present, so extraction happens once per
				// install.
				BinaryExtractor.extract(_context, tracerouteFile);
			}
			TraceHandler handler = new TraceHandler(_context, listener, partialListener, transactionId, url, partialUrl);
			new AlarmScheduler(_context, tracerouteFile);
			AlarmScheduler.schedule(new TraceRouteTask(url, handler));
		} else {
			new TracerouteWithPing(_context, new TraceRouteListener() {

				@Override
				public void onTraceRouteTestResult(final List<TraceContainer> traces) {
					// The final trace is uploaded in the background first and handed to the
					// listener on the main thread afterwards, so the listener sees it only after
					// the upload attempt.
					new AsyncTaskManager() {
						@Override
						protected void onPreExecute() {

						}

						@Override
						protected void onPostExecute(Void path) {
							if (listener != null) {
								listener.onTraceRouteTestResult(traces);
							}
						}

						@Override
						protected Void doInBackground(String... fileUrl) {
							APITask.uploadTraceRouteTestResults(_context, url, traces, 6, transactionId);
							return null;
						}
					}.execute("");
				}
			}, new PartialNetworkTraceListener() {

				@Override
				public void onPartialTestResult(final TraceContainer container) {
					// Each hop is handled on its own thread, so partial results can reach the
					// listener out of order and off the main thread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							if (!TextUtils.isEmpty(partialUrl)) {
								APITask.uploadTraceRouteRealResults(_context, url, partialUrl, container, 6, transactionId);
							}
							if (partialListener != null) {
								partialListener.onPartialTestResult(container);
							}
						}
					}).start();
				}
			}).executeTraceroute(url, TracerouteWithPing.maxTtl);
		}
	}

	/**
	 * Shortcut without a transaction id.
	 */
	public void pingISP(final Context _context, final PingTestResultListener pingTestResultListener, final String url, final int pingCount) {
		pingISP(_context, pingTestResultListener, url, pingCount, null);
	}

	/**
	 * Traces toward url to find the ISP hop, then pings that hop pingCount times; every callback,
	 * including onPingResult, runs on the traceroute thread rather than the main thread.
	 */
	public void pingISP(final Context _context, final PingTestResultListener pingTestResultListener, final String url, final int pingCount,
			final String transactionId) {
		if (DeviceUtils.isNetworkUnavailable(_context)) {
			if (pingTestResultListener != null) {
				pingTestResultListener.onError();
			}
		} else {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					new TracerouteWithPing(_context, new IspFinderListener() {

						@Override
						public void onIspFound(String ip) {
							final String baseCmd = "ping -c " + pingCount + " ";
							ispIp = ip;
							final PingResult isp = executeCmd(baseCmd + ispIp, false, PING_TYPE.ISP);
							if (pingTestResultListener != null) {
								pingTestResultListener.onPingResult(gatewayIp, host, ispIp, null, null, isp);
							}
							if (isp != null) {
								Executors.newSingleThreadExecutor().submit(new Runnable() {
									@Override
									public void run() {
										if (APITask.uploadPingTestResults(_context, url, isp.delays, isp.delayAvg, pingCount, 5, transactionId)) {
											if (pingTestResultListener != null) {
												pingTestResultListener.uploadDataSuccess();
											}
										} else {
											if (pingTestResultListener != null) {
												pingTestResultListener.uploadDataFailure();
											}
										}
									}
								});

							} else {
								if (pingTestResultListener != null) {
									pingTestResultListener.onError();
								}
							}
						}
					}).executeTraceroute(url, 4);
				}
			});
			thread.start();
		}
	}

	/**
	 * Pings gateway, ISP and host in that order on one background task, calling the listener after
	 * each with the results known so far, so earlier calls carry null for later targets. baseCmd
	 * is used as the host name, and a sample count of -1 keeps the previous count.
	 */
	public void startDelayTest(final String ispIp, final PingTestResultListener pingTestResultListener, final int pingTestSampleCount, final String baseCmd) {
		wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		gatewayIp = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
		if (pingTestSampleCount != -1) {
			_pingTestSampleCount = pingTestSampleCount;
		}
		final String cmd = "ping -c " + _pingTestSampleCount + " ";
		if (baseCmd != null) {
			host = baseCmd;
		} else {
			host = _pingTestRemoteHosts[new Random().nextInt(_pingTestRemoteHosts.length)];
		}
		// Reset so the 60-second report in the public startDelayTest cannot show values from an
		// earlier run.
		delayGateway = null;
		delayIsp = null;
		delayHost = null;
		if (ipListener != null) {
			ipListener.onPingIpResult(gatewayIp, ispIp, host);
		}
		new AsyncTaskManager() {
			private PingResult gateway;
			private PingResult isp;
			private PingResult broadband;

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected void onPostExecute(Void path) {
			}

			@Override
			protected Void doInBackground(String... fileUrl) {
				gateway = executeCmd(cmd + gatewayIp, false, PING_TYPE.GATEWAY);
				delayGateway = gateway;
				if (pingTestResultListener != null) {
					pingTestResultListener.onPingResult(gatewayIp, host, ispIp, gateway, broadband, isp);
				}
				isp = executeCmd(cmd + ispIp, false, PING_TYPE.ISP);
				delayIsp = isp;
				if (pingTestResultListener != null) {
					pingTestResultListener.onPingResult(gatewayIp, host, ispIp, gateway, broadband, isp);
				}
				broadband = executeCmd(cmd + host, false, PING_TYPE.HOST);
				delayHost = broadband;
				if (pingTestResultListener != null) {
					pingTestResultListener.onPingResult(gatewayIp, host, ispIp, gateway, broadband, isp);
				}
				return null;
			}
		}.execute("");
	}

	/**
	 * Runs the command directly, or through su -c when sudo is true, and parses its standard
	 * output; it returns null only when starting or reading the process throws outside the parser.
	 */
	private PingResult executeCmd(String cmd, boolean sudo, PING_TYPE ping_type) {
		try {

			Process p;
			if (!sudo)
				p = Runtime.getRuntime().exec(cmd);
			else {
				p = Runtime.getRuntime().exec(new String[] { "su", "-c", cmd });
			}
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
			PingResult res = processPingOutput(stdInput, ping_type);
			p.destroy();
			return res;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Collects each reply's delay and returns at the summary line. Example: a reply line ending
	 * time=12.3 ms gives 12.3; "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" splits on "/" so
	 * index 4 is 12.3, the average, graded Average [10, 20). With no summary line the result is a
	 * 0 average graded ERROR with the delays read so far.
	 */
	private PingResult processPingOutput(BufferedReader br, PING_TYPE ping_type) {
		int counter = 0;
		ArrayList<Double> delays = new ArrayList<Double>();
		try {
			String str = "";
			String[] temp;
			while ((str = br.readLine()) != null) {
				if (str.contains("time=")) {
					final double delay = Double.parseDouble(str.substring(str.indexOf("time=") + 5).split(" ")[0]);
					// The counter is 0-based and counts only reply lines, so lost packets do not
					// leave gaps in the numbering.
					if (pingTestPartListener != null) {
						pingTestPartListener.onPingPartTestResult(delay, counter, ping_type);
					}
					delays.add(delay);
					counter++;
				}
				if (str.contains("rtt min/avg/max/mdev = ")) {
					temp = str.split("/");
					String delayAvg = "0";
					if (temp.length >= 5) {
						delayAvg = temp[4];
					}
					ArrayList<TestStatus> testStatus = null;
					if (ping_type == PING_TYPE.GATEWAY) {
						testStatus = pingTestStatus;
					} else if (ping_type == PING_TYPE.ISP) {
						testStatus = ispPingTestStatus;
					} else if (ping_type == PING_TYPE.HOST) {
						testStatus = remotePingTestStatus;
					}
					return new PingResult(Double.valueOf(delayAvg), delays, findStatus(Float.valueOf(delayAvg), testStatus));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new PingResult(0D, delays, new TestStatus("ERROR", -1, 0, 0));
	}

	/**
	 * Endless source of random bytes used as the upload body: reads never return -1, so an upload
	 * ends only when the stream is closed or its thread is interrupted.
	 */
	class RandomInputStream extends InputStream {
		private Random generator;
		private boolean closed;

		private RandomInputStream() {
			generator = new Random();
			closed = false;
		}

		public int read() throws IOException {
			checkOpen();
			// nextInt() % 256 lies in -255..255, so the negation maps it into 0..255 as
			// InputStream.read requires.
			int v = generator.nextInt() % 256;
			return v >= 0 ? v : -v;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			checkOpen();
			// Always fills exactly len bytes and returns len, so a caller never sees a short read
			// or end of stream.
			byte temp[] = new byte[len];
			generator.nextBytes(temp);
			System.arraycopy(temp, 0, b, off, len);
			return len;
		}

		public int read(byte[] b) throws IOException {
			checkOpen();
			generator.nextBytes(b);
			return b.length;
		}

		/**
		 * Reports len bytes as skipped without consuming anything, since every byte is random
		 * anyway.
		 */
		public long skip(long len) throws IOException {
			checkOpen();
			return len;
		}

		public int available() {
			return 0x7fffffff;
		}

		public void close() {
			closed = true;
		}

		/**
		 * An interrupt from a cancelled future surfaces here as InterruptedIOException, which ends
		 * the blocking upload in its worker.
		 */
		private void checkOpen() throws IOException {
			if (closed)
				throw new IOException("Input stream closed");
			else if (Thread.currentThread().isInterrupted())
				throw new InterruptedIOException();
			else
				return;
		}
	}

	/**
	 * Maps an average Mbps to the broadband band code, for example 6.0 to 3 (Good), and returns -1
	 * when no band matches.
	 */
	public int findDownloadStatus(double avgTotalDownload) {
		TestStatus status = findStatus(avgTotalDownload, broadbandTestStatus);
		if (status != null) {
			return status.status;
		} else {
			return -1;
		}
	}

}
