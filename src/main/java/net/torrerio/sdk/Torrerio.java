package net.torrerio.sdk;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;

import java.util.List;

import net.torrerio.data.BinaryExtractor;
import net.torrerio.data.DataUsageRepository;
import net.torrerio.scheduler.AlarmScheduler;
import net.torrerio.domain.DataUsageStat;
import net.torrerio.manager.TorrerioPreferences;
import net.torrerio.tasks.APITask;
import net.torrerio.utils.DeviceUtils;
import net.torrerio.utils.NetworkStatsType;
import net.torrerio.utils.ServiceStatus;

import org.json.JSONObject;

public final class Torrerio {
    private static volatile Torrerio instance = null;

    private Context context;

    private TorrerioOptions options;

    private Torrerio() {}

    public static void initialize(@NonNull final TorrerioOptions options) {
        Torrerio.initialize(options, false);
    }

    public static void initialize(@NonNull final TorrerioOptions options, boolean triggeredByBoot) {
        Torrerio torrerioInstance = Torrerio.getInstance(options);

        if (BinaryExtractor.isLoaded()) {
            boolean isSdkDisabled;

            if (torrerioInstance.options.getListener() == null) {
                if (triggeredByBoot) {
                    torrerioInstance.startLicenseService();
                } else {
                    isSdkDisabled = TorrerioPreferences.getInstance().shouldResetDisabled(torrerioInstance.context);

                    if (isSdkDisabled) {
                        TorrerioPreferences.getInstance().setDisabled(torrerioInstance.context, false);
                    }

                    torrerioInstance.startSdkFlow();
                }
            } else {
                boolean checkNewUser = TorrerioPreferences.getInstance().isConsentAnswered(torrerioInstance.context);
                if (!checkNewUser) {
                    torrerioInstance.showConsentDialog(torrerioInstance.context, true);
                } else {
                    isSdkDisabled = TorrerioPreferences.getInstance().isDisabled(torrerioInstance.context);
                    if (!isSdkDisabled) {
                        torrerioInstance.startSdkFlow();
                    }
                }
            }
        }
    }

    private static synchronized Torrerio getInstance(@NonNull final TorrerioOptions options) {
        if (instance == null) {
            synchronized (Torrerio.class) {
                if (instance == null) {
                    instance = new Torrerio();
                }
            }
        }

        instance.context = options.getContext();
        instance.options = options;

        return instance;
    }

    private void startSdkFlow() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            boolean permissionsCompleted = TorrerioPreferences.getInstance().isPermissionFlowCompleted(context);
            if (!permissionsCompleted) {
                showConsentDialog(context, false);
                return;
            }
        }

        startLicenseService();
    }

    public static void optIn(@NonNull final TorrerioOptions options) {
        if(options.getListener() == null) {
            TorrerioPreferences.getInstance().setDisabled(options.getContext(), false);
        }

        TorrerioPreferences.getInstance().setConsentAnswered(options.getContext(), false);

        Torrerio.initialize(options);
    }

    public static void optOut(@NonNull final Context context) {
        AlarmScheduler.getInstance().setEnabled(context, false);

        new APITask().notifyServerDataUsage(context, false);
    }

    private void startLicenseService()
    {
        AlarmScheduler.getInstance().start(context, options.getPriority(), options.getLicenseKey());
    }

    private void showConsentDialog(Context context, boolean showDialog) {
        Intent intent = new Intent(context, DataUsageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("showDialog", showDialog);
        intent.putExtra("vlxOptions", options);

        context.startActivity(intent);
    }

    public static ServiceStatus getServiceStatus(Context context) {

        ServiceStatus serviceStatus = ServiceStatus.RUNNING;

        if(TorrerioPreferences.getInstance().isDisabled(context)){
            serviceStatus = ServiceStatus.DISABLED;
        }

        return serviceStatus;
    }

    public static void sendCustomData(Context context, JSONObject data) {
        new APITask().sendCustomData(context, data);
    }

    public static String getDeviceId(Context context) {
        return DeviceUtils.getDeviceId(context);
    }

    public static List<DataUsageStat> getTotalDataUsage(Context context, long millisInPast)
    {
        return DataUsageRepository.getDataUsage(context, null, millisInPast);
    }

    public static List<DataUsageStat> getSpecificDataUsage(Context context, NetworkStatsType networkStatsType, long millisInPast)
    {
        return DataUsageRepository.getDataUsage(context, networkStatsType, millisInPast);
    }

    public static boolean isInTorrerioProcess(Context context)
    {
        boolean result = DeviceUtils.isInTorrerioProcess(context);

        return result;
    }

    public static void sendMsisdn(Context context, String msisdn){
        new APITask().sendMsisdn(context, msisdn);
    }
}
