/*
 * Carries the result of a firmware update check: per-component update flags, the remote main, sub,
 * MCU and DSP version strings, a release date, a bilingual release note and download locations. It
 * is a mutable bean whose setters store values as given. No method derives one field from another,
 * so callers must keep the flags, versions and URLs consistent themselves. toString builds a
 * one-line summary and nests the release note's own toString.
 */
package com.zentalia.lpvr.lpvrbean;

import java.util.List;

public class OtaEntity {
    //升级信息
    private int status;
    /**
     * The count is stored independently of firmwareUrl and setting one does not touch the other,
     * so the count and the list size can differ.
     */
    private int otaFileCount;
    private String project;

    public String getDspDownloadUrl() {
        return this.dspDownloadUrl;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes made through the returned list
     * are seen by this entity; it is null if never set.
     */
    public List<String> getFirmwareUrl() {
        return this.firmwareUrl;
    }

    public String getFwDownloadUrl() {
        return this.fwDownloadUrl;
    }

    /**
     * Starts as an empty string, as do the DSP and FW download URLs, whereas firmwareUrl starts as
     * null.
     */
    public String getMcuDownloadUrl() {
        return this.mcuDownloadUrl;
    }

    public int getOtaFileCount() {
        return this.otaFileCount;
    }

    public String getProject() {
        return this.project;
    }

    public String getReleaseDate() {
        return this.releaseDate;
    }

    public OtaEntity.ReleaseNoteBean getReleaseNote() {
        return this.releaseNote;
    }

    /**
     * Starts as "0.0", like the other three remote version strings, so a version that was never
     * set reads as "0.0" rather than null.
     */
    public String getRemoteDspVersion() {
        return this.remoteDspVersion;
    }

    public String getRemoteMainVersion() {
        return this.remoteMainVersion;
    }

    public String getRemoteMcuVersion() {
        return this.remoteMcuVersion;
    }

    public String getRemoteSubVersion() {
        return this.remoteSubVersion;
    }

    public int getStatus() {
        return this.status;
    }

    public boolean isDownloadSuccess() {
        return this.downloadSuccess;
    }

    public boolean isHasDspUpdate() {
        return this.hasDspUpdate;
    }

    public boolean isHasFWUpdate() {
        return this.hasFWUpdate;
    }

    public boolean isHasMcuUpdate() {
        return this.hasMcuUpdate;
    }

    public boolean isHasUpdate() {
        return this.hasUpdate;
    }

    public void setDownloadSuccess(boolean downloadSuccess) {
        this.downloadSuccess = downloadSuccess;
    }

    public void setDspDownloadUrl(String dspDownloadUrl) {
        this.dspDownloadUrl = dspDownloadUrl;
    }

    /**
     * Keeps the caller's list reference as passed, so later edits to that list show up in this
     * entity.
     */
    public void setFirmwareUrl(List<String> firmwareUrl) {
        this.firmwareUrl = firmwareUrl;
    }

    public void setFwDownloadUrl(String fwDownloadUrl) {
        this.fwDownloadUrl = fwDownloadUrl;
    }

    public void setHasDspUpdate(boolean hasDspUpdate) {
        this.hasDspUpdate = hasDspUpdate;
    }

    public void setHasFWUpdate(boolean hasFWUpdate) {
        this.hasFWUpdate = hasFWUpdate;
    }

    public void setHasMcuUpdate(boolean hasMcuUpdate) {
        this.hasMcuUpdate = hasMcuUpdate;
    }

    /**
     * hasUpdate is set directly and is not computed from hasDspUpdate, hasMcuUpdate or
     * hasFWUpdate. A caller that sets only a component flag leaves this one false.
     */
    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public void setMcuDownloadUrl(String mcuDownloadUrl) {
        this.mcuDownloadUrl = mcuDownloadUrl;
    }

    public void setOtaFileCount(int otaFileCount) {
        this.otaFileCount = otaFileCount;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setReleaseNote(OtaEntity.ReleaseNoteBean releaseNote) {
        this.releaseNote = releaseNote;
    }

    public void setRemoteDspVersion(String remoteDspVersion) {
        this.remoteDspVersion = remoteDspVersion;
    }

    public void setRemoteMainVersion(String remoteMainVersion) {
        this.remoteMainVersion = remoteMainVersion;
    }

    public void setRemoteMcuVersion(String remoteMcuVersion) {
        this.remoteMcuVersion = remoteMcuVersion;
    }

    public void setRemoteSubVersion(String remoteSubVersion) {
        this.remoteSubVersion = remoteSubVersion;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Leaves out mcuDownloadUrl, dspDownloadUrl and fwDownloadUrl, so those three never appear in
     * this text. Null fields such as releaseNote print as null through string concatenation.
     */
    public String toString() {
        return "OtaEntity{status=" + this.status + ", otaFileCount=" + this.otaFileCount + ", project='" + this.project + '\'' + ", downloadSuccess=" + this.downloadSuccess + ", hasUpdate=" + this.hasUpdate + ", hasDspUpdate=" + this.hasDspUpdate + ", hasMcuUpdate=" + this.hasMcuUpdate + ", hasFWUpdate=" + this.hasFWUpdate + ", remoteMainVersion='" + this.remoteMainVersion + '\'' + ", remoteSubVersion='" + this.remoteSubVersion + '\'' + ", remoteMcuVersion='" + this.remoteMcuVersion + '\'' + ", remoteDspVersion='" + this.remoteDspVersion + '\'' + ", releaseDate='" + this.releaseDate + '\'' + ", releaseNote=" + this.releaseNote + ", firmwareUrl=" + this.firmwareUrl + '}';
    }

    //是否下载成功
    private boolean downloadSuccess;
    // 是否有更新
    private boolean hasUpdate;
    // 是否需要升级 DSP
    private boolean hasDspUpdate;
    // 是否需要升级 MCU
    private boolean hasMcuUpdate;
    // 是否需要升级 FW
    private boolean hasFWUpdate;
    // 远程设备信息-主程序版本号
    private String remoteMainVersion = "0.0";
    // 远程设备信息-子程序版本号
    private String remoteSubVersion = "0.0";
    // 远程设备信息-MCU 版本号
    private String remoteMcuVersion = "0.0";
    // 远程设备信息-DSP 版本号
    private String remoteDspVersion = "0.0";
    //发布日期
    private String releaseDate ;
    //发布描述
    private ReleaseNoteBean  releaseNote;
    // 主程序下载地址
    private List<String> firmwareUrl;
    //MCU下载地址
    private String mcuDownloadUrl ="";
    //DSP下载地址
    private String dspDownloadUrl ="";
    //FW下载地址
    private String fwDownloadUrl ="";



    /**
     * A bilingual release note holding English text in en and Chinese text in zhHans. Both are
     * null until set, and toString prints zhHans before en.
     */
    public static class ReleaseNoteBean{
        //英文描述
        private String en;
        //中文描述
        private String zhHans;
        public String getEn() {
            return en;
        }

        public String getZhHans() {
            return zhHans;
        }

        public void setEn(String en) {
            this.en = en;
        }

        public void setZhHans(String zhHans) {
            this.zhHans = zhHans;
        }
        @Override
        public String toString() {
            return "ReleaseNoteBean{" +
                    "zhHans='" + zhHans + '\'' +
                    ", en='" + en + '\'' +
                    '}';
        }
    }


}
