/*
 * Holds one conversion row as plain mutable data: each field maps to a column of ConversionDao's
 * item tables and is copied in by getItems and out by toValues. It has no logic of its own; the
 * jobs and helpers that call its setters decide which fields are filled, and when.
 * FileHelper.countReadyConversions sets status, and downloadFile sets downloadPath, checksum and
 * outputUri, all on the object in memory only.
 */
package com.cyvetix.imagetoexcel.model;

/**
 * One conversion of a user's photo on the conversion server. Status is the server's answer
 * (RUNNING, FULL, TRIAL or FAILED); state is the app's own progress code.
 */
public class ConversionItem {
    /**
     * The key for every DAO update and delete. findByJobId calls equals on it, so it must not be
     * null there.
     */
    private String jobId;
    private String fileName;
    private String status;
    /**
     * 0 when never set, or when stored as NULL.
     */
    private int state;
    private long startTime;
    /**
     * 0 until set; OnePollJobTest expects a positive value once an item is finished.
     */
    private long completedTime;
    private String serverUrl;
    private String downloadUrl;
    private String savedPath;
    private String downloadPath;
    /**
     * Lower-case hexadecimal MD5 of the downloaded bytes, always 32 characters, set by
     * FileHelper.downloadFile.
     */
    private String checksum;
    private String outputUri;

    public String getJobId() { return jobId; }
    public void setJobId(String jobId) { this.jobId = jobId; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }

    public long getCompletedTime() { return completedTime; }
    public void setCompletedTime(long completedTime) { this.completedTime = completedTime; }

    public String getServerUrl() { return serverUrl; }
    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }

    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }

    public String getSavedPath() { return savedPath; }
    public void setSavedPath(String savedPath) { this.savedPath = savedPath; }

    public String getDownloadPath() { return downloadPath; }
    public void setDownloadPath(String downloadPath) { this.downloadPath = downloadPath; }

    public String getChecksum() { return checksum; }
    public void setChecksum(String checksum) { this.checksum = checksum; }

    public String getOutputUri() { return outputUri; }
    public void setOutputUri(String outputUri) { this.outputUri = outputUri; }
}
