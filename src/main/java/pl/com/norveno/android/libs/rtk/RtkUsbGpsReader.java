/*
 * Adapts a native RTK positioning engine (RtklibManager) to the RtkGpsComponentAdapter interface.
 * Correction data comes from either a UsbReceiver or a TrimbleReader, chosen by the constructor
 * flag. setAppContext supplies the context, the UsbManager and the reader, and registers a
 * broadcast receiver that starts on the permission action, stops on detach and looks for the
 * device again on attach. startReading loads RTK settings from GpsProperties, and StartGps brings
 * up the native server and then the data source, undoing every step if one fails. getState and
 * getLastGpsPacketData poll the manager's RtkState and turn it into component state and packet
 * data.
 */
package pl.com.norveno.android.libs.rtk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.StrictMode;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.usb.SupportedDevices;
import pl.com.norveno.android.libs.usb.TrimbleReader;
import pl.com.norveno.android.libs.usb.UsbReceiver;

class RtkUsbGpsReader implements RtkGpsReader.RtkGpsComponentAdapter {

    private static final String SUPPORT_RTK_KEY = "SupportRtkLib";

    private static final String TAG = RtkUsbGpsReader.class.getSimpleName();

    /**
     * Set by GetDevice when a vendor/product pair is recognised, or fixed to UbloxLea6T in the
     * non-USB branch; it is handed to UsbReceiver and to RtklibManager.Start.
     */
    private SupportedDevices _supportedDevice;
    /**
     * Stays null until setAppContext in USB mode, and FindUsbDevice returns null while it is null.
     */
    private UsbManager _usbManager = null;

    private TrimbleReader _trimbleReader = null;
    private UsbReceiver _usbReceiver;

    private boolean _dataFromUsb;
    private Context _context;

    private UsbDevice _usbDevice;

    private BroadcastReceiver _broadcastReceiver;
    private static final String USB_PERMISSION_GRANTED = "UsbPermissionGranted";
    private RtklibManager _rtkManager;

    private boolean _debugToFile;
    /**
     * Ordinal of the PositioningMode chosen in Start; StartGps passes it to the native start.
     */
    private int _modeValue;
    /**
     * Value built by RtkHelper from the selected GNSS preference set and passed unchanged to the
     * native start.
     */
    private int _systems;
    private boolean withRover;

    public RtkUsbGpsReader(boolean dataFromUsb)
    {
        _dataFromUsb = dataFromUsb;

        // permitAll turns off every StrictMode check for the calling thread, so disk or network
        // work later done on it raises no violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (dataFromUsb)
            _usbDevice = FindUsbDevice();
    }

    public String GetUpdatedStatucActionName() {
        return "StatusUpdatedAction";
    }

    /**
     * Builds only when no manager exists, so with a stopped manager still held it returns false.
     * The order is create native server, start it, then start the data source. Every failure
     * undoes the earlier steps (Stop before DestroySrv) and nulls the field, so the next call
     * starts again from scratch.
     */
    private boolean StartGps() {
        boolean result = false;
        try
        {
            if (_rtkManager == null)
            {
                _rtkManager = new RtklibManager();

                if (!_rtkManager.InitializeSrv())
                {
                    // Nulling the field is what lets a later call try again, because construction
                    // happens only when the field is null.
                    _rtkManager = null;
                    return result;
                }

                if (!_rtkManager.Start(_modeValue, _supportedDevice, _systems, withRover))
                {
                    _rtkManager.DestroySrv();
                    _rtkManager = null;
                    return result;
                }

                if (_dataFromUsb)
                {
                    if (!_usbReceiver.Start())
                    {
                        _rtkManager.Stop();
                        _rtkManager.DestroySrv();
                        _rtkManager = null;
                        return result;
                    }
                }
                else
                {
                    // In the non-USB branch a missing reader counts as a failed start.
                    if (_trimbleReader == null)
                    {
                        _rtkManager.Stop();
                        _rtkManager.DestroySrv();
                        _rtkManager = null;
                        return result;
                    }

                    if (!_trimbleReader.Start(_debugToFile))
                    {
                        _rtkManager.Stop();
                        _rtkManager.DestroySrv();
                        _rtkManager = null;
                        return result;
                    }
                }

                result = true;
            }
        }
        catch (Exception ex)
        {
            // Any exception stops whichever data source exists as well as the manager; result
            // stays false.
            if (_usbReceiver != null)
                _usbReceiver.Stop();
            if (_trimbleReader != null)
                _trimbleReader.Stop();
            if (_rtkManager != null)
            {
                _rtkManager.Stop();
                _rtkManager.DestroySrv();
                _rtkManager = null;
            }
        }

        return result;
    }

    private boolean Start() {

        String rtkUser = getRtkUserFromPrefs();
        String rtkPassword = getRtkPasswordFromPrefs();
        String rtkAddress = getRtkAddressFromPrefs();
        String rtkPort = getRtkPortFromPrefs();

        PositioningMode measureMode = getRtkMeasureModeFromPrefs();
        String mountpointSerialized = getRtkMountpointFromPrefs();
        NTripService service = NTripService.deserialize(mountpointSerialized);
        String mountpoint = service == null ?  "" : service.getCode();

        // These fields must be filled before StartGps, which reads them rather than taking
        // parameters.
        _modeValue = measureMode.ordinal();

        _systems = getRtkSateliteSystemsFromPrefs();

        _debugToFile = getRtkSaveToFile();

        withRover = getRtkUseRover();

        // && binds tighter than ||, so a running manager returns true with no restart; otherwise
        // StartGps is tried.
        return _rtkManager != null && _rtkManager.IsRunning() || StartGps();
    }

    /**
     * Data sources are stopped before the native server and all three references are nulled, so
     * startReading or setAppContext must build new readers before another start.
     */
    private void Stop() {
        if (_usbReceiver != null) {
            _usbReceiver.Stop();
            _usbReceiver = null;
        }
        if (_trimbleReader != null) {
            _trimbleReader.Stop();
            _trimbleReader = null;
        }
        if (_rtkManager != null) {
            _rtkManager.Stop();
            _rtkManager.DestroySrv();
            _rtkManager = null;
        }
    }

    /**
     * Compares the stored text with each constant's toString exactly; text matching no constant
     * falls back to STATIC.
     */
    private PositioningMode getRtkMeasureModeFromPrefs() {
        String mode = GpsProperties.getInstance().getPreference("rtkMeasureMode");
        for (int i = 0; i < PositioningMode.values().length; i++) {
            if (PositioningMode.values()[i].toString().compareTo(mode) == 0)
                return PositioningMode.values()[i];
        }
        return PositioningMode.STATIC;
    }

    private boolean getRtkSaveToFile() {
        return GpsProperties.getInstance().getBoolPreference("rtkSaveToFile");
    }

    private boolean getRtkUseRover() {
        return true;
    }

    private int getRtkSateliteSystemsFromPrefs() {
        final List<String> systems = GpsProperties.getInstance().getSetPreference("rtkSelectedGNSS");

        return RtkHelper.getRtkSatelliteSystems(systems);
    }

    private String getRtkMountpointFromPrefs() {
        return GpsProperties.getInstance().getPreference("rtkMountpoint");
    }

    private String getRtkPortFromPrefs() {
        return GpsProperties.getInstance().getPreference("rtkPort");
    }

    private String getRtkAddressFromPrefs() {
        return GpsProperties.getInstance().getPreference("rtkAddress");
    }

    private String getRtkPasswordFromPrefs() {
        return GpsProperties.getInstance().getPreference("rtkPassword");
    }

    private String getRtkUserFromPrefs() {
        return GpsProperties.getInstance().getPreference("rtkUser");
    }

    /**
     * Returns -1 when the stored mountpoint does not deserialize, otherwise the major version of
     * its protocol.
     */
    private int getRtcmVersionFromPrefs() {
        String mountpointSerialized = GpsProperties.getInstance().getPreference("rtkMountpoint");
        NTripService service = NTripService.deserialize(mountpointSerialized);
        return service == null ? -1 : service.getProtocol().getMajorVersion();
    }

    @Override
    public void startReading() {
        // The USB branch looks for the device again and builds a new UsbReceiver on each call. It
        // starts only when context, device and manager all exist: directly if permission is held,
        // otherwise after the broadcast receiver sees the permission action.
        if (_dataFromUsb) {
            _usbDevice = FindUsbDevice();
            _usbReceiver = new UsbReceiver(_context, _supportedDevice, _debugToFile);
            if (_context == null || _usbDevice == null || _usbManager == null)
                return;
            if (HasUsbPermission()) {
                Start();
            } else {
                RequestPermission();
            }
        } else {
            // The non-USB path always reports this device type and builds a fresh reader before
            // starting.
            _supportedDevice = SupportedDevices.UbloxLea6T;
            _trimbleReader = new TrimbleReader(_context, _debugToFile);
            Start();
        }
    }

    private void RequestPermission() {
        if (_context != null && _usbDevice != null && _usbManager != null) {
            Intent intent = new Intent(USB_PERMISSION_GRANTED);
            // The PendingIntent broadcasts the custom USB_PERMISSION_GRANTED action, which the
            // receiver registered in setAppContext turns into a Start call.
            _usbManager.requestPermission(_usbDevice, PendingIntent.getBroadcast(_context, 0, intent, 0));
        }
    }

    private UsbDevice FindUsbDevice() {
        if (_usbManager == null)
            return null;

        // Get the list of attached devices
        HashMap<String, UsbDevice> deviceList = _usbManager.getDeviceList();

        return GetDevice(deviceList);
    }

    /**
     * Returns the first device, in the map's iteration order, that SupportedDevices recognises,
     * and records its type in _supportedDevice as a side effect. It returns null for a null or
     * empty map or when nothing matches. HashMap order is unspecified, so with two supported
     * devices attached the pick is not fixed.
     */
    private UsbDevice GetDevice(HashMap<String, UsbDevice> deviceList) {
        UsbDevice result;

        if (deviceList == null || deviceList.size() == 0)
            return null;

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            result = deviceIterator.next();

            int vendorId = result.getVendorId();
            int productId = result.getProductId();

            SupportedDevices d = SupportedDevices.FindDevice(vendorId, productId);
            if (d != SupportedDevices.None) {
                _supportedDevice = d;
                return result;
            }
        }

        return null;
    }

    private boolean HasUsbPermission() {

        if (_context == null || _usbManager == null)
            return false;

        // Fetches the manager again from the context and repeats GetDevice, so this check can also
        // overwrite _supportedDevice.
        UsbManager mgr = (UsbManager) _context.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = mgr.getDeviceList();

        UsbDevice registeredDevice = GetDevice(deviceList);

        return mgr.hasPermission(registeredDevice);
    }

    @Override
    public void stopReading() { Stop(); }

    @Override
    public GpsReader.GpsReadingStatus isReading() { return (_rtkManager != null && _rtkManager.IsRunning()) ? GpsReader.GpsReadingStatus.READING : GpsReader.GpsReadingStatus.NOT_READING; }

    @Override
    public void setAppContext(Context appContext) {
        if (_dataFromUsb) {
            _usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
            _usbDevice = FindUsbDevice();
            _usbReceiver = new UsbReceiver(appContext, _supportedDevice, _debugToFile);
        } else {
            _trimbleReader = new TrimbleReader(appContext, _debugToFile);
        }
        _context = appContext;
        // The permission action starts reading, and detaching any device stops everything. On
        // attach nothing happens while reading; otherwise the device is found again and a new
        // UsbReceiver is built, but reading is not started.
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(USB_PERMISSION_GRANTED)) {
                    Start();
                } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    Stop();
                } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {

                    if (GpsReader.GpsReadingStatus.READING.equals(isReading()))
                        return;
                    _usbDevice = FindUsbDevice();
                    _usbReceiver = new UsbReceiver(context, _supportedDevice, _debugToFile);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(USB_PERMISSION_GRANTED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        _context.registerReceiver(_broadcastReceiver, filter);
    }

    @Override
    public GpsComponentState getState() {
        return GetRtkLibState();
    }

    /**
     * Yields null only when there is no manager, because RtklibManager.GetState returns an empty
     * RtkState rather than null. The state is FIX unless lat or lon is exactly 0.0 or -90.0, or
     * the solution status is NONE. For example (0.0, 21.0) gives SEARCHING.
     */
    private GpsComponentState GetRtkLibState()
    {
        RtkState state = null;

        state = _rtkManager == null ? null : _rtkManager.GetState();
        if (state == null) {
            return null;
        }

        GpsComponentStateType gpsState = GpsComponentStateType.FIX;

        double lat = state.GetPosition().x;
        double lon = state.GetPosition().y;

        Log.d(TAG, String.format("%fx%f (%f) -> %s", lat, lon, state.GetHeight(), state.GetStatusText()));
        if (lat == 0.0 || lon == 0.0 || lat == -90.0 || lon == -90.0 || state.GetStatus() == SolutionStatus.NONE) {
            gpsState = GpsComponentStateType.SEARCHING;
        }
        return new GpsComponentState(gpsState, state.GetStatusText());
    }

    @Override
    public GpsPacketData getLastGpsPacketData() {
        return getLastRtkLibPacketData();
    }

    /**
     * With no manager it returns a placeholder SEARCHING packet with zero coordinates. Otherwise
     * state and s come from two separate GetState calls, so they can reflect different native
     * snapshots.
     */
    private GpsPacketData getLastRtkLibPacketData()
    {
        RtkState state = null;
        state = _rtkManager == null ? null : _rtkManager.GetState();
        GpsComponentState s = getState();

        GpsPacketData result = null;
        if (s == null) {
            result = new GpsPacketData(new GpsComponentState(GpsComponentStateType.SEARCHING, ""), 0.0, 0.0, 0.0, new RtkAccuracy(0.0, 0.0, new double[] {0.0, 0.0, 0.0}), 0.0f, 0.0f, null, 0, 0.0);
        } else {

            final double lng = state.GetPosition().y;
            final double lat = state.GetPosition().x;
            final double alt = state.GetHeight();
            // Reports the larger horizontal deviation, e.g. NS 0.02 and WE 0.05 give 0.05.
            double deviation = state.GetNSDeviation();
            if (state.GetWEDeviation() > deviation)
                deviation = state.GetWEDeviation();

            double pdop = state.GetPDOP();

            RtkAccuracy accuracy = new RtkAccuracy(pdop, deviation, state.getDeviations());

            float speed = 0.0f;
            float bearing = 0.0f;

            ArrayList<Satellite> roverSatelite = state.GetRoverSatelites();
            ArrayList<Satellite> baseSatelite = state.GetBaseSatelites();

            long locationTime = state.GetTimeStamp();

            // Longitude is passed before latitude here, matching the placeholder's argument order.
            // Speed and bearing are always zero.
            result = new GpsAdvancedPacketData(s, lng, lat, alt, accuracy, speed, bearing, roverSatelite, locationTime, baseSatelite, state.getAgeOfDifferential(), state.getBaseBytesRead());
        }

        return result;
    }

    @Override
    public boolean isConfigured() {
        String rtkUser = getRtkUserFromPrefs();
        String rtkPassworld = getRtkPasswordFromPrefs();
        String rtkAddress = getRtkAddressFromPrefs();
        String rtkPort = getRtkPortFromPrefs();
        String mountpoint = getRtkMountpointFromPrefs();
        return rtkUser.length() > 0 &&
               rtkPassworld.length() > 0 &&
               rtkAddress.length() > 0 &&
               rtkPort.length() > 0 &&
               mountpoint.length() > 0;
    }
}
