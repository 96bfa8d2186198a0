/*
 * Lists the supported USB receivers, each with its USB vendor and product IDs, serial baud rate,
 * parity for raw and for NMEA data, a Physicaloid flag, a start command and an rtkId. FindDevice
 * maps a vendor and product ID pair to an entry and falls back to None.
 */
package pl.com.norveno.android.libs.usb;

public enum SupportedDevices {
    UbloxLea6T(4, 5446, 422, 9600, 0, 0, false,
            new byte[] {}),
    EosArrow(6, -1, -1, 9600, 0, 0, false, new byte[] {}),
    Trimble(12, -1, -1, 9600, 0, 0, false,
            new byte[] {}),
    Denga10(10, 1027, 24597, 115200, 1, 0, true,
            new byte[] { 0x10,(byte)0xF4,0x14,0x10,0x03 } ),
    SkyTrac(7, 1659, 8963, 9600, 0, 0, false, new byte[] {}),
    None(-1, -1, -1, -1, 0, 0, false, new byte[] {});

    /**
     * A linear scan in declaration order that returns the first entry whose both IDs match, e.g.
     * (1027, 24597) gives Denga10. Entries whose IDs are -1 match only an input of -1, and for
     * (-1, -1) EosArrow is returned because it comes first.
     */
    public static SupportedDevices FindDevice(int VID, int PID) {
        for (int i = 0, num = SupportedDevices.values().length; i < num; ++i) {
            if ((SupportedDevices.values()[i].PID() == PID) &&
                    (SupportedDevices.values()[i].VID() == VID))
                return SupportedDevices.values()[i];
        }
        return SupportedDevices.None;
    }

    private final int rtkId;
    private final int _vid;
    private final int _pid;
    private final int _baudrate;
    private final int _parityNMEA, _parityRawData;
    private final byte[] _startCmd;
    private final boolean _usePhysicaloid;

    /**
     * Parity is passed raw first and NMEA second, the reverse of the field declaration; Denga10
     * passes 1 and 0, so Parity(true) is 1 and Parity(false) is 0.
     */
    SupportedDevices(int rtkId, int VID, int PID, int baudrate, int parityRaw, int parityNMEA, boolean UsePhysicaloid, byte[] startCmd) {
        this.rtkId = rtkId;
        _vid = VID;
        _pid = PID;
        _baudrate = baudrate;
        _parityNMEA = parityNMEA;
        _parityRawData = parityRaw;
        _startCmd = startCmd;
        _usePhysicaloid = UsePhysicaloid;
    }

    public int VID() {return _vid;}
    public int PID() {return _pid;}
    public int Parity(boolean rawData) {return rawData ? _parityRawData: _parityNMEA;}
    public int BaudRate() {return _baudrate;}
    public boolean UsePhysicaloid() {return _usePhysicaloid;}
    /**
     * Returns the stored array itself, which is empty for every entry except Denga10.
     */
    public byte[] GetStartCmd(){ return _startCmd; }

    public int getRtkId() {
        return rtkId;
    }
}
