/*
 * Runs as a started Android service that ranges BLE beacons with the AltBeacon library, watches
 * geofences through Google Play services, and reports both to a remote server through
 * ZennenixService. onStartCommand fetches the advertising ID, and handleStart then either sends an
 * init request or, with a still-valid saved init and an unchanged advertising ID, starts ranging
 * when Bluetooth is on. A successful init sets the scan intervals, geofences and beacon manager.
 * Each ranging callback goes through sendBeaconDevice, which moves beacons between activeDeviceSet
 * and missingDeviceSet, sends event and exit requests on interval timers and, in offline mode,
 * picks templates locally for sendPush. A repeating alarm delivers a new start to onStartCommand,
 * and stopping goes through a local broadcast that also cancels that alarm.
 */
package com.zennenix.sdk.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennenix.sdk.R;
import com.zennenix.sdk.data.Callback;
import com.zennenix.sdk.data.service.ZennenixService;
import com.zennenix.sdk.di.component.ZennenixSdkComponent;
import com.zennenix.sdk.model.ZennenixAPIParams;
import com.zennenix.sdk.model.ZennenixAction;
import com.zennenix.sdk.model.ZennenixBatteryModel;
import com.zennenix.sdk.model.ZennenixGeoModel;
import com.zennenix.sdk.model.ZennenixGeoTempModel;
import com.zennenix.sdk.model.ZennenixInitModel;
import com.zennenix.sdk.model.ZennenixOfflineTemplateModel;
import com.zennenix.sdk.model.ZennenixTemplateGuidShowCount;
import com.zennenix.sdk.model.ZennenixTemplateModel;
import com.zennenix.sdk.model.ZennenixTemplateNotifyResult;
import com.zennenix.sdk.model.ZennenixTemplateOptions;
import com.zennenix.sdk.model.ZennenixTemplateRule;
import com.zennenix.sdk.model.response.BaseResponse;
import com.zennenix.sdk.model.response.EventClientResponse;
import com.zennenix.sdk.model.response.NotifyClientResponse;
import com.zennenix.sdk.ui.activity.ZennenixMainActivity;
import com.zennenix.sdk.util.ZennenixConfig;
import com.zennenix.sdk.util.ZennenixConstant;
import com.zennenix.sdk.util.ZennenixInstance;
import com.zennenix.sdk.util.ZennenixSimpleCache;
import com.zennenix.sdk.util.GeofenceErrorMessages;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * The service is its own listener for the Play services connection, the geofence add and remove
 * results, fused location updates and the beacon library's service connection, so all of those
 * callbacks read and write the same fields below.
 */
@SuppressLint("Registered")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Zennenix extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>,
    LocationListener, BeaconConsumer {

  private static final String TAG            = "Zennenix ";

  /**
   * Filled by the inject call in onCreate; every method that talks to the server, builds JSON or
   * reads preferences depends on that call having run first.
   */
  @Inject
  ZennenixService  mZennenixService;
  @Inject
  Gson          mGson;
  @Inject
  SharedPreferences mSharedPreferences;

  /**
   * Static, so it outlives a single service instance within the process; handleStart compares the
   * integration ID from the API params against it to notice a change.
   */
  private static String            integrationId       = "";
  private        BeaconManager     beaconManager;
  /**
   * Holds the result of checkInitState and is cleared by handleStart when the integration ID
   * changes; while false, handleStart takes the init path instead of starting the beacon manager.
   */
  private        AtomicBoolean     initIsSuccessful;
  /**
   * Mirrored to local listeners through the ZENNENIX_STATUS_INTENT broadcast: set true in
   * handleStart once a network connection is found, and false in onDestroy.
   */
  private AtomicBoolean isServiceRunning;
  /**
   * Scan and between-scan periods are milliseconds taken as sent; the general, search and exit
   * intervals arrive in seconds and are stored here multiplied by 1000.
   */
  private long  zennenixBetweenScanPeriod;
  private long  zennenixScanPeriod;
  private long  zennenixSearchInterval;
  private long  zennenixExitInterval;
  private long  zennenixGeneralInterval;
  /**
   * Hours since the epoch of the last saved init, written by saveInitParams and read back by
   * checkInitState; zero until a token has been saved.
   */
  private long  lastInitHour      = 0;
  /**
   * Wall-clock milliseconds of the last event request; sendBeaconDevice sends a periodic event
   * once zennenixSearchInterval has passed since this value.
   */
  private long  lastEventClientCallTime;
  /**
   * Wall-clock milliseconds of the last missing-device check; sendBeaconDevice runs the next check
   * once zennenixExitInterval has passed since this value.
   */
  private long  lastCheckMissingCallTime;
  /**
   * Stamped at the start of each ranging callback; updateMissingDevicesList and
   * checkMissingDevicesList measure missing time against it, so their results are only meaningful
   * when called after sendBeaconDevice has set it.
   */
  private long  timeNow;
  /**
   * Start ID of the latest onStartCommand, kept with startIntent so recordAdId can pass both to
   * handleStart when the advertising ID lookup finishes.
   */
  private int  startId;
  private AlarmManager zennenixAlarm;
  private Handler      startHandler;
  private Intent       startIntent;
  /**
   * Beacons in range that carry a tracked UUID, keyed by the major-minor string from
   * ZennenixConfig; each ranging pass stores the newest Beacon object so RSSI and distance stay
   * current.
   */
  private HashMap<String, Beacon> activeDeviceSet;
  /**
   * Beacons that dropped out of range, mapped to the timeNow value of the pass in which they
   * disappeared.
   */
  private HashMap<Beacon, Long>   missingDeviceSet;
  /**
   * Created on the first getBatteryState call and updated in place afterwards, so every caller
   * receives the same object.
   */
  private ZennenixBatteryModel localBattery;
  private   GoogleApiClient            mGoogleApiClient;
  private   Location                   mLastLocation;
  /**
   * Beacon UUIDs that count as tracked; setActiveDevices adds the init UUID list whenever init
   * params exist, and nothing here removes entries, so the set only grows during the service's
   * life.
   */
  private   HashSet<String>            zennenixUuidSet;
  //for geofencing
  protected ArrayList<Geofence>        mGeofenceList;
  /**
   * Persisted under the GEOFENCES_ADDED_KEY preference so a new service instance knows whether
   * registration happened; onLocationChanged retries registration while it is false and the list
   * is not empty.
   */
  private   boolean mGeofencesAdded;
  private   PendingIntent              mGeofencePendingIntent;
  /**
   * Advertising ID and limit-ad-tracking flag last seen; static, reset to ("", true) in onCreate
   * and replaced by isNewAdvertisingId before the init request reads it.
   */
  private static Pair<String, Boolean> zennenixLastAdPair;
  /**
   * API user string with every character outside a-z, A-Z and 0-9 removed; passed to
   * ZennenixMainActivity with each notification.
   */
  private static String                apiUserEndpoint;
  /**
   * Offline templates grouped by merchant key, filled from offline event responses; the map also
   * serves as the lock for the offline merge code and the notify-result handler.
   */
  private  HashMap<String, ArrayList<ZennenixTemplateModel>> merchantTemplateListMap;
  /**
   * Image guid to the epoch second the template was last shown; static, written together with the
   * same keys in preferences by checkTemplateLogic and reloaded from preferences in onCreate in
   * offline mode.
   */
  private  static final HashMap<String, Long>   templateLastShownDate = new HashMap<>();
  /**
   * Counter for notification IDs and their pending-intent request codes; each user increments it
   * before use, so the first ID handed out is 1.
   */
  private  int                         pushOnlyNotificationId;
  /**
   * Device major-minor key to the offline templates whose rules name that device, rebuilt from
   * merchantTemplateListMap after each offline event response that lists merchants;
   * checkTemplateLogic looks active devices up here.
   */
  private  HashMap<String, HashSet<ZennenixTemplateModel>> deviceTemplateMap;
  /**
   * Taken from the offline event response; checkTemplateLogic shows templates only while
   * totalShowCount is below maxShowCount, and adds one to totalShowCount per batch it shows.
   */
  private static int                 maxShowCount;
  private  static int                 totalShowCount;
  /**
   * Image guid to the transaction ID from the latest notify-template result; stored in
   * ZennenixSimpleCache after each offline notify reply that matched a template.
   */
  private HashMap<String, String>  guidTransactionIdMap;

  /**
   * Returning null means clients can only start this service, not bind to it.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    // Creates the DI component from the application when none exists yet, so the injection below
    // has a component to use.
    if (ZennenixSdkComponent.getBaseComponent() == null) {
      ZennenixSdkComponent.init(getApplication());
    }
    ZennenixSdkComponent.getBaseComponent().inject(this);
    startHandler = new Handler();
    zennenixUuidSet = new HashSet<>();
    // Both timers start at creation time, so with the default 60000 ms search interval no periodic
    // event goes out during the first minute, and the first missing-device check waits one exit
    // interval.
    lastEventClientCallTime = System.currentTimeMillis();
    lastCheckMissingCallTime = lastEventClientCallTime;
    initIsSuccessful = new AtomicBoolean();
    isServiceRunning = new AtomicBoolean();
    activeDeviceSet = new HashMap<>();
    missingDeviceSet = new HashMap<>();
    zennenixLastAdPair = Pair.create("", true);
    merchantTemplateListMap = new HashMap<>();
    deviceTemplateMap = new HashMap<>();
    guidTransactionIdMap = new HashMap<>();

    // Without BLE the service stops itself here, and neither the receivers nor the alarm below are
    // set up.
    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      Log.e(TAG, "BLE is not supported on this device! Zennenix service will be terminated.");
      this.stopSelf();
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      Log.e(TAG, "Zennenix service is not supported below Android API Level 18!");
      this.stopSelf();
    } else {
      // GEOFENCE
      mGeofenceList = new ArrayList<>();
      mGeofencePendingIntent = null;
      // The flag survives restarts through preferences, while mGeofenceList starts empty on each
      // creation.
      mGeofencesAdded = mSharedPreferences.getBoolean("com.zennenix.sdk.GEOFENCES_ADDED_KEY", false);

      // Kick off the process of building a GoogleApiClient and requesting the LocationServices
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED) {
        // Without fine location permission mGoogleApiClient stays null; the location and geofence
        // methods test for null before using it.
        buildGoogleApiClient();
      }

      // In offline mode checkTemplateLogic writes each shown template's epoch second under its
      // image guid in these same preferences, so copying the whole preference map restores the
      // last-shown times after a restart, together with every other stored entry.
      if (ZennenixConstant.OFFLINE_SDK) {
        HashMap entries = (HashMap) mSharedPreferences.getAll();
        templateLastShownDate.putAll(entries);
      }

      // Both receivers must be registered before stopZennenix can run below. Otherwise its stop
      // broadcast would be lost and the service would not stop.
      LocalBroadcastManager.getInstance(this).registerReceiver(zennenixGeoReceiver,
          new IntentFilter("com.zennenix.sdk.BROADCAST_ZENNENIX_GEO"));
      LocalBroadcastManager.getInstance(this).registerReceiver(stopZennenixReceiver,
          new IntentFilter("BROADCAST_CHANGE_STATE_ZENNENIX"));

      //set default values until init fetch intervals from json
      zennenixGeneralInterval = 5000L;
      // These defaults, like the general interval above, are milliseconds; they have to be set
      // before startAlarmManager below reads zennenixGeneralInterval for its first trigger and
      // repeat.
      zennenixSearchInterval = 60000L;
      zennenixExitInterval = 30000L;
      zennenixScanPeriod = 1100L;
      zennenixBetweenScanPeriod = 1000L;

      ZennenixInitModel initParams = null;
      if (startIntent != null) {
        ZennenixInstance.sharedInstance().setIntent(startIntent);
      }
      // The shared instance may still hold init parameters from an earlier run; they decide
      // whether a device without a Bluetooth adapter keeps running for geofences.
      initParams = ZennenixInstance.sharedInstance().getInitParams();
      // Example: no Bluetooth adapter and init params whose geo data flag is false lead to
      // stopZennenix; with geo data the alarm is started and the service keeps running for
      // geofences.
      if (BluetoothAdapter.getDefaultAdapter() == null && !(initParams != null && initParams.isGeoDataAvailable())) {
        Log.d(TAG, "Failed to get Bluetooth adapter, Zennenix service will terminate..");
        this.stopZennenix();
      } else {
        this.startAlarmManager();
      }
    }
  }

  //for geo stuff
  private synchronized void buildGoogleApiClient() {

    // The outcome of connect arrives later in onConnected or onConnectionFailed; a builder failure
    // is only printed, leaving mGoogleApiClient as it was.
    try {
      mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .addApi(LocationServices.API)
          .build();
      mGoogleApiClient.connect();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the battery status, level and scale, each -1 when no battery broadcast is available.
   */
  private ZennenixBatteryModel getBatteryState() {

    // A null receiver returns the current sticky battery broadcast without registering anything,
    // so nothing has to be unregistered later.
    Intent batteryIntent = Zennenix.this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int status = -1, level = -1, scale = -1;
    if (batteryIntent != null) {
      status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    }
    if (localBattery == null) {
      localBattery = new ZennenixBatteryModel(status, level, scale);
    } else {
      localBattery.setParams(status, level, scale);
    }
    return localBattery;
  }

  /**
   * Builds a service PendingIntent to GeofenceTransitionsIntentService with request code 0 and
   * FLAG_UPDATE_CURRENT; equal PendingIntents from repeated calls let removeGeofences name the
   * same registration that registerGeofences made.
   */
  private PendingIntent getGeofencePendingIntent() {
    // Reuse the PendingIntent if we already have it.
    if (mGeofencePendingIntent != null) {
      return mGeofencePendingIntent;
    }
    Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
    return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Reads mGeofenceList at call time, so populateGeofenceList has to fill the list before
   * registerGeofences asks for this request.
   */
  private GeofencingRequest getGeofencingRequest() {
    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

    // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
    // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
    // is already inside that geofence.
    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

    // Add the geofences to be monitored by geofencing service.
    builder.addGeofences(mGeofenceList);

    // Return a GeofencingRequest.
    return builder.build();
  }

  /**
   * Handles BROADCAST_CHANGE_STATE_ZENNENIX, sent by stopZennenix with BROADCAST_STOP_ZENNENIX
   * set; it can persist the auto-start opt-out, and when asked to stop it cancels the polling
   * alarm, reports exits and stops the service.
   */
  private BroadcastReceiver stopZennenixReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        boolean canStopService = intent.getBooleanExtra("BROADCAST_STOP_ZENNENIX", false);
        boolean cancelAutoStart = intent.getBooleanExtra("ZENNENIX_CANCEL_AUTOSTART", false);
        // Only a true extra is written here; onStartCommand overwrites the stored value from each
        // non-null start intent.
        if (cancelAutoStart) {
          mSharedPreferences.edit().putBoolean("ZENNENIX_CANCEL_AUTOSTART", true).apply();
        }
        if (canStopService) {
          Intent polling = new Intent(context, Zennenix.class);
          PendingIntent pendingIntent = PendingIntent.getService(context, 0, polling, PendingIntent.FLAG_UPDATE_CURRENT);
          zennenixAlarm = (AlarmManager) getSystemService(ALARM_SERVICE);
          zennenixAlarm.cancel(pendingIntent);
          // The beacons still around are left with the service: the server is told of each.
          for (String majorMinor : activeDeviceSet.keySet()) {
            exitClientDo(majorMinor);
          }
          // stopSelf leads to onDestroy, which unbinds the beacon manager, unregisters both
          // receivers and removes geofences.
          Zennenix.this.stopSelf();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Receives geofence transitions broadcast locally on BROADCAST_ZENNENIX_GEO, carrying the
   * triggered geofence request IDs and the transition type.
   */
  private BroadcastReceiver zennenixGeoReceiver = new BroadcastReceiver() {

    // Reports each geofence transition received from the geofence service to the server.
    @Override
    public void onReceive(Context context, Intent intent) {
      // The IDs are the guids given as request IDs in populateGeofenceList, so each one names a
      // location from the set sent by the server.
      ArrayList<String> geoID = intent.getStringArrayListExtra("com.zennenix.sdk.GEO_LIST");
      String locationTransitionType = intent.getStringExtra("com.zennenix.sdk.GEO_TRANSITION");
      String accessToken = null;
      try {
        // A missing init model is caught here, and the requests then go out with a null token.
        accessToken = ZennenixInstance.sharedInstance().getInitParams().getAccessToken();
      } catch (Exception e) {
        e.printStackTrace();
      }
      for (String guid : geoID) {
        Map<String, String> impressionParams = new HashMap<>();
        String jsonImpression = "";
        try {
          impressionParams.put("accessToken", accessToken);
          // Without a fix from onConnected or onLocationChanged, both coordinates are sent as 0.0.
          impressionParams.put("latitude", mLastLocation != null ? String.valueOf(mLastLocation.getLatitude()) : "0.0");
          impressionParams.put("longitude", mLastLocation != null ? String.valueOf(mLastLocation.getLongitude()) : "0.0");
          impressionParams.put("guid", guid);
          impressionParams.put("type", locationTransitionType);
          // Each request gets its own upper-case random UUID as ctid and a local-time timestamp
          // without zone, the same scheme every map-built request in this class uses.
          String uuid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
          String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
          impressionParams.put("ctid", uuid);
          impressionParams.put("timestamp", timestamp);
          impressionParams.put("ostype", "2");
          jsonImpression = mGson.toJson(impressionParams);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // One notifyLocation call is made per geofence ID; its reply can bring templates and a new
        // geofence set.
        makeNotifyLocationRequest(jsonImpression);
      }
    }
  };

  /**
   * Runs for the app's own start and for each firing of the alarm from startAlarmManager, so the
   * start sequence below repeats at the general interval.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      // onCreate has stopped the service for want of BLE; the start that follows it does nothing.
      this.stopSelf();
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      Log.e(TAG, "Zennenix service is not supported below Android API Level 18!");
      this.stopSelf();
    } else {
      // Reconnects a client that may have dropped; a client already connected is left as it is,
      // and onConnected refreshes the last location after a new connection.
      if (mGoogleApiClient != null) {
        mGoogleApiClient.connect();
      }
      this.startIntent = intent;
      this.startId = startId;

      try {
        // Alarm starts carry no extras, so each poll stores false under ZENNENIX_CANCEL_AUTOSTART.
        if (this.startIntent != null) {
          boolean cancelAutoStart = intent.getBooleanExtra("ZENNENIX_CANCEL_AUTOSTART", false);
          mSharedPreferences.edit().putBoolean("ZENNENIX_CANCEL_AUTOSTART", cancelAutoStart).apply();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        // With Play services the advertising ID is fetched off the main thread and handleStart
        // runs from recordAdId when it arrives; without them handleStart runs at once with an
        // empty ID and opt-out set.
        if (checkPlayServices()) {
          new AdvertisingIdTask().execute();
        } else {
          recordAdId(Pair.create("", true));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Fallback: if the advertising ID has not arrived within 10 seconds, StartRunnable runs
      // handleStart with an empty ID; recordAdId clears this handler's callbacks, which cancels
      // the fallback when the ID comes first.
      if (this.startIntent != null) {
        StartRunnable sr = new StartRunnable(startIntent, startId);
        startHandler = new Handler();
        startHandler.postDelayed(sr, 10000L);
      }
    }

    // START_STICKY lets the system recreate the service with a null intent after a kill; then no
    // fallback runnable is posted and handleStart is reached only through the advertising-ID
    // branch.
    return START_STICKY;
  }

  /**
   * Called by the beacon library once the bind in startBeaconManager connects; the notifier
   * registered here feeds every ranging result to sendBeaconDevice.
   */
  @Override
  public void onBeaconServiceConnect() {
    beaconManager.addRangeNotifier(new RangeNotifier() {

      @Override
      public void didRangeBeaconsInRegion(Collection<Beacon> Beacons, Region region) {

        sendBeaconDevice((ArrayList<Beacon>) Beacons, region);
      }
    });

    // A RemoteException from the library is swallowed, which leaves ranging unstarted until the
    // next bind.
    try {
      ZennenixInitModel initParams = ZennenixInstance.sharedInstance().getInitParams();

      if (initParams != null) {
        // The region has no identifiers, so every beacon the parser reads is ranged; UUID
        // filtering happens later in setActiveDevices and filterRandomMajorMinor. Ranging starts
        // only when init delivered a non-empty UUID list.
        if (initParams.getUUIDList() != null && initParams.getUUIDList().size() > 0) {
          beaconManager.startRangingBeaconsInRegion(new Region("com.zennenix.BeaconID", null, null, null));
        }
      }
    } catch (RemoteException e) {
    }
  }

  /**
   * Teardown order matters: geofences are removed while the Play services client is still
   * connected, and only then is it disconnected.
   */
  @Override
  public void onDestroy() {
    // Unbinding ends ranging callbacks before the device maps are cleared below.
    stopBeaconManager();
    // Drops any StartRunnable still waiting on the handler.
    startHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
    if (activeDeviceSet != null && !activeDeviceSet.isEmpty()) {
      activeDeviceSet.clear();
    }
    if (missingDeviceSet != null && !missingDeviceSet.isEmpty()) {
      missingDeviceSet.clear();
    }

    LocalBroadcastManager.getInstance(this).unregisterReceiver(stopZennenixReceiver);
    isServiceRunning.set(false);
    // Tells local listeners the service has stopped, with ZENNENIX_STATUS false.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ZENNENIX_STATUS_INTENT").putExtra("ZENNENIX_STATUS", isServiceRunning.get()));
    LocalBroadcastManager.getInstance(this).unregisterReceiver(zennenixGeoReceiver);
    // Must come before the disconnect below, because removeGeofences only acts on a connected
    // client.
    removeGeofences();
    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
      mGoogleApiClient.disconnect();
    }
  }

  /**
   * Registers the current geofence list with the geofencing service.
   */
  public void registerGeofences() {
    // When the client is missing or disconnected this logs, gives up without fine location
    // permission, and otherwise builds or reconnects the client.
    if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
      Log.e(TAG, "Failed to register geofences. " + getString(R.string.not_connected));
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        return;
      }
      if (mGoogleApiClient == null) {
        buildGoogleApiClient();
      } else {
        mGoogleApiClient.connect();
      }
    }

    // Checked again because building or reconnecting above does not connect at once; if the client
    // is still disconnected nothing is registered now, and onLocationChanged tries again while
    // mGeofencesAdded is false.
    if (mGoogleApiClient.isConnected()) {
      try {
        // The outcome is delivered to onResult, which updates mGeofencesAdded.
        LocationServices.GeofencingApi.addGeofences(
            mGoogleApiClient,
            getGeofencingRequest(),
            getGeofencePendingIntent()
        ).setResultCallback(this);
      } catch (SecurityException securityException) {
        logSecurityException(securityException);
      }
    }
  }

  /**
   * Does nothing unless the client is connected; otherwise it asks Play services to drop the
   * geofences registered with the shared PendingIntent, empties mGeofenceList and stores
   * mGeofencesAdded as false straight away, before the result reaches onResult.
   */
  public void removeGeofences() {
    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
      try {
        PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(
            mGoogleApiClient,
            getGeofencePendingIntent()
        );
        result.setResultCallback(this);
        // Callers refill the list right after this call, so emptying it here keeps
        // populateGeofenceList from appending to the old set; with a disconnected client the list
        // is not emptied and the new set is added on top.
        mGeofenceList.clear();
        mGeofencesAdded = false;
        mSharedPreferences.edit()
            .putBoolean("com.zennenix.sdk.GEOFENCES_ADDED_KEY", mGeofencesAdded)
            .apply();
      } catch (SecurityException securityException) {
        logSecurityException(securityException);
      }
    }
  }

  //log SecurityException
  private void logSecurityException(Exception securityException) {
    // Logs the SecurityException thrown when fine location permission is missing at the moment of
    // a geofencing call.
    Log.e(TAG, "Invalid location permission. " +
        "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
  }

  /**
   * Runs once the client built in buildGoogleApiClient connects; with fine location it seeds
   * mLastLocation from the last known fix, which can be null, and starts updates.
   */
  @Override
  public void onConnected(Bundle connectionHint) {
    if (mGoogleApiClient != null) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED) {
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        startLocationUpdates();
      }
    }
  }

  /**
   * Nothing is done on suspension; onStartCommand calls connect again on the next start.
   */
  @Override
  public void onConnectionSuspended(int i) {
  }

  /**
   * Each new fix is kept for later requests, and this is also the retry point for geofences that
   * could not be registered while the client was disconnected.
   */
  @Override
  public void onLocationChanged(Location location) {
    mLastLocation = location;
    if (mLastLocation != null) {
      if (!mGeofencesAdded && mGeofenceList.size() > 0) {
        registerGeofences();
      }
    }
  }

  /**
   * Failures are ignored; mGoogleApiClient stays built and onStartCommand calls connect again on
   * the next start.
   */
  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
  }

  /**
   * Receives the results of both addGeofences and removeGeofences. A success flips mGeofencesAdded
   * instead of setting it, then persists it under the key onCreate reads; a failure is logged with
   * the text from GeofenceErrorMessages.
   */
  @Override
  public void onResult(Status status) {
    if (status.isSuccess()) {
      // Update state and save in shared preferences.
      mGeofencesAdded = !mGeofencesAdded;
      mSharedPreferences.edit()
          .putBoolean("com.zennenix.sdk.GEOFENCES_ADDED_KEY", mGeofencesAdded)
          .apply();
    } else {
      // Get the status code for the error and log it using a user-friendly message.
      String errorMessage = GeofenceErrorMessages.getErrorString(this, status.getStatusCode());
      Log.e(TAG, errorMessage);
    }
  }

  /**
   * True for large and extra-large layouts: the size bits are masked out of screenLayout and
   * compared with SCREENLAYOUT_SIZE_LARGE.
   */
  private static boolean isTablet(Context context) {
    return (context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * True only when Play services reports SUCCESS; any other code, such as a missing or outdated
   * install, sends onStartCommand down the path without an advertising ID.
   */
  private boolean checkPlayServices() {
    int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
    return resultCode == ConnectionResult.SUCCESS;
  }

  /**
   * Looks up the advertising ID on a background thread, since the Play services call blocks, and
   * hands the pair to recordAdId on the main thread.
   */
  private final class AdvertisingIdTask extends AsyncTask {

    @Override
    protected final Object doInBackground(Object[] params) {
      return fetchAdvertisingIdPair();
    }

    @Override
    protected final void onPostExecute(Object advertisingIdPair) {
      Pair<String, Boolean> adIdPair = (Pair<String, Boolean>) advertisingIdPair;
      recordAdId(adIdPair);
    }

    /**
     * Returns the ID with its limit-ad-tracking flag, or ("", true) when the info is null or any
     * exception is thrown, so the caller gets a pair in every case.
     */
    private Pair<String, Boolean> fetchAdvertisingIdPair() {
      Pair<String, Boolean> pair;
      try {
        AdvertisingIdClient.Info advertisingIdInfo =
            AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
        pair = (advertisingIdInfo == null) ? Pair.create("", true)
            : Pair.create(advertisingIdInfo.getId(),
            advertisingIdInfo.isLimitAdTrackingEnabled());
      } catch (GooglePlayServicesRepairableException e) {
        pair = Pair.create("", true);
        e.printStackTrace();
      } catch (GooglePlayServicesNotAvailableException e) {
        pair = Pair.create("", true);
        e.printStackTrace();
      } catch (IOException e) {
        pair = Pair.create("", true);
        e.printStackTrace();
      } catch (Exception e) {
        pair = Pair.create("", true);
        e.printStackTrace();
      }
      return pair;
    }
  }

  /**
   * Cancels every pending message on startHandler, including the 10-second StartRunnable fallback,
   * then runs handleStart with the start intent and ID stored by onStartCommand.
   */
  private void recordAdId(Pair<String, Boolean> advertisingIdInfoPair) {
    this.startHandler.removeCallbacksAndMessages(null);
    this.handleStart(startIntent, startId, advertisingIdInfoPair);
  }

  /**
   * Fallback start posted by onStartCommand; it keeps the intent and start ID of the start that
   * posted it rather than reading the fields later starts change.
   */
  private final class StartRunnable implements Runnable {

    private Intent intent;
    private int    startId;

    public StartRunnable(Intent intent, int startId) {
      this.intent = intent;
      this.startId = startId;
    }

    @Override
    public final void run() {
      if (intent != null) {
        handleStart(intent, startId, Pair.create("", true));
      } else {
        Log.e(TAG, "Failed to start Zennenix stuff!");
      }
    }
  }

  /**
   * Refreshes init validity, gives ZennenixInstance the context and intent, then chooses between a
   * new init request and starting beacon ranging; ap is the advertising ID with its opt-out flag,
   * and a network check gates both paths.
   */
  private void handleStart(Intent intent, int startId, Pair<String, Boolean> ap) {
    ZennenixAPIParams bp = null;
    ZennenixInitModel initParams = null;
    try {
      // Done before the shared instance is updated, so a stale or missing token sends the code
      // down the init path below whatever the intent holds.
      initIsSuccessful.set(checkInitState());
      ZennenixInstance.sharedInstance().setContext(getApplicationContext());
      if (intent != null) {
        ZennenixInstance.sharedInstance().setIntent(intent);
      }
      initParams = ZennenixInstance.sharedInstance().getInitParams();
      bp = ZennenixInstance.sharedInstance().getParams();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (bp != null) {
      String uid = bp.getIntegrationId();
      // Example: an API user of api-user_01 becomes apiuser01 here.
      apiUserEndpoint = bp.getAPIUser().replaceAll("[^a-zA-Z0-9]*", "");

      if (uid != null && !uid.isEmpty()) {
        // On a changed integration ID with a valid init, the saved init hour is compared with now
        // in minutes. Example: lastInitHour 480000 gives 28,800,000 minutes; any time at least one
        // minute later clears initIsSuccessful, which sends the code down the init path.
        if (initIsSuccessful.get()
            && !uid.equals(integrationId)) {
          long timeNow = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis());
          long timePrev = TimeUnit.HOURS.toMinutes(lastInitHour);
          long timeDiff = timeNow - timePrev;
          if (timeDiff >= 1) {
            initIsSuccessful.set(false);
          }
          integrationId = uid;
        } else if (!uid.equals(integrationId)) {
          integrationId = uid;
        }
      }
    }

    // stopSelf is used directly rather than stopZennenix, so the polling alarm stays armed and the
    // next alarm start tries again.
    if (!ZennenixInstance.sharedInstance().haveNetworkConnection()) {
      Log.e(TAG, "There is no network connection, terminating Zennenix service...");
      this.stopSelf();
    } else {
      isServiceRunning.set(true);
      LocalBroadcastManager.getInstance(this).sendBroadcast(
          new Intent("ZENNENIX_STATUS_INTENT").putExtra("ZENNENIX_STATUS", isServiceRunning.get()));

      try {
        // isNewAdvertisingId also stores the new ID and opt-out flag. When initParams is null or
        // init is stale, the condition short-circuits before reaching it, so it is called again
        // below to store the pair and set zennenixLastAdPair before initClientDo reads them. When the
        // first call did run, the second finds the pair already stored and returns false.
        if (initParams == null || !initIsSuccessful.get() || isNewAdvertisingId(ap)) {
          // stores the advertising id when it changed
          isNewAdvertisingId(ap);
          initClientDo();
        } else {
          // With Bluetooth missing or off nothing more happens here; geofences registered by an
          // earlier init stay as they were registered.
          if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            //utilization of geofences
          } else {
            // A valid init with an unchanged advertising ID leads straight to ranging without a
            // server call.
            startBeaconManager();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Init counts as valid when a token is saved and fewer than 24 hours (48 in offline mode) have
   * passed since the saved init hour. Example: init hour 480000 and now 480030 gives a 30-hour
   * gap, invalid online but valid offline; an empty token is invalid at once.
   */
  private boolean checkInitState() {
    boolean isValid = true;
    String token = mSharedPreferences.getString("ZENNENIX_ACCESS_TOKEN", "");
    if (!token.isEmpty()) {
      // Side effect: lastInitHour is loaded here, and handleStart's integration-ID check reads it.
      lastInitHour = mSharedPreferences.getLong("ZENNENIX_TIMESTAMP_LAST_INIT", 0);
      long hourNow = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis());
      long hourDiff = hourNow - lastInitHour;
      if (ZennenixConstant.OFFLINE_SDK) {
        if (hourDiff >= 48L) {
          isValid = false;
        }
      } else if (hourDiff >= 24L) {
        isValid = false;
      }
    } else {
      isValid = false;
    }
    return isValid;
  }

  /**
   * Applies the interval strings from init. A value that fails to parse, null included, falls back
   * to its default, and each field is handled on its own so one bad value does not affect the
   * others.
   */
  private void setZennenixIntervals(ZennenixInitModel initParams) {
    if (initParams != null) {
      try {
        zennenixGeneralInterval = Long.parseLong(initParams.getGeneralInterval());
        zennenixGeneralInterval *= 1000L;
        // The alarm is re-armed only for a value above 1000 ms that differs from the 5000 ms
        // default. Example: 10 gives 10000 and a 10-second repeating alarm starting now; 5 keeps
        // the alarm set up in onCreate; 1 stores 1000 but leaves the alarm unchanged.
        if (zennenixGeneralInterval > 1000L && zennenixGeneralInterval != 5000L) {
          Intent polling = new Intent(this, Zennenix.class);
          PendingIntent pendingIntent = PendingIntent.getService(this, 0, polling,
              PendingIntent.FLAG_UPDATE_CURRENT);
          if (zennenixAlarm == null) {
            zennenixAlarm = (AlarmManager) this.getSystemService(ALARM_SERVICE);
          }
          zennenixAlarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
              zennenixGeneralInterval,
              pendingIntent);
        }
      } catch (NumberFormatException e) {
        zennenixGeneralInterval = 5000L;
        e.printStackTrace();
      }

      try {
        zennenixSearchInterval = Long.parseLong(initParams.getSearchInterval());
        zennenixSearchInterval *= 1000L;
      } catch (NumberFormatException e) {
        zennenixSearchInterval = 60000L;
        e.printStackTrace();
      }

      try {
        zennenixExitInterval = Long.parseLong(initParams.getExitInterval());
        zennenixExitInterval *= 1000L;
      } catch (NumberFormatException e) {
        zennenixExitInterval = 30000L;
        e.printStackTrace();
      }

      try {
        zennenixScanPeriod = Long.parseLong(initParams.getScanPeriod());
        // Example: 800 is raised to 1000. Both scan periods take effect only when
        // startBeaconManager first creates the beacon manager.
        if (zennenixScanPeriod < 1000L) {
          //1000ms accepted as minimum
          zennenixScanPeriod = 1000L;
        }
      } catch (NumberFormatException e) {
        zennenixScanPeriod = 1100L;
        e.printStackTrace();
      }

      try {
        zennenixBetweenScanPeriod = Long.parseLong(initParams.getBetweenScanPeriod());
        // Example: 300 is raised to 500.
        if (zennenixBetweenScanPeriod < 500L) {
          //500ms accepted as minimum
          zennenixBetweenScanPeriod = 500L;
        }
      } catch (NumberFormatException e) {
        zennenixBetweenScanPeriod = 1000L;
        e.printStackTrace();
      }
    }
  }

  /**
   * Posts the API params, with the last location, advertising pair and battery state, to the init
   * endpoint; on a result other than false it installs the new init model, intervals, geofences
   * and beacon ranging.
   */
  private void initClientDo() {

    Log.d(TAG, "Initializing Zennenix v3.2.4");

    ZennenixAPIParams bp = ZennenixInstance.sharedInstance().getParams();
    // Without API params nothing is sent and the service keeps its current state.
    if (bp != null) {
      Callback req = new Callback() {
        @Override
        public void onSuccess(Object result) {
          ZennenixInitModel initParams = (ZennenixInitModel) result;
          if (initParams != null) {
            try {
              // Token and init hour are saved before the result is checked, so checkInitState
              // reads them on the next start whatever the result was.
              saveInitParams(initParams);
            } catch (Exception e) {
              e.printStackTrace();
            }

            // A result of "false" stops the service through stopZennenixReceiver, which also cancels
            // the polling alarm.
            if (initParams.getResult().equals("false")) {
              Log.d(TAG, "Failed to initialize Zennenix!");
              stopZennenix();
            } else {
              if (initParams.getVersionMessage() != null && !initParams.getVersionMessage().isEmpty()) {
                Log.d(TAG, "WARNING: A new version of Zennenix SDK is available. Please update!");
              }
              Log.d(TAG, "Zennenix v3.2.4 initialized successfully.");
              // The server decides offline mode here; it switches eventClientDo, sendBeaconDevice,
              // sendPush and checkInitState between their offline and online behaviour.
              ZennenixConstant.OFFLINE_SDK = initParams.getSupportOffline();
              mSharedPreferences.edit().putInt("enableBundleList", initParams.getEnableBundleList()).apply();
              ZennenixInstance.sharedInstance().setInitParams(initParams);
              setZennenixIntervals(initParams);
              // Offline template data from the previous init is dropped; the next offline event
              // response rebuilds it.
              if (merchantTemplateListMap != null) {
                merchantTemplateListMap.clear();
              }
              if (deviceTemplateMap != null) {
                deviceTemplateMap.clear();
              }
              if (initParams.isGeoDataAvailable()) {
                removeGeofences();
                populateGeofenceList(initParams.getLocationSet());
                registerGeofences();
              }

              // Bluetooth on starts ranging; Bluetooth off keeps the service alive only when this
              // init brought geo data.
              if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                Log.d(TAG, "Success acquiring Bluetooth adapter, Zennenix service will be resumed..");
                startBeaconManager();
              } else {
                if (initParams.isGeoDataAvailable()) {
                  Log.d(TAG, "Unable to get Bluetooth adapter. Zennenix service will continue to run with Geofences..");
                } else {
                  Log.d(TAG, "Unable to get Bluetooth adapter, terminating Zennenix service.");
                  stopZennenix();
                }
              }
            }
          }
        }

        @Override
        public void onError(Throwable error) {
          // Errors are only printed; the shared init model stays as before, and handleStart
          // decides again on the next alarm start.
          error.printStackTrace();
        }
      };
      mZennenixService.init(bp.getParams(mLastLocation, zennenixLastAdPair, getBatteryState()), req);
    }
  }

  /**
   * Builds one event request covering every beacon in activeDeviceSet, with location, network
   * type, battery, advertising pair and notification permission, and sends it through
   * eventClientDo.
   */
  private void multipleEventClient() {
    Map<String, Object> multipleEventParams = new HashMap<>();
    ZennenixInitModel initParams = ZennenixInstance.sharedInstance().getInitParams();
    try {
      // A missing init model is caught, and the request then goes out without an accessToken key.
      multipleEventParams.put("accessToken", initParams.getAccessToken());
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      if (mLastLocation != null) {
        multipleEventParams.put("latitude", String.valueOf(mLastLocation.getLatitude()));
        multipleEventParams.put("longitude", String.valueOf(mLastLocation.getLongitude()));
      } else {
        multipleEventParams.put("latitude", "0.0");
        multipleEventParams.put("longitude", "0.0");
      }
    } catch (Exception e) {
      multipleEventParams.put("latitude", "0.0");
      multipleEventParams.put("longitude", "0.0");
      e.printStackTrace();
    }

    ArrayList<HashMap<String, String>> devices = new ArrayList<>();
    for (Map.Entry<String, Beacon> entry : activeDeviceSet.entrySet()) {
      Beacon b = entry.getValue();
      HashMap<String, String> deviceParams = new HashMap<>();
      deviceParams.put("majorMinor", ZennenixConfig.getMajorMinor(b));
      deviceParams.put("rssi", Integer.toString(b.getRssi()));
      // The beacon library gives distance in metres; multiplying by 100 sends centimetres, e.g.
      // 1.25 becomes 125.0.
      deviceParams.put("distance", Double.toString(b.getDistance() * 100));
      deviceParams.put("proximity", ZennenixConfig.proximityToString(b.getDistance()));
      // Data field 0 is the single byte declared by d:25-25 in the parser layout in
      // startBeaconManager, sent as the battery value.
      Long dfType = (Long) b.getDataFields().get(0);
      deviceParams.put("battery", dfType.toString());
      devices.add(deviceParams);
    }

    ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    String theNetworkType = null;
    if (activeNetwork != null) {
      theNetworkType = activeNetwork.getTypeName();
    }
    // Only the WIFI and MOBILE type names produce a networkStatus; any other type, or no active
    // network, leaves the key out.
    if (theNetworkType != null && theNetworkType.equals("WIFI")) {
      multipleEventParams.put("networkStatus", "wifi");
    } else if (theNetworkType != null && theNetworkType.equals("MOBILE")) {
      multipleEventParams.put("networkStatus", "data");
    }

    multipleEventParams.put("devices", devices);
    ZennenixBatteryModel zennenixBatteryModel = getBatteryState();

    // Example: a level of 57 is sent as 57.00; Locale.ENGLISH keeps a decimal point whatever the
    // device locale.
    multipleEventParams.put("batteryLevel", String.format(Locale.ENGLISH, "%.2f", Double.valueOf(zennenixBatteryModel.getLevel())));
    multipleEventParams.put("batteryState", zennenixBatteryModel.getState());

    if (zennenixLastAdPair != null) {
      multipleEventParams.put("idfa", zennenixLastAdPair.first);
      multipleEventParams.put("optout", zennenixLastAdPair.second);
    } else {
      multipleEventParams.put("idfa", "");
      multipleEventParams.put("optout", "true");
    }

    try {
      String uuid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
      String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
      multipleEventParams.put("ctid", uuid);
      multipleEventParams.put("timestamp", timestamp);
      multipleEventParams.put("ostype", "2");
      multipleEventParams.put("rat", ZennenixConfig.getNetworkType(this));
      // Reports whether the user allows notifications for this app, as read through
      // NotificationManagerCompat.
      multipleEventParams.put("notificationStatus", NotificationManagerCompat.from(this).areNotificationsEnabled());
    } catch (Exception e) {
      e.printStackTrace();
    }
    String jsonEvent = mGson.toJson(multipleEventParams);
    // eventClientDo also resets lastEventClientCallTime, restarting the search interval.
    eventClientDo(jsonEvent);
  }

  /**
   * Sends an event and picks the response handler by mode: offline merges merchant templates and
   * rebuilds deviceTemplateMap, online refreshes geofences and shows returned templates. The call
   * time is stamped when the request is issued, not when the reply arrives.
   */
  private void eventClientDo(String jsonEvent) {
    Callback req;
    if (ZennenixConstant.OFFLINE_SDK) {
      req = new Callback() {
        @Override
        public void onSuccess(Object result) {
          ZennenixOfflineTemplateModel zennenixOfflineTemplateModel = (ZennenixOfflineTemplateModel) result;
          try {
            synchronized (merchantTemplateListMap) {
              if (zennenixOfflineTemplateModel != null && zennenixOfflineTemplateModel.getMerchants() != null) {
                HashMap<String, ArrayList<ZennenixTemplateModel>> incomingList = zennenixOfflineTemplateModel.getMerchants();
                // Merge rules per merchant key: a known key with a non-empty list is replaced, a
                // known key with an empty list is removed, and an unknown key is added as sent.
                for (String key : incomingList.keySet()) {
                  if (merchantTemplateListMap.keySet().contains(key)) {
                    int localTemplateListSize = incomingList.get(key).size();
                    if (localTemplateListSize > 0) {
                      merchantTemplateListMap.put(key, incomingList.get(key));
                    } else if (localTemplateListSize == 0) {
                      merchantTemplateListMap.remove(key);
                    }
                  } else {
                    //new
                    merchantTemplateListMap.put(key, incomingList.get(key));
                  }
                }
                maxShowCount = zennenixOfflineTemplateModel.getMaxShowCount();
                totalShowCount = zennenixOfflineTemplateModel.getTotalShowCount();
                // Rebuild: each rule is tagged with its template's image guid and the template is
                // filed under the device the rule names, so one template with rules for two
                // devices lands in both sets.
                for (String merchant : merchantTemplateListMap.keySet()) {
                  ArrayList<ZennenixTemplateModel> templateList = merchantTemplateListMap.get(merchant);
                  for (ZennenixTemplateModel template : templateList) {
                    for (ZennenixTemplateRule rule : template.getRules()) {
                      String device = rule.getDevice();
                      rule.setGuid(template.getImageGuid());
                      HashSet<ZennenixTemplateModel> newTemplateList;
                      if (deviceTemplateMap.get(device) == null) {
                        newTemplateList = new HashSet<>();
                      } else {
                        newTemplateList = deviceTemplateMap.get(device);
                        //sync timestamps for rules
                        for (ZennenixTemplateModel nTemplate : newTemplateList) {
                          for (ZennenixTemplateRule nRule : nTemplate.getRules()) {
                            // Carries over the display and encounter times from a stored rule with
                            // the same guid, so a refreshed template keeps the encounter time that
                            // checkTemplateLogic measures its duration from.
                            if (rule.getGuid().equals(nRule.getGuid())) {
                              rule.setLastDisplayTime(nRule.getLastDisplayTime());
                              rule.setDeviceEncounterTime(nRule.getDeviceEncounterTime());
                            }
                          }
                        }
                      }
                      //don't permit duplicate templates
                      boolean exists = false;
                      // Duplicates are found by comparing image guids, so a freshly parsed copy of
                      // a stored template is not filed a second time.
                      for (ZennenixTemplateModel t : newTemplateList) {
                        if (t.getImageGuid().equals(template.getImageGuid())) {
                          exists = true;
                          break;
                        }
                      }
                      if (!exists) {
                        newTemplateList.add(template);
                      }
                      deviceTemplateMap.put(device, newTemplateList);
                    }
                  }
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onError(Throwable error) {
          error.printStackTrace();
        }
      };
      mZennenixService.serverEventOffline(jsonEvent, req);
    } else {
      req = new Callback() {
        @Override
        public void onSuccess(Object result) {
          EventClientResponse eventResponse = (EventClientResponse) result;
          if (eventResponse != null) {
            if (eventResponse.isGeoDataAvailable()) {
              removeGeofences();
              populateGeofenceList(eventResponse.getLocationSet());
              registerGeofences();
            }
            if (eventResponse.getTemplates() != null && eventResponse.getTemplates().size() > 0) {
              try {
                // The shared counter is raised first; sendPush uses this ID for the batched type 0
                // notification and raises the counter again for each push-only one.
                pushOnlyNotificationId++;
                sendPush(new ArrayList<ZennenixTemplateModel>(eventResponse.getTemplates()), pushOnlyNotificationId);
              } catch (Exception e) {
                e.printStackTrace();
                Log.e("ZENNENIX", "failed to parse template list");
              }
            }
          }
        }

        @Override
        public void onError(Throwable error) {
          error.printStackTrace();
        }
      };
      mZennenixService.serverEvent(jsonEvent, req);
    }
    lastEventClientCallTime = System.currentTimeMillis();
  }

  /**
   * Reports that one beacon, named by its major-minor key, has left, with the last known location;
   * the reply is ignored and failures are only printed.
   */
  private void exitClientDo(String majorMinor) {
    try {
      ZennenixAPIParams bp = ZennenixInstance.sharedInstance().getParams();
      if (bp != null) {
        Callback exitReq = new Callback() {
          @Override
          public void onSuccess(Object result) {
            ((BaseResponse) result).toString();
          }

          @Override
          public void onError(Throwable error) {
            error.printStackTrace();
          }
        };
        mZennenixService.exitClient(bp.getExitParams(majorMinor, mLastLocation), exitReq);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Moves beacons that are active but absent from the current ranging list into missingDeviceSet,
   * stamped with timeNow; a null or empty list moves every active beacon.
   */
  private void updateMissingDevicesList(List<Beacon> currentBeaconList) {
    boolean removeAll = false;
    Iterator<Entry<String, Beacon>> iter = activeDeviceSet.entrySet().iterator();

    // removeAll is also set when nothing is active, in which case both loops have nothing to move.
    if (currentBeaconList != null) {
      if (activeDeviceSet.isEmpty()) {
        removeAll = true;
      }
    } else {
      removeAll = true;
    }

    if (!removeAll) {
      while (iter.hasNext()) {
        Entry<String, Beacon> entry = iter.next();
        Beacon beacon = entry.getValue();
        if (!currentBeaconList.contains(beacon)) {
          missingDeviceSet.put(beacon, timeNow);
          // Removing through the iterator avoids a ConcurrentModificationException while walking
          // the map.
          iter.remove();
        }
      }
    } else if (currentBeaconList == null || currentBeaconList.isEmpty()) {
      while (iter.hasNext()) {
        Entry<String, Beacon> entry = iter.next();
        Beacon beacon = entry.getValue();
        missingDeviceSet.put(beacon, timeNow);
        iter.remove();
      }
    }
  }

  //sends an exit for devices that are missing longer than the exit interval
  private void checkMissingDevicesList() {
    // A missing beacon whose major-minor key is active again is dropped without an exit. Example:
    // with a 30000 ms exit interval, a beacon missing since 100000 and checked at 131000 gives
    // 31000 > 30000, so an exit is sent; at 130000 the difference equals the interval and it
    // waits.
    if (!missingDeviceSet.isEmpty()) {
      ArrayList<Beacon> tempBeaconHistory = new ArrayList<>();
      for (Beacon beacon : missingDeviceSet.keySet()) {
        String majorMinor = ZennenixConfig.getMajorMinor(beacon);
        if (!activeDeviceSet.containsKey(majorMinor)) {
          long timeDiff = timeNow - missingDeviceSet.get(beacon);
          if (timeDiff > zennenixExitInterval) {
            try {
              exitClientDo(ZennenixConfig.getMajorMinor(beacon));
              tempBeaconHistory.add(beacon);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        } else {
          tempBeaconHistory.add(beacon);
        }
      }

      // Removal waits until after the loop, because removing from the map while iterating its key
      // set would throw ConcurrentModificationException.
      if (!tempBeaconHistory.isEmpty()) {
        for (Beacon beacon : tempBeaconHistory) {
          missingDeviceSet.remove(beacon);
        }
      }
    }
    lastCheckMissingCallTime = System.currentTimeMillis();
  }

  /**
   * Tracks beacons with a known UUID and sends an event as soon as one appears that is neither
   * active nor waiting in missingDeviceSet. Example: with A active, a pass seeing A and a new B
   * moves nothing to missing, finds B new, stores both and sends one event for both.
   */
  private void setActiveDevices(List<Beacon> currentBeaconList) {
    boolean notifyClient = false;
    ZennenixInitModel initParams = ZennenixInstance.sharedInstance().getInitParams();
    if (zennenixUuidSet == null) {
      zennenixUuidSet = new HashSet<>();
    }
    if (initParams != null) {
      zennenixUuidSet.addAll(initParams.getUUIDList());
    }
    // With no UUIDs known nothing is tracked, and the missing list is left alone too.
    if (!zennenixUuidSet.isEmpty()) {
      // Runs before the new-arrival check, so a beacon that just left is moved to missingDeviceSet
      // first.
      updateMissingDevicesList(currentBeaconList);
      for (Beacon beacon : currentBeaconList) {
        String majorMinor = ZennenixConfig.getMajorMinor(beacon);
        //get devices which are neither active nor missing
        if (!activeDeviceSet.containsKey(majorMinor) && !missingDeviceSet.containsKey(beacon)
            //check uuid list for match
            && ContainsIgnoringCase(zennenixUuidSet, beacon.getId1().toString())) {
          notifyClient = true;
          break;
        }
      }
      // Every matching beacon is stored again, replacing the older object under its key; a beacon
      // back from missing becomes active here, and checkMissingDevicesList later drops it from the
      // missing map without an exit.
      for (Beacon beacon : currentBeaconList) {
        if (ContainsIgnoringCase(zennenixUuidSet, beacon.getId1().toString())) {
          activeDeviceSet.put(ZennenixConfig.getMajorMinor(beacon), beacon);
        }
      }
      if (notifyClient) {
        multipleEventClient();
      }
    }
  }

  /**
   * Case-insensitive linear search, so UUID strings from init match the beacon's identifier text
   * whatever letter case either side uses.
   */
  private static boolean ContainsIgnoringCase(HashSet<String> zennenixUuidSet2, String uuid) {
    for (String s : zennenixUuidSet2) {
      if (s.equalsIgnoreCase(uuid)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Beacons whose UUID is not in zennenixUuidSet pass through unchanged. Matching beacons are kept
   * only if their major and minor can be read and the offset check passes.
   */
  private ArrayList<Beacon> filterRandomMajorMinor(ArrayList<Beacon> beaconList) {
    ArrayList<Beacon> copyBeaconList = new ArrayList<>();
    int major, minor, randFactor, randValue;
    for (Beacon b : beaconList) {
      if (!ContainsIgnoringCase(zennenixUuidSet, b.getId1().toString())) {
        copyBeaconList.add(b);
      } else {
        try {
          // getId2 and getId3 are the major and minor declared by the parser layout; a beacon
          // whose ids cannot be read as integers is logged and left out of the result.
          major = b.getId2().toInt();
          minor = b.getId3().toInt();
          //use last bit to check device mode
          randFactor = major & 0x01;
          //second byte of major holds the random offset
          randValue = (major >> 8) & 0xFF;

          // Example: major 0x0305 gives mode bit 1 and offset 3; with minor 100 both checks pass
          // and, the offset being odd, minor becomes 103. Major 0x0402 gives mode 0 and offset 4,
          // so minor stays as read. Minor 2 with offset 3 is dropped.
          if (randValue > minor || minor + randValue > 0xFFFF) {
            continue;
          } else if (randFactor == 1 && randValue % 2 == 0) {
            minor -= randValue;
          } else if (randFactor == 1 && randValue % 2 == 1) {
            minor += randValue;
          }
          // The mode bit and adjusted minor go into the beacon's extra data fields at index 0 and
          // 1; the beacon object itself is changed before it is copied into the result.
          List<Long> deviceParams = new ArrayList<>();
          deviceParams.add(0, (long) randFactor);
          deviceParams.add(1, (long) minor);
          b.setExtraDataFields(deviceParams);
          copyBeaconList.add(b);
        } catch (Exception e) {
          e.printStackTrace();
          Log.e("ZENNENIX", "failed to get beacon major minor!");
        }
      }
    }
    return copyBeaconList;
  }

  /**
   * Entry point for each ranging pass. It stamps timeNow, in offline mode filters the list,
   * broadcasts it on ZENNENIX_TEST_DEVICE_LIST_FEEDER and runs checkTemplateLogic, checks missing
   * beacons once per exit interval, and then either sends a periodic event or updates the active
   * set.
   */
  private void sendBeaconDevice(ArrayList<Beacon> beaconList, Region region) {
    timeNow = System.currentTimeMillis();
    long timeDiff = timeNow - lastEventClientCallTime;
    long timeMissingDiff = timeNow - lastCheckMissingCallTime;

    if (ZennenixConstant.OFFLINE_SDK) {
      try {
        // If filtering throws, the unfiltered list carries on to the steps below.
        beaconList = filterRandomMajorMinor(beaconList);
        Intent testDeviceIntent = new Intent("ZENNENIX_TEST_DEVICE_LIST_FEEDER");
        testDeviceIntent.putExtra("ZENNENIX_TEST_FEED_CONTENT", beaconList);
        LocalBroadcastManager.getInstance(this).sendBroadcast(testDeviceIntent);
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        // checkTemplateLogic works from activeDeviceSet as the previous pass left it, since this
        // pass's setActiveDevices call, if any, comes later.
        checkTemplateLogic();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (timeMissingDiff >= zennenixExitInterval) {
      checkMissingDevicesList();
    }

    // A pass that sends the periodic event skips setActiveDevices. Example: search interval 60000,
    // last event at 0, pass at 61000 with two active beacons sends one event for both and leaves
    // the active set as it was.
    if (timeDiff >= zennenixSearchInterval && !activeDeviceSet.isEmpty()) {
      multipleEventClient();
    } else {
      setActiveDevices(beaconList);
    }
  }

  /**
   * Reports and displays templates: every remaining template gets its impression link called and
   * an impression notify, type 0 templates are batched into one notification, type 1 with push
   * text each get their own, and type 1 with empty text send an action notify and a broadcast to
   * the host app. The list passed in is changed in place.
   */
  @SuppressLint("NewApi")
  private void sendPush(ArrayList<ZennenixTemplateModel> templates, long notificationId) {

    ArrayList<ZennenixTemplateModel> t1Templates = new ArrayList<>();
    String accessToken;
    try {
      ZennenixInitModel zennenixInitModel = ZennenixInstance.sharedInstance().getInitParams();
      accessToken = zennenixInitModel.getAccessToken() != null ?
          zennenixInitModel.getAccessToken() : null;
    } catch (Exception e) {
      e.printStackTrace();
      accessToken = null;
    }

    ArrayList<ZennenixTemplateModel> tOffline = new ArrayList<>();
    ArrayList<ZennenixTemplateModel> copy = new ArrayList<>();
    copy.clear();
    copy.addAll(templates);
    for (ZennenixTemplateModel template : copy) {
      for (ZennenixAction action : template.getActions()) {
        // A template is dropped when any of its actions has type action and no value. Example: a
        // template whose action has that type and a null value is removed; one with value x stays.
        if (action != null && action.getType().equals("action") && (action.getValue() == null || action.getValue().isEmpty())) {
          templates.remove(template);
        }
      }
    }
    for (ZennenixTemplateModel template : templates) {
      //any template should call impression link
      callImpressionLink(template.getImpressionLink());
      //any template is a valid impression for notify of the client
      impressionNotifyClient(accessToken, template.getImageGuid(), template.getTransactionId());

      // Example: A type 0, B type 1 with text Hi, and C type 1 with empty text puts A in the
      // batch, posts B alone under the next counter ID, and sends C's action data to the server
      // and to the app.
      if (template.getType() == 0) {
        t1Templates.add(template);
      } else if (template.getType() == 1
          && template.getPushText() != null
          && !template.getPushText().isEmpty()) {
        ArrayList<ZennenixTemplateModel> singleTemplateArray = new ArrayList<>();
        singleTemplateArray.add(template);
        // Offline push-only templates are collected so they can join the notifyTemplateForPush
        // report made below for the batch.
        if (ZennenixConstant.OFFLINE_SDK) {
          tOffline.add(template);
        }
        pushOnlyNotificationId++;
        createLocalPush(singleTemplateArray, pushOnlyNotificationId, ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_PUSH_ONLY);
      } else if (template.getType() == 1 && template.getPushText() != null) {
        try {
          Map<String, String> notificationParams = new HashMap<>();
          String jsonNotification = "";

          String valueType = "";
          String actionValue = "";

          // Without a first action carrying a value, both fields are sent as empty strings.
          if (template.hasAction()
              && template.getActions().get(0).hasValue()) {
            valueType = template.getActions().get(0).getValueType();
            actionValue = template.getActions().get(0).getValue();
          }

          try {
            notificationParams.put("accessToken", accessToken);
            notificationParams.put("guid", template.getImageGuid());
            notificationParams.put("actionValue", actionValue);
            notificationParams.put("type", valueType);
            if (template.getTransactionId() != null) {
              notificationParams.put("transactionId", template.getTransactionId());
            }
            try {
              String uuid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
              String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
              notificationParams.put("ctid", uuid);
              notificationParams.put("timestamp", timestamp);
              notificationParams.put("ostype", "2");
            } catch (Exception e) {
              e.printStackTrace();
            }
            jsonNotification = mGson.toJson(notificationParams);
          } catch (Exception e) {
            e.printStackTrace();
          }
          makeNotifyClientRequest(jsonNotification);

          try {
            final String ACTION_RESULT = "com.zennenix.sdk.templateresultaction";
            final String TEMPLATE_ACTION_TYPE = "ZENNENIX_ACTION_TYPE";
            final String TEMPLATE_ACTION_VALUE = "ZENNENIX_ACTION_VALUE";
            Intent callbackIntent = new Intent(ACTION_RESULT);
            // Explicit to this app, so its manifest receiver gets it on Android 8 and later.
            callbackIntent.setPackage(getPackageName());
            callbackIntent.putExtra(TEMPLATE_ACTION_TYPE, valueType);
            callbackIntent.putExtra(TEMPLATE_ACTION_VALUE, actionValue);
            sendBroadcast(callbackIntent);
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to broadcast template result. Displayed template is null or has no actions!");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    if (t1Templates.size() > 0) {
      // The batch is shown under the ID the caller reserved.
      createLocalPush(t1Templates, notificationId, ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_NORMAL);
      // The offline report is made only when at least one type 0 template exists; push-only
      // templates from tOffline are added to that report.
      if (ZennenixConstant.OFFLINE_SDK) {
        t1Templates.addAll(tOffline);
        notifyTemplateForPush(t1Templates, accessToken);
      }
    }
  }

  /**
   * Posts one notification: a single push-only template with its own sound and text, or a batch of
   * normal templates using the first template's text. The tap opens ZennenixMainActivity with the
   * template data; any other combination of size and type leaves the text null.
   */
  private void createLocalPush(ArrayList<ZennenixTemplateModel> models, long notificationId, ZennenixConstant.ZennenixTemplateType templateType) {
    String notificationText = null;
    String notificationSound = null;

    int soundId = R.raw.zennenix_notification;
    PackageManager pm = getPackageManager();
    String packageName = getApplicationContext().getPackageName();
    String appName = getString(getApplicationInfo().labelRes);

    Intent linkIntent = new Intent(this, ZennenixMainActivity.class);
    linkIntent.putExtra("ZENNENIX_API_USER", apiUserEndpoint);
    if (models.size() == 1 && templateType.equals(ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_PUSH_ONLY)) {
      ZennenixTemplateModel model = models.get(0);
      notificationSound = model.getNotificationSound();
      notificationText = model.getPushText();
      linkIntent.setAction("com.zennenix.template.push");
      linkIntent.putExtra("com.zennenix.template.content.single", model);
      if (notificationSound != null) {
        try {
          // Example: a sound named Chime.MP3 becomes chime and is looked up as a raw resource of
          // the host app; a name with no match gives ID 0, and the SDK's own sound is kept.
          String noExtension = notificationSound.split("\\.")[0].toLowerCase();
          int possibleId = getResources().getIdentifier(noExtension, "raw", getPackageName());
          if (possibleId == 0) {
            soundId = R.raw.zennenix_notification;
          } else {
            soundId = possibleId;
          }
        } catch (Exception e) {
          soundId = R.raw.zennenix_notification;
        }
      }
    } else if (models.size() > 0 && templateType.equals(ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_NORMAL)) {
      ZennenixTemplateModel model = models.get(0);
      notificationText = model.getPushText();
      linkIntent.setAction("com.zennenix.template.normal");
      linkIntent.putParcelableArrayListExtra("com.zennenix.template.content.batch", models);
    }
    ApplicationInfo ai;
    try {
      ai = pm.getApplicationInfo(packageName, 0);
      int notificationIcon = ai.icon;
      if (notificationText != null) {
        //<0xyz> format as emoji
        try {
          // Example: Hello <0x41> decodes 0x41 to 65 and the text becomes Hello A. Only the first
          // code is decoded, and the greedy pattern replaces everything from the first < to the
          // last > with that one character when no & lies between.
          if (notificationText.contains("<0x") && notificationText.contains(">")) {
            String hex = notificationText.substring(notificationText.indexOf("<") + 1, notificationText.indexOf(">"));
            // A malformed code raises NumberFormatException and the text is kept as sent; a number
            // outside the Unicode range makes toChars throw IllegalArgumentException, which the
            // outer catch takes, so no notification is posted.
            int decimal = Integer.decode(hex);
            String emoji = new String(Character.toChars(decimal));
            notificationText = notificationText.replaceAll("(<)[^&]*(>)", emoji);
          }
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
      // From Android 8 a notification shows only on a channel; the channel is named after the app.
      String channelId = "com.zennenix.sdk.notifications";
      NotificationManager mNotificationManager =
          (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
      // Creating a channel that already exists only refreshes its name, so this runs before every
      // notification on Android 8 and later.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        mNotificationManager.createNotificationChannel(
            new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT));
      }
      NotificationCompat.Builder mBuilder =
          new NotificationCompat.Builder(this, channelId)
              .setSmallIcon(notificationIcon)
              .setContentTitle(appName)
              .setStyle(new NotificationCompat.BigTextStyle()
                  .bigText(notificationText))
              .setLights(Color.parseColor("#890A5B"), 500, 500)
              .setContentText(notificationText)
              .setAutoCancel(true)
              .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + soundId));

      linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Using the notification ID as request code keeps the PendingIntents of different
      // notifications apart, so FLAG_UPDATE_CURRENT does not overwrite another notification's
      // template extras.
      PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) notificationId, linkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      mBuilder.setContentIntent(pendingIntent);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // Public visibility lets the full notification show on a secure lock screen.
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
      }
      //notificationId is a unique int for each notification that you must define
      mNotificationManager.notify((int) notificationId, mBuilder.build());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Tells the server which templates were shown on which device, as guid and device pairs. In
   * offline mode the reply carries a transaction ID and per-guid show counts, which are written
   * back onto matching templates in merchantTemplateListMap and recorded in guidTransactionIdMap.
   */
  private void notifyTemplateForPush(final ArrayList<ZennenixTemplateModel> models, String accessToken) {
    Map<String, Object> pushParams = new HashMap<>();
    Callback req;
    String json = "";
    ArrayList<HashMap<String, String>> guidDeviceList = new ArrayList<>();

    for (ZennenixTemplateModel model : models) {
      HashMap<String, String> eventParams = new HashMap<>();
      // device is the major-minor key checkTemplateLogic set when it chose the template.
      eventParams.put("device", model.getDevice());
      eventParams.put("guid", model.getImageGuid());
      guidDeviceList.add(eventParams);
    }

    try {
      pushParams.put("accessToken", accessToken);
      pushParams.put("guidDeviceList", guidDeviceList);
      try {
        String uuid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        pushParams.put("ctid", uuid);
        pushParams.put("timestamp", timestamp);
        pushParams.put("ostype", "2");
      } catch (Exception e) {
        e.printStackTrace();
      }
      json = mGson.toJson(pushParams);
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      req = new Callback() {
        @Override
        public void onSuccess(Object result) {
          BaseResponse baseResponse = (BaseResponse) result;
          String jsonResult = baseResponse.getResponse();
          if (ZennenixConstant.OFFLINE_SDK) {
            ZennenixTemplateNotifyResult notifyResult = null;
            try {
              // The reply body arrives as a JSON string inside BaseResponse and is parsed here
              // into ZennenixTemplateNotifyResult.
              notifyResult = mGson.fromJson(jsonResult, ZennenixTemplateNotifyResult.class);
              if (notifyResult != null) {
                String transactionId = notifyResult.getTransactionId();
                ArrayList<ZennenixTemplateGuidShowCount> templateResultList = notifyResult.getTemplateResult();
                ArrayList<ZennenixTemplateModel> modifiedTemplateList = new ArrayList<>();
                for (ZennenixTemplateGuidShowCount guidShowCount : templateResultList) {
                  synchronized (merchantTemplateListMap) {
                    if (merchantTemplateListMap != null && merchantTemplateListMap.size() > 0) {
                      Set<String> mapKeySet = merchantTemplateListMap.keySet();
                      for (String key : mapKeySet) {
                        for (ZennenixTemplateModel m : merchantTemplateListMap.get(key)) {
                          if (m.getImageGuid().equals(guidShowCount.getGuid())) {
                            m.setTransactionId(transactionId);
                            // The server's show count replaces the local one, which
                            // checkTemplateLogic compares with maxTimes.
                            m.getOptions().setShowCount(guidShowCount.getShowCount());
                            modifiedTemplateList.add(m);
                            guidTransactionIdMap.put(m.getImageGuid(), transactionId);
                          }
                        }
                      }
                    }
                  }
                }
                // The whole guid-to-transaction map is stored under one cache key after each reply
                // that matched a template.
                if (modifiedTemplateList.size() > 0 && guidTransactionIdMap.size() > 0) {
                  //save to zennenix simple cache
                  saveGuidTidList("com.zennenix.guid.tid.list.content", guidTransactionIdMap);
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }

        @Override
        public void onError(Throwable error) {
          error.printStackTrace();
        }
      };
      mZennenixService.notifyTemplate(json, req);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Calls the template's impression URL through the service and ignores the reply; null or empty
   * links are skipped.
   */
  private void callImpressionLink(final String impressionLink) {
    if (impressionLink != null && !impressionLink.isEmpty()) {
      Callback r = new Callback() {
        @Override
        public void onSuccess(Object result) {
        }

        @Override
        public void onError(Throwable error) {
          error.printStackTrace();
        }
      };
      mZennenixService.callImpressionLink(impressionLink, r);
    }
  }

  /**
   * Sends an impression notify for one template; transactionId is included only when the template
   * has one.
   */
  private void impressionNotifyClient(String accessToken, String guid, String transactionId) {
    Map<String, Object> impressionParams = new HashMap<>();
    String jsonImpression = "";

    try {
      impressionParams.put("accessToken", accessToken);
      impressionParams.put("guid", guid);
      impressionParams.put("type", "impression");
      if (transactionId != null) {
        impressionParams.put("transactionId", transactionId);
      }
      try {
        String uuid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        impressionParams.put("ctid", uuid);
        impressionParams.put("timestamp", timestamp);
        impressionParams.put("ostype", "2");
      } catch (Exception e) {
        e.printStackTrace();
      }
      jsonImpression = mGson.toJson(impressionParams);
    } catch (Exception e) {
      e.printStackTrace();
    }
    makeNotifyClientRequest(jsonImpression);
  }

  /**
   * Appends one circular geofence per location with a positive radius, using the location guid as
   * request ID, never expiring and reporting entry and exit; a radius of 0 or -5 is skipped. The
   * list is built aside, so an exception part-way leaves mGeofenceList unchanged.
   */
  private synchronized void populateGeofenceList(ArrayList<ZennenixGeoModel> locationSet) {
    try {
      ArrayList<Geofence> tempGeofenceList = new ArrayList<>();
      for (ZennenixGeoModel model : locationSet) {
        if (model.getRadius() > 0) {
          tempGeofenceList.add(new Geofence.Builder()
              // Set the request ID of the geofence. This is a string to identify this
              // geofence.
              .setRequestId(model.getGuid())

              .setCircularRegion(
                  model.getLatitude(),
                  model.getLongitude(),
                  model.getRadius()
              )
              .setExpirationDuration(Geofence.NEVER_EXPIRE)
              .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
              .build());
        }
      }
      mGeofenceList.addAll(tempGeofenceList);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends a notify-client JSON body; the reply's result is read but not used, and errors are only
   * printed.
   */
  private void makeNotifyClientRequest(String params) {
    Callback req;
    try {
      req = new Callback() {
        @Override
        public void onSuccess(Object result) {
          NotifyClientResponse response = (NotifyClientResponse) result;
          response.getResult();
        }

        @Override
        public void onError(Throwable error) {
          error.printStackTrace();
        }
      };
      mZennenixService.notifyClient(params, req);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Posts a geofence transition. The reply can carry templates, shown through sendPush under a
   * fresh notification ID, and either a delete flag, which removes the geofences, or a new
   * location set, which replaces them.
   */
  private void makeNotifyLocationRequest(String params) {
    Callback req = new Callback() {
      @Override
      public void onSuccess(Object result) {
        ZennenixGeoTempModel geoTempModel = (ZennenixGeoTempModel) result;
        if (geoTempModel != null) {
          if (geoTempModel.getTemplates() != null && geoTempModel.getTemplates().size() > 0) {
            try {
              pushOnlyNotificationId++;
              sendPush(geoTempModel.getTemplates(), pushOnlyNotificationId);
            } catch (Exception e) {
              e.printStackTrace();
              Log.e(TAG, "failed to parse geoTempModel.");
            }
          }

          if (geoTempModel.isDeleteGoefences()) {
            removeGeofences();
          } else {
            try {
              if (geoTempModel.isGeoDataAvailable()) {
                removeGeofences();
                populateGeofenceList(geoTempModel.getLocationSet());
                registerGeofences();
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }

      @Override
      public void onError(Throwable error) {
        error.printStackTrace();
      }
    };
    mZennenixService.notifyLocation(params, req);
  }

  /**
   * Saves the access token and the current hour since the epoch. Example: at 1,728,000,000,000 ms
   * the stored hour is 480,000, which checkInitState and handleStart read later.
   */
  private void saveInitParams(ZennenixInitModel response) {
    long mTimeStamp = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis());

    SharedPreferences.Editor editor = mSharedPreferences.edit();
    editor.putString("ZENNENIX_ACCESS_TOKEN", response.getAccessToken());
    editor.putLong("ZENNENIX_TIMESTAMP_LAST_INIT", mTimeStamp);
    editor.apply();
  }

  /**
   * Arms the repeating polling alarm, first firing one general interval from now; each firing
   * starts this service again through onStartCommand. As an inexact alarm, the system may delay or
   * batch its firings.
   */
  private void startAlarmManager() {
    Intent polling = new Intent(this, Zennenix.class);
    // This PendingIntent is equal to the ones built in setZennenixIntervals and stopZennenixReceiver:
    // same component, request code 0 and no extras. Those calls therefore replace or cancel this
    // same alarm.
    PendingIntent pendingIntent = PendingIntent.getService(this, 0, polling, PendingIntent.FLAG_UPDATE_CURRENT);
    zennenixAlarm = (AlarmManager) this.getSystemService(ALARM_SERVICE);
    zennenixAlarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + zennenixGeneralInterval,
        zennenixGeneralInterval,
        pendingIntent);
  }

  /**
   * Creates and configures the library's BeaconManager once, then rebinds it; binding leads to
   * onBeaconServiceConnect, which starts ranging. The layout reads a 16-byte id at bytes 4-19 as
   * UUID, 2-byte ids at 20-21 and 22-23 as major and minor, the power byte at 24 and one data byte
   * at 25, after a matching code at bytes 2-3.
   */
  private void startBeaconManager() {
    if (beaconManager == null) {
      beaconManager = BeaconManager.getInstanceForApplication(this);
      beaconManager.getBeaconParsers().add(new BeaconParser().
          setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

      beaconManager.setForegroundScanPeriod(zennenixScanPeriod);
      beaconManager.setForegroundBetweenScanPeriod(zennenixBetweenScanPeriod);
      // This setting is static, so it applies to the shared BeaconManager of the whole process.
      BeaconManager.setAndroidLScanningDisabled(true);
    }
    stopBeaconManager();
    beaconManager.bind(this);
  }

  /**
   * Unbinds this service from the beacon manager, ending its ranging callbacks; nothing happens
   * before the manager exists.
   */
  private void stopBeaconManager() {
    if (beaconManager != null) {
      beaconManager.unbind(this);
    }
  }

  /**
   * Stopping goes through stopZennenixReceiver so the polling alarm is cancelled together with the
   * service.
   */
  private void stopZennenix() {
    Intent stopIntent = new Intent("BROADCAST_CHANGE_STATE_ZENNENIX");
    stopIntent.putExtra("BROADCAST_STOP_ZENNENIX", true);
    // getInstance resolves to the application-wide LocalBroadcastManager, the same one the
    // receiver was registered with in onCreate.
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopIntent);
  }

  /**
   * Requests fused location updates for this service; it is called from onConnected, so the client
   * is connected, and a SecurityException from a permission revoked in between is caught and
   * logged.
   */
  private void startLocationUpdates() {
    final LocationRequest locationRequest = createLocationRequest();
    int permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_FINE_LOCATION);
    try {
      if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
        LocationServices.FusedLocationApi.requestLocationUpdates(
            mGoogleApiClient,
            locationRequest,
            this);
      } else {
        Log.e(TAG, "Missing ACCESS_FINE_LOCATION permission!");
      }
    } catch (Exception e) {
      //security exception
      e.printStackTrace();
      Log.e(TAG, "Failed to request location updates. cause:" + e.getMessage());
    }
  }

  /**
   * With PRIORITY_NO_POWER this request turns on no location source of its own; it receives fixes
   * other clients cause, delivered no faster than the 5-second fastest interval.
   */
  private LocationRequest createLocationRequest() {
    LocationRequest mLocationRequest = new LocationRequest();
    mLocationRequest.setInterval(30000L);
    mLocationRequest.setFastestInterval(5000L);
    mLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
    return mLocationRequest;
  }

  /**
   * Stores the pair as zennenixLastAdPair and returns true, saving the new values, when it differs
   * from the saved ID or opt-out flag. Example: saved abc with opt-out true and incoming abc with
   * false returns true and saves false; a repeat call with the same pair returns false. A null
   * pair changes nothing.
   */
  private boolean isNewAdvertisingId(Pair<String, Boolean> lastAdPair) {
    boolean saveAdId = false;
    String sharedId = mSharedPreferences.getString("ZENNENIX_ADVERTISING_ID", "");
    boolean sharedOptOut = mSharedPreferences.getBoolean("optout", true);
    if (lastAdPair == null) {
      saveAdId = false;
    } else {
      zennenixLastAdPair = lastAdPair;
      if (!(sharedId.equals(zennenixLastAdPair.first) && sharedOptOut == zennenixLastAdPair.second)) {
        saveAdId = true;
        mSharedPreferences.edit().putString("ZENNENIX_ADVERTISING_ID", zennenixLastAdPair.first).apply();
        mSharedPreferences.edit().putBoolean("optout", zennenixLastAdPair.second).apply();
      }
    }
    return saveAdId;
  }

  /**
   * Offline template selection, run on each ranging pass while fewer batches than maxShowCount
   * have been shown. A template qualifies when its show count is below maxTimes, its duration in
   * minutes has passed since the rule's device encounter time, and it was never shown or was last
   * shown at least minFrequency minutes ago.
   */
  private void checkTemplateLogic() throws Exception {
    long time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    if (totalShowCount < maxShowCount) {
      ArrayList<ZennenixTemplateModel> guidTemplateModel = new ArrayList<>();
      String deviceProximityString;
      synchronized (activeDeviceSet) {
        for (String deviceKey : activeDeviceSet.keySet()) {
          Beacon b = activeDeviceSet.get(deviceKey);
          double deviceDistance = b.getDistance();
          deviceProximityString = ZennenixConfig.proximityToString(activeDeviceSet.get(deviceKey).getDistance());
          if (deviceTemplateMap.keySet().contains(deviceKey)) {
            HashSet<ZennenixTemplateModel> templateModels = deviceTemplateMap.get(deviceKey);
            for (ZennenixTemplateModel model : templateModels) {
              // Read once per template, so every rule of one template in this pass sees the same
              // last-shown time.
              Long lastShownTimestamp = templateLastShownDate.get(model.getImageGuid());
              for (ZennenixTemplateRule rule : model.getRules()) {
                ZennenixTemplateOptions options = model.getOptions();
                long duration = TimeUnit.MINUTES.toSeconds(options.getDuration());
                long minFrequency = TimeUnit.MINUTES.toSeconds(options.getMinFrequency());
                long deviceSinceFirstEncounter = time - rule.getDeviceEncounterTime();
                long shownSinceLastEvent = 0;
                //time since this template was last shown
                if (lastShownTimestamp != null) {
                  shownSinceLastEvent = time - lastShownTimestamp;
                } else {
                  shownSinceLastEvent = time;
                }
                if (options.getShowCount() < options.getMaxTimes()) {
                  if (deviceSinceFirstEncounter >= duration &&
                      (lastShownTimestamp == null || shownSinceLastEvent >= minFrequency)) {
                    // Type 0 compiles the device's proximity string as a regex and searches the
                    // rule's range text for it, or accepts the range all.
                    if (rule.getType().equals(0)) {
                      Pattern pattern = Pattern.compile(deviceProximityString);
                      Matcher matcher = pattern.matcher(rule.getRange());
                      if (rule.getRange().equals("all") || matcher.find()) {
                        options.setShowCount(options.getShowCount() + 1);
                        rule.setLastDisplayTime(time);
                        rule.setDeviceEncounterTime(time);
                        model.setDevice(deviceKey);
                        guidTemplateModel.add(model);
                      }
                    } else if (rule.getType().equals(1)) {
                      // Type 1 range is min:max in centimetres with both ends excluded. Example:
                      // 50:200 with a distance of 1.2 m, which is 120, qualifies; exactly 200 does
                      // not.
                      String[] minMaxValues = rule.getRange().split(":");
                      double deviceCurrentDistance = activeDeviceSet.get(deviceKey).getDistance() * 100;
                      double min = Double.parseDouble(minMaxValues[0]);
                      double max = Double.parseDouble(minMaxValues[1]);
                      if (min < deviceCurrentDistance && max > deviceCurrentDistance) {
                        options.setShowCount(options.getShowCount() + 1);
                        rule.setLastDisplayTime(time);
                        rule.setDeviceEncounterTime(time);
                        model.setDevice(deviceKey);
                        guidTemplateModel.add(model);
                      }
                    } else {
                      //requested distance - device distance
                      double rangeDiff = Double.parseDouble(rule.getRange()) - activeDeviceSet.get(deviceKey).getDistance() * 100;
                      // Types 2 and 3 compare a single centimetre range with the distance: type 2
                      // needs the device closer than the range, type 3 farther. Example: range 100
                      // and 0.8 m gives 100 - 80 = 20, so type 2 qualifies and type 3 does not.
                      if (rule.getType().equals(2)) {
                        if (rangeDiff > 0) {
                          options.setShowCount(options.getShowCount() + 1);
                          rule.setLastDisplayTime(time);
                          rule.setDeviceEncounterTime(time);
                          model.setDevice(deviceKey);
                          guidTemplateModel.add(model);
                        }
                      } else if (rule.getType().equals(3)) {
                        if (rangeDiff < 0) {
                          options.setShowCount(options.getShowCount() + 1);
                          rule.setLastDisplayTime(time);
                          rule.setDeviceEncounterTime(time);
                          model.setDevice(deviceKey);
                          guidTemplateModel.add(model);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }

        // Shown templates get the current epoch second in memory and in preferences before
        // sendPush runs, so minFrequency counts from now; totalShowCount rises by one per batch,
        // not per template.
        if (guidTemplateModel.size() > 0) {
          try {
            long epoch = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            for (ZennenixTemplateModel model : guidTemplateModel) {
              templateLastShownDate.put(model.getImageGuid(), epoch);
              editor.putLong(model.getImageGuid(), epoch);
            }
            editor.apply();
            pushOnlyNotificationId++;
            sendPush(guidTemplateModel, (long) pushOnlyNotificationId);
            totalShowCount = totalShowCount + 1;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Puts the guid-to-transaction map into the LRU held by ZennenixSimpleCache under the given key.
   */
  private void saveGuidTidList(String key, HashMap<String, String> guidTransactionIdMap2) {
    ZennenixSimpleCache.getInstance().getLru().put(key, guidTransactionIdMap2);
  }
}
