package app.play.model;

import com.Player.Source.TVideoFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The playback session of one window: what was searched (device, file type, time range), the
 * files found, the file playing and the play position in milliseconds, and a pending seek.
 */
public class PlayTask {
    private String deviceId;
    private int fileType;
    private Date startTime;
    private Date endTime;
    /** Channel within the connection string; 0 is the channel the connection string names. */
    private int channelNo;
    private List<TVideoFile> files = new ArrayList<>();
    private int fileIndex;
    private long playTime;
    private boolean seeking;
    private long pendingSeek;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getBeginTime() {
        return startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public int getChannelNo() {
        return channelNo;
    }

    public List<TVideoFile> getFiles() {
        return files;
    }

    /** New search results; playing starts again at the first file. */
    public void setFiles(List<TVideoFile> files) {
        this.files = files;
        fileIndex = 0;
    }

    public void setFileIndex(int fileIndex) {
        this.fileIndex = fileIndex;
    }

    /** The file at the current index, or null when there is none. */
    public TVideoFile getCurrentFile() {
        return fileIndex < files.size() ? files.get(fileIndex) : null;
    }

    public boolean hasNext() {
        return fileIndex + 1 < files.size();
    }

    /** Moves on to the next file and returns it. */
    public TVideoFile getNextFile() {
        fileIndex++;
        return getCurrentFile();
    }

    public long getPlayTime() {
        return playTime;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public boolean isSeeking() {
        return seeking;
    }

    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    public long getPendingSeek() {
        return pendingSeek;
    }

    public void setPendingSeek(long pendingSeek) {
        this.pendingSeek = pendingSeek;
    }
}
