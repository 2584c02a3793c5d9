package app.play.model;

/**
 * The criteria of an alarm query: whose alarms (a device id, "" for all), the time range (minute
 * texts) and the alarm type (0 for all).
 */
public class AlarmInfo {
    private final String userId;
    private final String startTime;
    private final String endTime;
    private final int type;

    public AlarmInfo(String userId, String startTime, String endTime, int type) {
        this.userId = userId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getType() {
        return type;
    }
}
