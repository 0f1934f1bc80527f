/*
 * Collects the stick's settings and status in mutable fields, each filled in by its own setter as
 * the matching notification arrives. Only some fields can be read back here: camera selection,
 * rear-view presence, the four resolution levels, the two frame rates and two flags. No value is
 * checked or converted, so a field keeps exactly what its setter was last given. Fields that no
 * notification has set yet keep Java's defaults (0, false or null), except the two frame rates,
 * which start at 30.
 */
package com.fenbetia.earstick.bean;

/**
 * The stick's settings and state as its notifications report them (see CommandHandler).
 */
public class DeviceSettingInfo {
    /** 1 recording, 2 not recording */
    private int recordState;
    /**
     * The free and total storage are stored as reported, in the notification's own unit; nothing
     * here checks that the free amount is within the total.
     */
    private int leftStorage;
    private int totalStorage;
    private boolean videoMic;
    private int photoQualityIndex;
    private int gravitySensor;
    private boolean videoParCar;
    private boolean videoDate;
    private boolean keyVoice;
    private int batStatus;
    private int lightFrequece;
    private int autoShutdown;
    private int screenOn;
    private int tvMode;
    private boolean doubleVideo;
    private int videoLoop;
    private boolean videoWdr;
    private int videoExp;
    private boolean moveCheck;
    private int videoInv;
    private int photoReso;
    private int selfTime;
    private boolean burstShot;
    private int photoSharpness;
    private int photoIso;
    private int photoExp;
    private boolean antiTremor;
    private boolean photoDate;
    private boolean openBootSound;
    private boolean RTVoice;
    private boolean openProjection;
    /** 0 front camera, 1 rear camera */
    private int cameraType;
    private boolean existRearView;
    /** Resolution levels as in AppUtils */
    private int frontLevel;
    private int frontRecordLevel;
    private int rearLevel;
    private int rearRecordLevel;
    private int frontFormat;
    private int rearFormat;
    private int frontRate = 30;
    private int rearRate = 30;
    private int frontSampleRate;
    private int rearSampleRate;
    private boolean support5G;
    private String wifiMode;

    /**
     * recordState starts at 0, which is neither 1 nor 2, and keeps that value until the first
     * notification sets it.
     */
    public void setRecordState(int recordState) {
        this.recordState = recordState;
    }

    public void setLeftStorage(int leftStorage) {
        this.leftStorage = leftStorage;
    }

    public void setTotalStorage(int totalStorage) {
        this.totalStorage = totalStorage;
    }

    public void setVideoMic(boolean videoMic) {
        this.videoMic = videoMic;
    }

    public void setPhotoQualityIndex(int photoQualityIndex) {
        this.photoQualityIndex = photoQualityIndex;
    }

    public void setGravitySensor(int gravitySensor) {
        this.gravitySensor = gravitySensor;
    }

    public void setVideoParCar(boolean videoParCar) {
        this.videoParCar = videoParCar;
    }

    public void setVideoDate(boolean videoDate) {
        this.videoDate = videoDate;
    }

    public void setKeyVoice(boolean keyVoice) {
        this.keyVoice = keyVoice;
    }

    public void setBatStatus(int batStatus) {
        this.batStatus = batStatus;
    }

    public void setLightFrequece(int lightFrequece) {
        this.lightFrequece = lightFrequece;
    }

    public void setAutoShutdown(int autoShutdown) {
        this.autoShutdown = autoShutdown;
    }

    public void setScreenOn(int screenOn) {
        this.screenOn = screenOn;
    }

    public void setTvMode(int tvMode) {
        this.tvMode = tvMode;
    }

    public void setDoubleVideo(boolean doubleVideo) {
        this.doubleVideo = doubleVideo;
    }

    public void setVideoLoop(int videoLoop) {
        this.videoLoop = videoLoop;
    }

    public void setVideoWdr(boolean videoWdr) {
        this.videoWdr = videoWdr;
    }

    public void setVideoExp(int videoExp) {
        this.videoExp = videoExp;
    }

    public void setMoveCheck(boolean moveCheck) {
        this.moveCheck = moveCheck;
    }

    public void setVideoInv(int videoInv) {
        this.videoInv = videoInv;
    }

    public void setPhotoReso(int photoReso) {
        this.photoReso = photoReso;
    }

    public void setSelfTime(int selfTime) {
        this.selfTime = selfTime;
    }

    public void setBurstShot(boolean burstShot) {
        this.burstShot = burstShot;
    }

    public void setPhotoSharpness(int photoSharpness) {
        this.photoSharpness = photoSharpness;
    }

    public void setPhotoIso(int photoIso) {
        this.photoIso = photoIso;
    }

    public void setPhotoExp(int photoExp) {
        this.photoExp = photoExp;
    }

    public void setAntiTremor(boolean antiTremor) {
        this.antiTremor = antiTremor;
    }

    public void setPhotoDate(boolean photoDate) {
        this.photoDate = photoDate;
    }

    public void setOpenBootSound(boolean openBootSound) {
        this.openBootSound = openBootSound;
    }

    /**
     * One of the few flags that can be read back; it is false until setRTVoice is called.
     */
    public boolean isRTVoice() {
        return RTVoice;
    }

    public void setRTVoice(boolean RTVoice) {
        this.RTVoice = RTVoice;
    }

    public boolean isOpenProjection() {
        return openProjection;
    }

    /**
     * Returns 0 (front camera, as the field's note says) until a notification sets the camera
     * type.
     */
    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public boolean isExistRearView() {
        return existRearView;
    }

    public void setExistRearView(boolean existRearView) {
        this.existRearView = existRearView;
    }

    /**
     * Each camera has two separate levels, one for the live view and one for recording, so the
     * preview resolution and the recording resolution are stored independently; both start at 0.
     */
    public int getFrontLevel() {
        return frontLevel;
    }

    public void setFrontLevel(int frontLevel) {
        this.frontLevel = frontLevel;
    }

    public int getFrontRecordLevel() {
        return frontRecordLevel;
    }

    public void setFrontRecordLevel(int frontRecordLevel) {
        this.frontRecordLevel = frontRecordLevel;
    }

    public int getRearLevel() {
        return rearLevel;
    }

    public void setRearLevel(int rearLevel) {
        this.rearLevel = rearLevel;
    }

    public int getRearRecordLevel() {
        return rearRecordLevel;
    }

    public void setRearRecordLevel(int rearRecordLevel) {
        this.rearRecordLevel = rearRecordLevel;
    }

    /**
     * Formats and sample rates are kept per camera in the same way as the levels, but this class
     * offers only setters for them.
     */
    public void setFrontFormat(int frontFormat) {
        this.frontFormat = frontFormat;
    }

    public void setRearFormat(int rearFormat) {
        this.rearFormat = rearFormat;
    }

    /**
     * Returns 30 until the stick reports a front frame rate, so a reader gets a usable rate from
     * the start; getRearRate behaves the same way for the rear camera.
     */
    public int getFrontRate() {
        return frontRate;
    }

    public void setFrontRate(int frontRate) {
        this.frontRate = frontRate;
    }

    public int getRearRate() {
        return rearRate;
    }

    public void setRearRate(int rearRate) {
        this.rearRate = rearRate;
    }

    public void setFrontSampleRate(int frontSampleRate) {
        this.frontSampleRate = frontSampleRate;
    }

    public void setRearSampleRate(int rearSampleRate) {
        this.rearSampleRate = rearSampleRate;
    }

    public void setSupport5G(boolean support5G) {
        this.support5G = support5G;
    }

    /**
     * wifiMode is the only text field. It stays null until set and is stored exactly as given,
     * with no trimming or checking.
     */
    public void setWifiMode(String wifiMode) {
        this.wifiMode = wifiMode;
    }
}
