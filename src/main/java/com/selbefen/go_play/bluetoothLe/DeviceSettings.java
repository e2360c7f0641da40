package com.selbefen.go_play.bluetoothLe;

/**
 * This holds device and account settings. The constructor starts from resetDefaults.
 */
public class DeviceSettings {

    private String accountName;
    private String serialPrefix;
    private String serialMiddle;
    private String serialSuffix;
    private String firmwareVersion;
    private String deviceName;
    private String hardwareVersion;
    private String serverIp;
    private String sessionToken;
    private String password;
    private boolean autoConnect;
    private int bufferSize;
    private int mode;
    private boolean debugMode;
    private boolean connected;
    private boolean loggedIn;
    private String lastError;
    private String modelName;
    private String region = "";
    private String timeZone = "";

    public DeviceSettings() {
        resetDefaults();
    }

    /**
     * Every string resets to empty rather than null, except serverIp. The session is logged out,
     * bufferSize is 100 and mode is 0.
     */
    public void resetDefaults() {
        accountName = "";
        modelName = "";
        serialPrefix = "";
        serialMiddle = "";
        serialSuffix = "";
        firmwareVersion = "";
        deviceName = "";
        hardwareVersion = "";
        serverIp = "192.168.8.8";
        sessionToken = "";
        loggedIn = false;
        password = "";
        autoConnect = false;
        bufferSize = 100;
        mode = 0;
        debugMode = false;
        connected = false;
        lastError = "";
        region = "";
        timeZone = "";
    }

    public void setAccountName(String id){
        accountName = id;
    }

    /**
     * The three parts are concatenated: "AB" + "12" + "C" gives "AB12C". After a reset the result
     * is empty. A part set to null appears as the text "null".
     */
    public String getSerialNumber() {
        return serialPrefix + serialMiddle + serialSuffix;
    }

    public void setSerialPrefix(String serialPrefix) {
        this.serialPrefix = serialPrefix;
    }

    public void setSerialMiddle(String serialMiddle) {
        this.serialMiddle = serialMiddle;
    }

    public void setSerialSuffix(String serialSuffix) {
        this.serialSuffix = serialSuffix;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Changing the name clears connected. isConnected stays false until setConnected(true) is
     * called again.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        connected = false;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * This sets the flag and the token together. setLoggedIn changes only the flag and keeps the
     * old token.
     */
    public void setSession(boolean loggedIn, String sessionToken) {
        this.loggedIn = loggedIn;
        this.sessionToken = sessionToken;
    }

    public void setLoggedIn(boolean loggedIn){
        this.loggedIn = loggedIn;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
