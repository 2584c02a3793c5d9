package app.play.model;

import java.io.Serializable;

/**
 * One alarm of the account's alarm list, as the server reports it (id, device, event code, time
 * "yyyy-MM-dd HH:mm:ss") plus what the list adds for display: the device names, the time of day,
 * the day ("yyyy-MM-dd") and the day's section number. Passed in a Bundle as "messageInfo".
 */
public class AlarmRecord implements Serializable {
    public String day;
    private String alarm_id;
    private String dev_id;
    private int alarm_event;
    private String alarm_time;
    private String dev_name;
    private String dev_parent_name;
    private String time;
    private int section;

    public String getAlarm_id() {
        return alarm_id;
    }

    public void setAlarm_id(String alarm_id) {
        this.alarm_id = alarm_id;
    }

    public String getDev_id() {
        return dev_id;
    }

    public void setDev_id(String dev_id) {
        this.dev_id = dev_id;
    }

    public int getAlarm_event() {
        return alarm_event;
    }

    public void setAlarm_event(int alarm_event) {
        this.alarm_event = alarm_event;
    }

    public String getAlarm_time() {
        return alarm_time;
    }

    public void setAlarm_time(String alarm_time) {
        this.alarm_time = alarm_time;
    }

    public String getDev_name() {
        return dev_name;
    }

    public void setDev_name(String dev_name) {
        this.dev_name = dev_name;
    }

    public String getDev_parent_name() {
        return dev_parent_name;
    }

    public void setDev_parent_name(String dev_parent_name) {
        this.dev_parent_name = dev_parent_name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
