/*
 * Carries one window's picture-record search as plain state: a name, a start and end time, and the
 * records found. Nothing here checks the range or runs the search.
 */
package app.play.model;

import com.Player.Source.TVideoFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A picture-record search of one window: the channel searched, the time range and the records
 * found.
 */
public class RecordSearch {
    private String name;
    private Date startTime;
    private Date endTime;
    /**
     * Starts as an empty list, so getFiles has a list before any search. setFiles swaps in the
     * caller's list itself rather than copying into this one.
     */
    private List<TVideoFile> files = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public List<TVideoFile> getFiles() {
        return files;
    }

    public void setFiles(List<TVideoFile> files) {
        this.files = files;
    }
}
