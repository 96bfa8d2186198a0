/*
 * Wraps the native library taxusrtk, which holds an RTK server addressed by the opaque handle in
 * _srvPtr. The lifecycle is InitializeSrv, then Start, then polling through IsRunning and
 * GetState, and finally Stop and DestroySrv. Start reads GpsProperties to choose between an NTRIP
 * and a direct-IP connection, builds the connection string and RtkServerConfig, and retries the
 * native start a few times.
 */
package pl.com.norveno.android.libs.rtk;

import android.util.Log;

import java.util.Locale;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.usb.SupportedDevices;

public class RtklibManager {
    private static final String TAG = RtklibManager.class.getSimpleName();
    /**
     * Single-bit system flags that can be combined with OR, e.g. SYS_GPS | SYS_GLO = 0x05; SYS_ALL
     * sets the low eight bits.
     */
    public static final int SYS_NONE = 0x00;
    public static final int SYS_GPS = 0x01;
    public static final int SYS_SBS = 0x02;
    public static final int SYS_GLO = 0x04;
    public static final int SYS_GAL = 0x08;
    public static final int SYS_QZS = 0x10;
    public static final int SYS_CMP = 0x20;
    public static final int SYS_ALL = 0xFF;
    /**
     * Native server handle; zero means no server, and most methods skip native calls unless it is
     * positive.
     */
    private long _srvPtr = 0;

    static {
        try {
            System.loadLibrary("taxusrtk");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            throw new IllegalStateException("Cannot load native library taxusrtk!");
        }
    }

    /**
     * Safe to call again: an existing handle returns true at once, and a non-positive handle from
     * native code means creation failed.
     */
    public boolean InitializeSrv()
    {
        if (_srvPtr <= 0)
        {
            _srvPtr = InitializeNative();
            if (_srvPtr <= 0)
                return false;
        }

        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native server if the object is collected without DestroySrv; a second
        // release is harmless because DestroySrv zeroes the handle.
        DestroySrv();

        super.finalize();
    }

    public void DestroySrv()
    {
        if (_srvPtr > 0)
            DestroyNative(_srvPtr);

        _srvPtr = 0;
    }

    /**
     * Returns the native result, or 0 when there is no server.
     */
    public int Stop() {
        int ret = 0;
        if (_srvPtr > 0)
            ret = StopNative(_srvPtr);
        return ret;
    }

    /**
     * The rtkNTRIPConnection preference selects NTRIP, which needs a deserializable mountpoint or
     * returns false before any native call; any other value uses address:port. With no handle
     * nothing is attempted. Up to five attempts are made 200 ms apart, so a failing start blocks
     * this thread for about one second.
     */
    public boolean Start(int measureMode, SupportedDevices device, int systems, boolean withRover)
    {
        int ret = 0;

        int intWithRover = withRover ? 1 : 0;

        String connectionString;
        RtkServerConfig serverConfig;
        int connectionType = GpsProperties.getInstance().getIntPreference("rtkNTRIPConnection");

        if (connectionType == RtkServerConfig.BASE_STATION_CONNECTION_NTRIP) {

            connectionString = getNTripConnectionString();
            NTripService service = getServiceFromPrefs();

            if (service == null) {
                return false;
            }

            serverConfig = new RtkServerConfig(
                    connectionType,
                    measureMode,
                    device.getRtkId(),
                    service.getProtocol().getMajorVersion(),
                    service.needsPosition(),
                    intWithRover,
                    systems
            );
        } else {

            connectionString = getDirectIPConnectionString();
            serverConfig = new RtkServerConfig(
                    connectionType,
                    measureMode,
                    device.getRtkId(),
                    intWithRover,
                    systems
            );
        }

        if (_srvPtr > 0)
        {
            for (int i = 0; i < 5; i++) {
                // Credentials before the last '@' are left out of the log
                Log.d(TAG, "Connection string: " + connectionString.substring(connectionString.lastIndexOf('@') + 1));

                // The signal mask preference is read again on every attempt, so a change between
                // retries takes effect.
                int maskOption = GpsProperties.getInstance().getIntPreference("rtkSignalMaskOption");
                RtkSignalConfig config = RtkSignalConfig.getRtkSignalConfigOption(maskOption);

                ret = StartNative(_srvPtr, connectionString, serverConfig, config);
                // A positive native result means the server started.
                if (ret > 0)
                    return true;

                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }

            }
        }

        return ret > 0;
    }

    private NTripService getServiceFromPrefs() {
        String mountpointSerialized = GpsProperties.getInstance().getPreference("rtkMountpoint");
        return NTripService.deserialize(mountpointSerialized);
    }

    private String getNTripConnectionString() {
        String rtkUser = GpsProperties.getInstance().getPreference("rtkUser");
        String rtkPassword = GpsProperties.getInstance().getPreference("rtkPassword");
        String rtkAddress = GpsProperties.getInstance().getPreference("rtkAddress");
        String rtkPort = GpsProperties.getInstance().getPreference("rtkPort");
        String mountpointSerialized = GpsProperties.getInstance().getPreference("rtkMountpoint");
        NTripService service = NTripService.deserialize(mountpointSerialized);
        String mountpoint = service == null ?  "" : service.getCode();

        // Produces "user:password@address:port/mountpoint", e.g. "u:p@host:2101/MP". Direct-IP
        // strings have no '@', so lastIndexOf returns -1 and the whole string is logged.
        return String.format(Locale.getDefault(), "%s:%s@%s:%s/%s", rtkUser, rtkPassword, rtkAddress, rtkPort, mountpoint);
    }

    private String getDirectIPConnectionString() {
        String rtkAddress = GpsProperties.getInstance().getPreference("rtkAddress");
        String rtkPort = GpsProperties.getInstance().getPreference("rtkPort");
        return String.format(Locale.getDefault(), "%s:%s", rtkAddress, rtkPort);
    }

    /**
     * Asks the native side for the count of server number 1; 0 when there is no handle.
     */
    public int GetNumberOfBaseSatelites()
    {
        return _srvPtr <= 0 ? 0 : GetNumberOfSatelitesNative(_srvPtr, 1);
    }

    public boolean IsRunning() {
        int ret = 0;
        boolean res = false;

        if (_srvPtr != 0) {
            ret = GetServerStateNative(_srvPtr);

            // Native state code 1 means running; any other code, or a zero handle, gives false.
            res = ret == 1 ? true : false;
        }
        return res;
    }

    /**
     * Never returns null: without a handle, or when the native update fails, a default RtkState is
     * returned instead.
     */
    public RtkState GetState() {
        RtkState state = null;
        if (_srvPtr> 0) {
            state = new RtkState();
            int ret = UpdateStateNative(_srvPtr, state);
            if (ret > 0) {
                return state;
            }
        }

        return new RtkState();
    }

    /**
     * Does nothing without a native server.
     */
    public void manuallyUpdateState(double latitude, double longitude, double height) {
        if (_srvPtr > 0) {
            ManuallyUpdatePositionNative(_srvPtr, latitude, longitude, height);
        }
    }

    public void SetMeasureMode(PositioningMode mode) {
        // Sends the enum ordinal, so reordering PositioningMode constants changes the number the
        // native side receives.
        SetMeasureModeNative(_srvPtr, mode.ordinal());
    }

    private native long InitializeNative();
    private native void DestroyNative(long srvPtr);
    private native int StopNative(long srvPtr);
    private native int StartNative(long srvPtr, String connectString, RtkServerConfig serverOpts, RtkSignalConfig signalConfig);

    private native int GetNumberOfSatelitesNative(long srvPtr, int serverNumber);
    private native int GetServerStateNative(long srvPtr);
    private native int UpdateStateNative(long srvPtr, RtkState state);
    private native void SetMeasureModeNative(long srvPtr, int modeValue);

    private native void ManuallyUpdatePositionNative(long srvPtr, double latitude, double longitude, double height);

    private native void startLoggingRoverData(String filePath);

    private native void stopLoggingRoverData();
}
