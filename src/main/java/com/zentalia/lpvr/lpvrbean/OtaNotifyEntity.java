/*
 * Describes an update notification as a mutable bean: the current main, sub, DSP and MCU versions
 * beside the new ones, a release date, a reboot flag, a release note, one download location per
 * component and an embedded OtaEntity. No method compares current and new versions or copies
 * anything from the embedded OtaEntity, so every pairing is filled in by the caller. Unlike in
 * OtaEntity, firmwareUrl here is a single string. Every field defaults to null, except reboot,
 * which defaults to false.
 */
package com.zentalia.lpvr.lpvrbean;

public class OtaNotifyEntity {

    public String getDspUrl() {
        return this.dspUrl;
    }

    public String getDspVersion() {
        return this.dspVersion;
    }

    public String getFirmwareUrl() {
        return this.firmwareUrl;
    }

    public String getMainVersion() {
        return this.mainVersion;
    }

    public String getMcuUrl() {
        return this.mcuUrl;
    }

    public String getMcuVersion() {
        return this.mcuVersion;
    }

    public String getNewDspVersion() {
        return this.newDspVersion;
    }

    public String getNewMainVersion() {
        return this.newMainVersion;
    }

    public String getNewMcuVersion() {
        return this.newMcuVersion;
    }

    public String getNewSubVersion() {
        return this.newSubVersion;
    }

    /**
     * Returns the embedded OtaEntity by reference. Its fields are separate from this object's own
     * versions, URLs and release note, which can hold different values.
     */
    public OtaEntity getOtaEntity() {
        return this.otaEntity;
    }

    public String getReleaseDate() {
        return this.releaseDate;
    }

    public OtaEntity.ReleaseNoteBean getReleaseNote() {
        return this.releaseNote;
    }

    public String getSubVersion() {
        return this.subVersion;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Returns false unless setReboot(true) was called, since no default is assigned.
     */
    public boolean isReboot() {
        return this.reboot;
    }

    public void setDspUrl(String dspUrl) {
        this.dspUrl = dspUrl;
    }

    public void setDspVersion(String dspVersion) {
        this.dspVersion = dspVersion;
    }

    public void setFirmwareUrl(String firmwareUrl) {
        this.firmwareUrl = firmwareUrl;
    }

    public void setMainVersion(String mainVersion) {
        this.mainVersion = mainVersion;
    }

    public void setMcuUrl(String mcuUrl) {
        this.mcuUrl = mcuUrl;
    }

    public void setMcuVersion(String mcuVersion) {
        this.mcuVersion = mcuVersion;
    }

    public void setNewDspVersion(String newDspVersion) {
        this.newDspVersion = newDspVersion;
    }

    public void setNewMainVersion(String newMainVersion) {
        this.newMainVersion = newMainVersion;
    }

    public void setNewMcuVersion(String newMcuVersion) {
        this.newMcuVersion = newMcuVersion;
    }

    public void setNewSubVersion(String newSubVersion) {
        this.newSubVersion = newSubVersion;
    }

    public void setOtaEntity(OtaEntity otaEntity) {
        this.otaEntity = otaEntity;
    }

    public void setReboot(boolean reboot) {
        this.reboot = reboot;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    /**
     * Reuses OtaEntity's nested ReleaseNoteBean type but stores its own reference, so it may or
     * may not be the same object as the embedded otaEntity's note.
     */
    public void setReleaseNote(OtaEntity.ReleaseNoteBean releaseNote) {
        this.releaseNote = releaseNote;
    }

    public void setSubVersion(String subVersion) {
        this.subVersion = subVersion;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Includes every field and nests otaEntity's full toString, so the output also carries that
     * entity's release note and firmware list; null fields print as null.
     */
    public String toString() {
        return "OtaNotifyEntity{type='" + this.type + '\'' + ", mainVersion='" + this.mainVersion + '\'' + ", subVersion='" + this.subVersion + '\'' + ", dspVersion='" + this.dspVersion + '\'' + ", mcuVersion='" + this.mcuVersion + '\'' + ", newMainVersion='" + this.newMainVersion + '\'' + ", newSubVersion='" + this.newSubVersion + '\'' + ", newDspVersion='" + this.newDspVersion + '\'' + ", newMcuVersion='" + this.newMcuVersion + '\'' + ", releaseDate='" + this.releaseDate + '\'' + ", reboot=" + this.reboot + ", releaseNote=" + this.releaseNote + ", firmwareUrl='" + this.firmwareUrl + '\'' + ", dspUrl='" + this.dspUrl + '\'' + ", mcuUrl='" + this.mcuUrl + '\'' + ", otaEntity=" + this.otaEntity + '}';
    }

    /**
     * type is a free-form string; no values are checked or listed here.
     */
    private String type;
    private String mainVersion;
    private String subVersion;
    private String dspVersion;
    private String mcuVersion;
    private String newMainVersion;
    private String newSubVersion;
    private String newDspVersion;
    private String newMcuVersion;
    private String releaseDate ;
    private boolean reboot;
    //发布描述
    private OtaEntity.ReleaseNoteBean releaseNote;

    private String firmwareUrl;
    private String dspUrl;
    private String mcuUrl;


  private OtaEntity otaEntity ;


}
