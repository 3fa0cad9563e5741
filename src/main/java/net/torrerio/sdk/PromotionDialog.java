package net.torrerio.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.core.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import net.torrerio.common.AppIdentity;
import net.torrerio.scheduler.AlarmScheduler;
import net.torrerio.domain.PushNotification;
import net.torrerio.manager.TorrerioPreferences;
import net.torrerio.tasks.APITask;
import net.torrerio.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionDialog extends Activity
{
	private static final int MAX_PADDING_SCREEN_HEIGHT = 1280;
	private static final int MAX_PADDING_SCREEN_WIDTH = 800;
	private static final double MIN_SCALE_FACTOR = 0.50d;
	private static final int NO_PADDING_SCREEN_HEIGHT = 800;
	private static final int NO_PADDING_SCREEN_WIDTH = 480;
	private static final int STATUS_ALREADY_LIKED = 15;
	private static final int STATUS_CANCEL = 4;
	private static final int STATUS_DIALOG_EXIST = 20;
	private static final int STATUS_JS_ERROR = 19;
	private static final int STATUS_JS_LOADED = 18;
	private static final int STATUS_NOT_NOW = 12;
	private static final int STATUS_OK = 3;
	static final String TAG = AppIdentity.buildTag("PromotionDlg");
	AlertDialog alertDialog;
	private ImageView cancelImageView;
	private FrameLayout contentLayout;
	private PushNotification pushNotification;
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		String urlBrowser = getIntent().getStringExtra("url_browser");
		String appNameLaunch = getIntent().getStringExtra("app_name");
		PushNotification parcelableExtra = getIntent().getParcelableExtra("push_notification");
		if (urlBrowser != null)
		{
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(urlBrowser));
			startActivity(intent);
			finish();
		}
		else if (appNameLaunch != null)
		{
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appNameLaunch);
			if (launchIntent != null)
			{
				startActivity(launchIntent);
			}
			finish();
		}
		else if (parcelableExtra != null)
		{
			this.pushNotification = parcelableExtra;
			String command = parcelableExtra.getCommand();
			if ("launch_multiple_dialog".equals(command) || "launch_html_dialog".equals(command))
			{
				showMultipleWebDialog(parcelableExtra);
			}
			else if ("launch_settings_page".equals(command))
			{
				showSettingsAlertDialog(parcelableExtra);
			}
			else if ("monitoring_mode".equals(command))
			{
				showMonitoringDialog(parcelableExtra);
			}
			else if ("launch_webview".equals(command))
			{
				showWebView(parcelableExtra);
			}
			else
			{
				showWebDialog(parcelableExtra);
			}
		}
	}
	protected void onStop()
	{
		if (DeviceUtils.isUserActive(this) && this.pushNotification != null)
		{
			notifyServerConfirmationStatus(this.pushNotification.getTransactionId(), STATUS_DIALOG_EXIST, null);
		}
		super.onStop();
	}
	protected void onDestroy()
	{
		if (this.alertDialog != null)
		{
			this.alertDialog.dismiss();
		}
		super.onDestroy();
	}
	@SuppressLint({"SetJavaScriptEnabled"})
	private void showMultipleWebDialog(final PushNotification pushNotification)
	{
		this.alertDialog = null;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final WebView webView;
		final PromotionDialog activity = this;
		try
		{
			webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.setBackgroundColor(0);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setAllowFileAccess(false);
			webView.getSettings().setGeolocationEnabled(false);
			if (Build.VERSION.SDK_INT >= 19)
			{
				webView.setLayerType(2, null);
			}
			else
			{
				webView.setLayerType(1, null);
			}
			webView.setWebViewClient(new WebViewClient()
			{
				@Override public final void onPageFinished(WebView view, String url)
				{
					if (activity.alertDialog != null && !activity.alertDialog.isShowing() && !activity.isFinishing())
					{
						activity.notifyServerConfirmationStatus(pushNotification.getTransactionId(), STATUS_JS_LOADED, null);
						activity.alertDialog.show();
					}
				}
				@TargetApi(23)
				@Override public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
				{
					if (activity.alertDialog != null)
					{
						activity.alertDialog.dismiss();
					}
					if (!request.getUrl().toString().contains("http://f5b9d4ae-3520-4767-adbd-b4638cca4d2d"))
					{
						String errorDesc = null;
						if (error != null && error.getDescription() != null)
						{
							errorDesc = error.getDescription().toString();
						}
						activity.notifyServerConfirmationStatus(pushNotification.getTransactionId(), STATUS_JS_ERROR, errorDesc);
					}
					activity.finish();
				}
				@Override public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
				{
					if (activity.alertDialog != null)
					{
						activity.alertDialog.dismiss();
					}
					String reasonPhrase = null;
					if (errorResponse != null && errorResponse.getReasonPhrase() != null)
					{
						reasonPhrase = errorResponse.getReasonPhrase();
					}
					activity.notifyServerConfirmationStatus(pushNotification.getTransactionId(), STATUS_JS_ERROR, reasonPhrase);
					activity.finish();
				}
				@Override public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
				{
					if (activity.alertDialog != null)
					{
						activity.alertDialog.dismiss();
					}
					String str = null;
					if (error != null)
					{
						str = error.toString();
					}
					activity.notifyServerConfirmationStatus(pushNotification.getTransactionId(), STATUS_JS_ERROR, str);
					activity.finish();
				}
				@SuppressWarnings("deprecation")
				@Override public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					if (activity.alertDialog != null)
					{
						activity.alertDialog.dismiss();
					}
					if (!failingUrl.contains("http://f5b9d4ae-3520-4767-adbd-b4638cca4d2d"))
					{
						String errorDesc = null;
						if (description != null)
						{
							errorDesc = description;
						}
						activity.notifyServerConfirmationStatus(pushNotification.getTransactionId(), STATUS_JS_ERROR, errorDesc);
					}
					activity.finish();
				}
				@Override public final boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					if (url == null || !url.contains("http://f5b9d4ae-3520-4767-adbd-b4638cca4d2d"))
					{
						return false;
					}
					if (activity.alertDialog != null)
					{
						activity.alertDialog.dismiss();
						activity.triggerAction(pushNotification.getOnAccepted());
					}
					activity.finish();
					return true;
				}
			});
			if (pushNotification.getUrl() != null)
			{
				if (!TextUtils.isEmpty(pushNotification.getUrl()))
				{
					if ("launch_html_dialog".equals(pushNotification.getCommand()))
					{
						webView.loadDataWithBaseURL(pushNotification.getUrl(), pushNotification.getCustomMsgBody(), "text/html", "UTF-8", null);
					}
					else
					{
						webView.loadUrl(pushNotification.getUrl());
					}
				}
				else
				{
					finish();
				}
			}
		}
		catch (Exception e)
		{
			finish();
			return;
		}
		builder.setView(webView);
		builder.setCancelable(false);
		builder.setPositiveButton(17039370, new DialogInterface.OnClickListener()
		{
			@Override public final void onClick(DialogInterface dialog, int which)
			{
			}
		});
		if (pushNotification.isEnableReminder())
		{
			builder.setNeutralButton(R.string.vlx_save_password_notnow, new DialogInterface.OnClickListener()
			{
				@Override public final void onClick(DialogInterface dialog, int which)
				{
					activity.notifyServerConfirmationStatus(pushNotification.getTransactionId(), STATUS_NOT_NOW, null);
					dialog.dismiss();
					activity.finish();
					activity.triggerAction(pushNotification.getOnRemindMeLater());
				}
			});
		}
		if (pushNotification.isCancelActive())
		{
			builder.setNegativeButton(17039369, new DialogInterface.OnClickListener()
			{
				@Override public final void onClick(DialogInterface dialog, int which)
				{
					activity.notifyServerConfirmationStatus(pushNotification.getTransactionId(), STATUS_CANCEL, null);
					dialog.dismiss();
					activity.finish();
					activity.triggerAction(pushNotification.getOnCancelled());
				}
			});
		}
		activity.alertDialog = builder.create();
		if (Build.VERSION.SDK_INT < 23 && pushNotification.isSystemAlert())
		{
			activity.alertDialog.getWindow().setType(2003);
		}
		if (pushNotification.getAlertDialogBackgroundColor() != null)
		{
			changeDialogBackgroundColor(activity.alertDialog, Color.parseColor(pushNotification.getAlertDialogBackgroundColor()));
		}
		activity.alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override public final void onShow(DialogInterface dialog)
			{
				final Button positiveButton = activity.alertDialog.getButton(-1);
				final Button neutralButton = activity.alertDialog.getButton(-3);
				if (pushNotification.getPositiveButtonColor() != null)
				{
					changeButtonBackgroundColor(activity.alertDialog, -1, Color.parseColor(pushNotification.getPositiveButtonColor()));
				}
				if (pushNotification.getPositiveButtonTextColor() != null)
				{
					changeButtonTextColor(activity.alertDialog, -1, Color.parseColor(pushNotification.getPositiveButtonTextColor()));
				}
				if (pushNotification.getNeutralButtonColor() != null)
				{
					changeButtonBackgroundColor(activity.alertDialog, -3, Color.parseColor(pushNotification.getNeutralButtonColor()));
				}
				if (pushNotification.getNeutralButtonTextColor() != null)
				{
					changeButtonTextColor(activity.alertDialog, -3, Color.parseColor(pushNotification.getNeutralButtonTextColor()));
				}
				if (pushNotification.getNegativeButtonColor() != null)
				{
					changeButtonBackgroundColor(activity.alertDialog, -2, Color.parseColor(pushNotification.getNegativeButtonColor()));
				}
				if (pushNotification.getNegativeButtonTextColor() != null)
				{
					changeButtonTextColor(activity.alertDialog, -2, Color.parseColor(pushNotification.getNegativeButtonTextColor()));
				}
				// Each positive click advances the page's script by one step
				positiveButton.setOnClickListener(new View.OnClickListener()
				{
					private int clickCount = 1;
					@Override public final void onClick(View v)
					{
						if (Build.VERSION.SDK_INT >= 19)
						{
							webView.evaluateJavascript("executeJSCommand('do_next'," + this.clickCount + ");", null);
						}
						else
						{
							webView.loadUrl("javascript:executeJSCommand('do_next'," + this.clickCount + ");");
						}
						this.clickCount++;
						if (pushNotification.getStepCount() == this.clickCount && pushNotification.isEnableReminder())
						{
							neutralButton.setVisibility(8);
						}
					}
				});
			}
		});
	}
	private void triggerAction(String command)
	{
		if (command != null)
		{
			if (command.equals("enableWifi"))
			{
				changeWifiState(true);
			}
			else if (command.equals("disableWifi"))
			{
				changeWifiState(false);
			}
		}
	}
	@SuppressLint({"SetJavaScriptEnabled"})
	private void showWebDialog(final PushNotification pushNotification)
	{
		WebView webView;
		try
		{
			webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.setBackgroundColor(0);
			if (pushNotification.getUrl() != null)
			{
				if (!TextUtils.isEmpty(pushNotification.getCustomMsgBody()))
				{
					webView.loadDataWithBaseURL(pushNotification.getUrl(), pushNotification.getCustomMsgBody(), "text/html", "UTF-8", null);
				}
				else
				{
					webView.loadUrl(pushNotification.getUrl());
				}
			}
		}
		catch (Exception e)
		{
			finish();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(webView);
		builder.setCancelable(false);
		final PromotionDialog activity = this;
		builder.setPositiveButton(17039370, new DialogInterface.OnClickListener()
		{
			@Override public final void onClick(DialogInterface dialog, int which)
			{
				if (pushNotification.getCommand() != null)
				{
					activity.notifyServerConfirmationStatus(pushNotification.getTransactionId(), STATUS_OK, null);
					Intent focusApp;
					if (pushNotification.getCommand().equals("launch_dialog"))
					{
						if (pushNotification.getAppName() != null && pushNotification.getThirdPartyKey() != null)
						{
							Intent intent = activity.getPackageManager().getLaunchIntentForPackage(pushNotification.getAppName());
							if (intent != null)
							{
								intent.addFlags(268435456);
								intent.setData(Uri.parse(pushNotification.getThirdPartyKey()));
								intent.putExtra("launch_for_msisdn", pushNotification.getMsisdn());
								intent.putExtra("torrerio_transaction_id", pushNotification.getTransactionId());
								activity.startActivity(intent);
							}
						}
						else
						{
							activity.triggerAction(pushNotification.getOnAccepted());
						}
					}
					else if (pushNotification.getCommand().equals("launch_sms"))
					{
						activity.openSMSDialog(pushNotification);
					}
					else if (pushNotification.getCommand().equals("launch_deeplink"))
					{
						if (activity.getPackageManager().getLaunchIntentForPackage(pushNotification.getAppName()) != null)
						{
							focusApp = new Intent("android.intent.action.VIEW", Uri.parse(pushNotification.getThirdPartyKey()));
							focusApp.addFlags(268435456);
							activity.startActivity(focusApp);
						}
						else
						{
							focusApp = new Intent("android.intent.action.VIEW");
							focusApp.addFlags(268435456);
							focusApp.setData(Uri.parse("market://details?id=" + pushNotification.getAppName()));
							activity.startActivity(focusApp);
						}
					}
					else if (pushNotification.getCommand().equals("launch_call") && !TextUtils.isEmpty(pushNotification.getMessage()))
					{
						try
						{
							Uri parse = Uri.parse("tel:" + pushNotification.getMessage());
							Intent intent;
							if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.CALL_PHONE") == 0)
							{
								intent = new Intent("android.intent.action.CALL", parse);
							}
							else
							{
								intent = new Intent("android.intent.action.DIAL", parse);
							}
							intent.addFlags(268435456);
							activity.startActivity(intent);
						}
						catch (Exception e)
						{
							String unused = PromotionDialog.TAG;
						}
					}
				}
				dialog.dismiss();
				activity.finish();
			}
		});
		if (pushNotification.isCancelActive())
		{
			builder.setNegativeButton(17039360, new DialogInterface.OnClickListener()
			{
				@Override public final void onClick(DialogInterface dialog, int which)
				{
					activity.notifyServerConfirmationStatus(pushNotification.getTransactionId(), STATUS_CANCEL, null);
					dialog.dismiss();
					activity.finish();
					if (pushNotification.getCommand().equals("launch_dialog"))
					{
						activity.triggerAction(pushNotification.getOnCancelled());
					}
				}
			});
		}
		if (pushNotification.isEnableReminder())
		{
			if (pushNotification.getCommand().equals("launch_dialog") || pushNotification.getCommand().equals("launch_sms"))
			{
				builder.setNeutralButton(R.string.vlx_save_password_notnow, new DialogInterface.OnClickListener()
				{
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						activity.notifyServerConfirmationStatus(pushNotification.getTransactionId(), STATUS_NOT_NOW, null);
						dialog.dismiss();
						activity.finish();
						if (pushNotification.getCommand().equals("launch_dialog"))
						{
							activity.triggerAction(pushNotification.getOnRemindMeLater());
						}
					}
				});
			}
			else if (pushNotification.getCommand().equals("launch_deeplink"))
			{
				builder.setNeutralButton(R.string.vlx_already_liked, new DialogInterface.OnClickListener()
				{
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						activity.notifyServerConfirmationStatus(pushNotification.getTransactionId(), STATUS_ALREADY_LIKED, null);
						dialog.dismiss();
						activity.finish();
					}
				});
			}
		}
		AlertDialog dialog = builder.create();
		if (Build.VERSION.SDK_INT < 23 && pushNotification.isSystemAlert())
		{
			dialog.getWindow().setType(2003);
		}
		dialog.show();
		if (pushNotification.getAlertDialogBackgroundColor() != null)
		{
			changeDialogBackgroundColor(dialog, Color.parseColor(pushNotification.getAlertDialogBackgroundColor()));
		}
		final Button positiveButton = dialog.getButton(-1);
		positiveButton.setEnabled(false);
		final Button negativeButton = dialog.getButton(-2);
		if (pushNotification.isCancelActive())
		{
			negativeButton.setVisibility(8);
		}
		final Button neutralButton = dialog.getButton(-3);
		if (pushNotification.isEnableReminder())
		{
			neutralButton.setVisibility(8);
		}
		if (pushNotification.getPositiveButtonColor() != null)
		{
			changeButtonBackgroundColor(dialog, -1, Color.parseColor(pushNotification.getPositiveButtonColor()));
		}
		if (pushNotification.getPositiveButtonTextColor() != null)
		{
			changeButtonTextColor(dialog, -1, Color.parseColor(pushNotification.getPositiveButtonTextColor()));
		}
		if (pushNotification.getNeutralButtonColor() != null)
		{
			changeButtonBackgroundColor(dialog, -3, Color.parseColor(pushNotification.getNeutralButtonColor()));
		}
		if (pushNotification.getNeutralButtonTextColor() != null)
		{
			changeButtonTextColor(dialog, -3, Color.parseColor(pushNotification.getNeutralButtonTextColor()));
		}
		if (pushNotification.getNegativeButtonColor() != null)
		{
			changeButtonBackgroundColor(dialog, -2, Color.parseColor(pushNotification.getNegativeButtonColor()));
		}
		if (pushNotification.getNegativeButtonTextColor() != null)
		{
			changeButtonTextColor(dialog, -2, Color.parseColor(pushNotification.getNegativeButtonTextColor()));
		}
		// Keeps the buttons locked until the wait time has passed
		new CountDownTimer(pushNotification.getWaitTime() * 1000, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				int seconds = (int) (millisUntilFinished / 1000);
				positiveButton.setText(activity.getString(R.string.button_time_count, new Object[] {Integer.valueOf(seconds)}));
			}
			@Override public void onFinish()
			{
				positiveButton.setEnabled(true);
				positiveButton.setText(17039370);
				if (pushNotification.isCancelActive())
				{
					negativeButton.setVisibility(0);
				}
				if (pushNotification.isEnableReminder())
				{
					neutralButton.setVisibility(0);
				}
			}
		}.start();
	}
	@SuppressLint({"SetJavaScriptEnabled"})
	private void showWebView(PushNotification pushNotification)
	{
		requestWindowFeature(1);
		this.contentLayout = new FrameLayout(getApplicationContext());
		calculateScreenSize();
		getWindow().setGravity(17);
		createCancelImage();
		generateWebView((this.cancelImageView.getDrawable().getIntrinsicWidth() / 2) + 1, pushNotification.getUrl(), pushNotification.getCustomMsgBody(), pushNotification.getThirdPartyKey());
		if (pushNotification != null && pushNotification.isCancelActive())
		{
			android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(-2, -2);
			params.gravity = 5;
			this.contentLayout.addView(this.cancelImageView, params);
		}
		setContentView(this.contentLayout);
	}
	private void showSettingsAlertDialog(final PushNotification pushNotification)
	{
		if (pushNotification.getIntentAction() != null)
		{
			final PromotionDialog activity = this;
			new AlertDialog.Builder(this).setTitle(pushNotification.getCustomMsgTitle()).setMessage(pushNotification.getCustomMsgBody()).setCancelable(false).setPositiveButton(17039370, new DialogInterface.OnClickListener()
			{
				@Override public final void onClick(DialogInterface dialog, int which)
				{
					try
					{
						Intent intent = new Intent();
						intent.setAction(pushNotification.getIntentAction());
						if (pushNotification.isAddPackageUri())
						{
							intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
						}
						intent.addFlags(268435456);
						activity.startActivity(intent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						activity.finish();
					}
				}
			}).setNegativeButton(17039360, new DialogInterface.OnClickListener()
			{
				@Override public final void onClick(DialogInterface dialog, int which)
				{
					activity.finish();
				}
			}).show();
			return;
		}
		finish();
	}
	private void showMonitoringDialog(final PushNotification pushNotification)
	{
		if (!TextUtils.isEmpty(pushNotification.getCustomMsgBody()) && !TextUtils.isEmpty(pushNotification.getCustomMsgTitle()))
		{
			final PromotionDialog activity = this;
			new AlertDialog.Builder(this).setTitle(pushNotification.getCustomMsgTitle()).setMessage(pushNotification.getCustomMsgBody()).setCancelable(false).setPositiveButton(17039370, new DialogInterface.OnClickListener()
			{
				@Override public final void onClick(DialogInterface dialog, int which)
				{
					activity.startMonitoringMode();
					dialog.dismiss();
					activity.finish();
				}
			}).setNegativeButton(17039360, new DialogInterface.OnClickListener()
			{
				@Override public final void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					activity.finish();
				}
			}).show();
			return;
		}
		startMonitoringMode();
	}
	private void startMonitoringMode()
	{
		if (DeviceUtils.isMonitoringAllowed(getApplicationContext()))
		{
			try
			{
				Long duration = Long.valueOf(this.pushNotification.getMessage());
				AlarmScheduler.init();
				AlarmScheduler.schedule(getApplicationContext(), "net.torrerio.sdk.ACTION_MONITORING_MODE", this.pushNotification.getUploadUrl(), duration.longValue());
			}
			catch (Exception e) {}
		}
	}
	private void showWarning()
	{
		final PromotionDialog activity = this;
		new AlertDialog.Builder(this).setMessage(R.string.vlx_dialog_warning_wifi_off_mobile_on).setCancelable(false).setPositiveButton(17039379, new DialogInterface.OnClickListener()
		{
			@Override public final void onClick(DialogInterface dialog, int which)
			{
				activity.changeWifiState(false);
				activity.setMobileDataEnabled(true);
				activity.finish();
			}
		}).setNegativeButton(17039369, new DialogInterface.OnClickListener()
		{
			@Override public final void onClick(DialogInterface dialog, int which)
			{
				activity.finish();
			}
		}).show();
	}
	private void changeWifiState(boolean enabled)
	{
		((WifiManager) getSystemService("wifi")).setWifiEnabled(enabled);
	}
	private void setMobileDataEnabled(boolean enabled)
	{
		try
		{
			ConnectivityManager systemService = (ConnectivityManager) getSystemService("connectivity");
			Field mServiceField = Class.forName(systemService.getClass().getName()).getDeclaredField("mService");
			mServiceField.setAccessible(true);
			Object connectivityService = mServiceField.get(systemService);
			Method setMobileDataEnabledMethod = Class.forName(connectivityService.getClass().getName()).getDeclaredMethod("setMobileDataEnabled", new Class[] {Boolean.TYPE});
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(connectivityService, new Object[] {Boolean.valueOf(enabled)});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	private void openSMSDialog(PushNotification pushNotification)
	{
		if (pushNotification != null && pushNotification.getSmsTo() != null && pushNotification.getSmsMessage() != null)
		{
			Intent sendIntent = new Intent("android.intent.action.VIEW");
			sendIntent.setData(Uri.parse("sms:" + pushNotification.getSmsTo()));
			sendIntent.putExtra("sms_body", pushNotification.getSmsMessage());
			sendIntent.addFlags(134217728);
			sendIntent.addFlags(268435456);
			startActivity(sendIntent);
		}
	}
	private void notifyServerConfirmationStatus(final String transactionId, final int status, final String error)
	{
		if (!TextUtils.isEmpty(transactionId))
		{
			final PromotionDialog activity = this;
			Executors.newSingleThreadExecutor().submit(new Runnable()
			{
				@Override public final void run()
				{
					try
					{
						String rcoDomainName = TorrerioPreferences.getInstance().getBaseUrl(activity.getApplicationContext());
						JSONObject requestObj = new JSONObject();
						long now = System.currentTimeMillis();
						requestObj.put("command", "save_offer_status");
						requestObj.put("deviceID", DeviceUtils.getDeviceId());
						requestObj.put("isUserActive", DeviceUtils.isUserActive(activity.getApplicationContext()));
						requestObj.put("offerStatusType", OfferStatusType.DIALOGCHOICE.getValue());
						requestObj.put("status", status);
						if (error != null)
						{
							requestObj.put("error", error);
						}
						requestObj.put("sdkVersion", "2.7.3");
						requestObj.put("timestamp", now);
						requestObj.put("timezone", TimeZone.getDefault().getOffset(now));
						requestObj.put("vlxTransactionID", transactionId);
						new APITask(new APITask.ResponseListener()
						{
							@Override
							public final void onErrorCode(int arg0)
							{
								String unused = PromotionDialog.TAG;
							}
							@Override
							public final void onFailure()
							{
								String unused = PromotionDialog.TAG;
							}
						}).execute(rcoDomainName + "w/rtco/offer-status", requestObj);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}
	final void changeButtonBackgroundColor(AlertDialog alertDialog, int index, int color)
	{
		if (alertDialog != null)
		{
			alertDialog.getButton(index).setBackgroundColor(color);
		}
	}
	final void changeButtonTextColor(AlertDialog alertDialog, int index, int color)
	{
		if (alertDialog != null)
		{
			alertDialog.getButton(index).setTextColor(color);
		}
	}
	private void changeDialogBackgroundColor(AlertDialog dialog, int colorCode)
	{
		if (dialog != null)
		{
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(colorCode));
		}
	}
	private void calculateScreenSize()
	{
		Display display = ((WindowManager) getApplicationContext().getSystemService("window")).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int realWidth = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels;
		int realHeight = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
		getWindow().setLayout(Math.min(getScaledSize(realWidth, displayMetrics.density, NO_PADDING_SCREEN_WIDTH, MAX_PADDING_SCREEN_WIDTH), displayMetrics.widthPixels), Math.min(getScaledSize(realHeight, displayMetrics.density, NO_PADDING_SCREEN_HEIGHT, MAX_PADDING_SCREEN_HEIGHT), displayMetrics.heightPixels));
	}
	private int getScaledSize(int real, float density, int noPaddingSize, int maxPaddingSize)
	{
		int size = (int) (((float) real) / density);
		double factor = 1.0d;
		if (size <= noPaddingSize)
		{
			factor = 1.0d;
		}
		else if (size >= maxPaddingSize)
		{
			factor = 0.5d;
		}
		else
		{
			factor = 0.5d + ((((double) (maxPaddingSize - size)) / ((double) (maxPaddingSize - noPaddingSize))) * 0.5d);
		}
		return (int) (((double) real) * factor);
	}
	private void createCancelImage()
	{
		this.cancelImageView = new ImageView(this);
		final PromotionDialog activity = this;
		this.cancelImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override public final void onClick(View v)
			{
				activity.notifyServerConfirmationStatus(activity.pushNotification.getTransactionId(), STATUS_CANCEL, null);
				activity.finish();
			}
		});
		this.cancelImageView.setImageDrawable(getResources().getDrawable(R.drawable.cancel_button));
		this.cancelImageView.setVisibility(4);
	}
	@SuppressLint({"SetJavaScriptEnabled"})
	@SuppressWarnings("deprecation")
	private void generateWebView(int margin, String url, String htmlSource, final String thirdPartyKey)
	{
		try
		{
			final PromotionDialog activity = this;
			LinearLayout linearLayout = new LinearLayout(this);
			final WebView webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.setVisibility(4);
			if (!TextUtils.isEmpty(htmlSource))
			{
				webView.loadDataWithBaseURL(url, htmlSource, "text/html", "UTF-8", null);
			}
			else
			{
				webView.loadUrl(url);
			}
			webView.setWebViewClient(new WebViewClient()
			{
				@Override public final void onPageFinished(WebView view, String url)
				{
					if (!activity.isFinishing())
					{
						activity.contentLayout.setBackgroundColor(0);
						webView.setVisibility(0);
						activity.cancelImageView.setVisibility(0);
						activity.notifyServerConfirmationStatus(activity.pushNotification.getTransactionId(), STATUS_JS_LOADED, null);
					}
				}
				@TargetApi(23)
				@Override public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
				{
					if (!request.getUrl().toString().contains("http://f5b9d4ae-3520-4767-adbd-b4638cca4d2d"))
					{
						String errorDesc = null;
						if (error != null && error.getDescription() != null)
						{
							errorDesc = error.getDescription().toString();
						}
						activity.notifyServerConfirmationStatus(activity.pushNotification.getTransactionId(), STATUS_JS_ERROR, errorDesc);
					}
					activity.finish();
				}
				@Override public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
				{
					String reasonPhrase = null;
					if (errorResponse != null && errorResponse.getReasonPhrase() != null)
					{
						reasonPhrase = errorResponse.getReasonPhrase();
					}
					activity.notifyServerConfirmationStatus(activity.pushNotification.getTransactionId(), STATUS_JS_ERROR, reasonPhrase);
					activity.finish();
				}
				@Override public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
				{
					String str = null;
					if (error != null)
					{
						str = error.toString();
					}
					activity.notifyServerConfirmationStatus(activity.pushNotification.getTransactionId(), STATUS_JS_ERROR, str);
					activity.finish();
				}
				@SuppressWarnings("deprecation")
				@Override public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					if (!failingUrl.contains("http://f5b9d4ae-3520-4767-adbd-b4638cca4d2d"))
					{
						String errorDesc = null;
						if (description != null)
						{
							errorDesc = description;
						}
						activity.notifyServerConfirmationStatus(activity.pushNotification.getTransactionId(), STATUS_JS_ERROR, errorDesc);
					}
					activity.finish();
				}
				@Override public final boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					boolean z = true;
					if (url != null)
					{
						if (!TextUtils.isEmpty(thirdPartyKey))
						{
							Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
							intent.addFlags(268435456);
							activity.startActivity(intent);
							activity.finish();
						}
						else if (url.contains("http://off_wifi_dd3e31f0-aa47-480c-9ec1-f4c240b4e496"))
						{
							activity.showWarning();
						}
						else if (url.contains("http://cancel_webview_2f25a9e1-67fe-4144-b935-000ef1f2d38f"))
						{
							activity.finish();
						}
						else
						{
							return false;
						}
						return z;
					}
					z = false;
					return z;
				}
			});
			linearLayout.setPadding(margin, margin, margin, margin);
			linearLayout.addView(webView);
			this.contentLayout.setBackgroundColor(0);
			this.contentLayout.addView(linearLayout);
		}
		catch (Exception e)
		{
			finish();
		}
	}
}
