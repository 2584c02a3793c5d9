/*
 * Draws a horizontally scrollable time ruler: a fixed centre line marks the selected time,
 * labelled ticks slide under it, and spans from a TVideoFile list are filled as bars in the tick
 * band. The position is held as hour plus a pixel scrollOffset from that hour's tick. Drags and
 * Scroller flings change the offset, and applyScrollOffset carries whole hours into hour. Each
 * onDraw turns the offset back into minute and second and writes them into calendar before the
 * video ranges are placed. Outside times passed through setCalendar are dropped from touch-down
 * until the gesture settles. Listeners hear the hour when the finger lifts or a fling ends, and
 * get the full calendar once movement stops.
 */
package com.taltalia.eye.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import app.config.AppConfig;

import com.Player.Source.TVideoFile;
import com.taltalia.eye.utils.VideoTimeUtils;
import com.tvviewer.eye.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScalePanel extends View {
    /**
     * May leave 0..23 after a drag; drawScale folds it back and moves calendar's day to match.
     */
    private int hour;
    private int minute;
    private int second;
    /**
     * After applyScrollOffset this stays in [0, pixelsPerTick * AppConfig.ticksPerHour), so it
     * never holds a whole hour; negative drags borrow from hour instead.
     */
    private float scrollOffset;// 相对于当前刻度的偏移量

    private float viewWidth; // 控件宽度
    private float viewHeight; // 控件高度

    private float lastTouchX;
    /**
     * Top and bottom of the 10dp tick band, set at the start of drawScale and reused by drawRange
     * so ticks and video bars share one strip.
     */
    float lineTop;
    float lineBottom;

    private Calendar calendar;
    private Paint tickPaint;
    private Paint selectedPaint;
    private TextPaint smallTextPaint; // 刻度文字画笔
    private TextPaint largeTextPaint; // 当前时间和日期文字画笔

    private Paint linePaint; // 中线画笔

    private float density;

    private Scroller scroller;
    private int minFlingVelocity;
    private VelocityTracker velocityTracker;

    private boolean drawLeft; // 是否绘制左侧刻度
    private boolean drawRight; // 是否绘制右侧刻度
    private ValueChangeListener valueChangeListener;
    private List<TVideoFile> videoFiles;

    /**
     * Set on touch-down and cleared only in notifyCalendarChanged; while set, setCalendar calls
     * are dropped so outside updates don't fight the finger.
     */
    private boolean touching;

    // 有刻度标签的宽度dp值
    private int tickWidthDp = 60;
    /**
     * The spacing between adjacent ticks. One hour spans pixelsPerTick *
     * AppConfig.ticksPerHour pixels.
     */
    private float pixelsPerTick;
    float lastTextWidth = 0;
    int lineWidth = 4;
    String dateText;
    String timeText;
    private Calendar rangeStart;
    private Calendar rangeEnd;
    /**
     * When true, the list is shown as one span from the first file's start to the last file's end,
     * rather than searched file by file.
     */
    public boolean boundsOnly = false;

    public ScalePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(getContext());
        density = getContext().getResources().getDisplayMetrics().density;
        minFlingVelocity = ViewConfiguration.get(getContext()).
                getScaledMinimumFlingVelocity();

        tickPaint = new Paint();
        tickPaint.setStrokeWidth(2);
        tickPaint.setColor(Color.parseColor("#464646"));

        selectedPaint = new Paint();
        selectedPaint.setStrokeWidth(2);
        selectedPaint.setColor(context.getResources().getColor(R.color.window_selected));

        smallTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setTextSize(14 * density);

        largeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        largeTextPaint.setTextSize(18 * density);

        linePaint = new Paint();

        // With density 3, ticks are 180 px apart.
        pixelsPerTick = tickWidthDp * density;

        calendar = Calendar.getInstance();
        setCalendarFields(calendar);

        updateOffsetFromTime();

        rangeStart = Calendar.getInstance();
        rangeEnd = Calendar.getInstance();
    }
    
    /**
     * Builds a window around calendar from half the view width divided by the tick spacing, read
     * as hours (1080 px wide at 180 px per tick gives three hours each side). It then finds the
     * first file reaching into that window and lets drawRange fill it and the files after it.
     */
    private void drawVideoRanges(Canvas canvas) {
        // 计算控件两端对应的时间范围
        long twoEndDurationMills = (long) (viewWidth/2/ pixelsPerTick *60*60*1000);
        long currentTimeMills = calendar.getTimeInMillis();
        rangeStart.setTimeInMillis(currentTimeMills - twoEndDurationMills);
        rangeEnd.setTimeInMillis(currentTimeMills + twoEndDurationMills);

        // Relies on a non-empty list, which drawScale checks before calling.
        if (this.boundsOnly) {
            TVideoFile firstFile = videoFiles.get(0);
            TVideoFile lastFile = videoFiles.get(videoFiles.size() - 1);
            Calendar start = VideoTimeUtils.getStartCalendar(firstFile);
            Calendar end = VideoTimeUtils.getEndCalendar(lastFile);
            if (rangeStart.before(start) && rangeEnd.after(start)) {
                drawRange(canvas, start, end, 0);
            } else if (rangeStart.after(start) && rangeStart.before(end)) {
                drawRange(canvas, rangeStart, end, 0);
            } else if (rangeStart.before(start) && rangeEnd.before(start)) {
                drawRange(canvas, start, rangeEnd, 0);
            } else if (rangeStart.after(start) && rangeEnd.before(end)) {
                drawRange(canvas, rangeStart, rangeEnd, 0);
            }
        } else {
            // Files that end before the window match no branch and are passed over; the first
            // match hands its index to drawRange and stops the search, so later files are drawn
            // there, not here.
            for (int index = 0; index < videoFiles.size(); index++) {
                TVideoFile tVideoFile = videoFiles.get(index);
                Calendar start = VideoTimeUtils.getStartCalendar(tVideoFile);
                Calendar end = VideoTimeUtils.getEndCalendar(tVideoFile);

                if (rangeStart.before(start) && rangeEnd.after(start)) {
                    drawRange(canvas, start, end, index);
                    break;
                } else if (rangeStart.after(start) && rangeStart.before(end)) {
                    drawRange(canvas, rangeStart, end, index);
                    break;
                } else if (rangeStart.before(start) && rangeEnd.before(start)) {
                    drawRange(canvas, start, rangeEnd, index);
                    break;
                } else if (rangeStart.after(start) && rangeEnd.before(end)) {
                    drawRange(canvas, rangeStart, rangeEnd, index);
                    break;
                }
            }
        }
    }

    private void drawScale(Canvas canvas) {
        canvas.save();

        drawLeft = true;
        drawRight = true;

        float height = viewHeight;
        float width = viewWidth;

        lineBottom = height - getPaddingBottom();
        lineTop = lineBottom - (10 * density);

        // Hour carried past 23 or below 0 by applyScrollOffset moves calendar's day by one, so
        // hour 25 becomes 1 on the next day and -1 becomes 23 on the day before.
        if (hour >= 24) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
        }
        hour = hour % 24;
        if (hour < 0) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
            hour = hour + 24;
        }

        // 计算出具体时间
        updateTimeFromOffset();
        // 绘制日期和当前时间
        drawCurrentTime(canvas);
        // The ranges follow calendar, which drawCurrentTime has just set to this frame's time.
        if (videoFiles != null&& videoFiles.size() > 0) {
            drawVideoRanges(canvas);
        }

        // Walks outward from hour's tick at i = 0, which sits scrollOffset left of centre, drawing
        // one tick to the right and one to the left per step. A side that passes its padded edge
        // stays off, and the loop ends once both are off.
        for (int i = 0; ; i++) {
            String text = formatHourLabel(hour, i);
            String textLeft = formatHourLabel(hour, 0 - i);

            float centerX = width / 2;
            // For width 1080, offset 90 and spacing 180, i = 1 lands at 540 - 90 + 180 = 630.
            float x = centerX - scrollOffset + (i * pixelsPerTick);

            if (!drawRight || x + getPaddingRight() >= viewWidth) {
                drawRight = false;
            } else {
                canvas.drawLine(x, lineTop, x, lineBottom, tickPaint);
                lastTextWidth = Layout.getDesiredWidth(text, smallTextPaint);
                canvas.drawText(text, x - lastTextWidth / 2, lineTop - 5, smallTextPaint);
            }

            // The left side skips i = 0 so the tick nearest the centre isn't drawn twice.
            if (i > 0) {
                float x2 = centerX - scrollOffset - (i * pixelsPerTick);
                if (!drawLeft || x2 <= getPaddingLeft()) {
                    drawLeft = false;
                } else {
                    canvas.drawLine(x2, lineTop, x2, lineBottom, tickPaint);
                    lastTextWidth = Layout.getDesiredWidth(textLeft, smallTextPaint);
                    canvas.drawText(textLeft, x2 - lastTextWidth / 2, lineTop - 5, smallTextPaint);
                }
            }
            if (!drawLeft && !drawRight) {
                break;
            }
        }
        canvas.restore();
    }

    /**
     * Writes this frame's hour, minute and second into calendar, which timeToX and the listener
     * also read. The baseline is the first character's bounds height plus a tenth of the view
     * height; drawDateText uses the same value so time and date share one line.
     */
    private void drawCurrentTime(Canvas canvas) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        timeText = formatTime(calendar.getTime());
        lastTextWidth = Layout.getDesiredWidth(timeText, smallTextPaint);


        Rect bounds = new Rect();
        largeTextPaint.getTextBounds(timeText, 0, 1, bounds);

        canvas.drawText(timeText, viewWidth / 2 + (15 * density), bounds.height() + getHeight() * 1 / 10, largeTextPaint);
        drawDateText(canvas, bounds.height());
    }

    private void notifyHourChanged() {
        if (valueChangeListener != null) {
            valueChangeListener.onHourChanged(hour);
        }
    }

    // 滑动手势引起的时间或刻度变化
    private void applyScrollOffset() {
        // Folds whole hours out of the offset. With a 120 px hour span, offset 250 gives hourToAdd
        // 2, so hour + 2 and offset 10. Offset -150 truncates to -1, so hour - 2 and offset -150 +
        // 240 = 90. The extra -1 is needed because the int cast rounds toward zero.
        int hourToAdd = (int) (scrollOffset / pixelsPerTick / AppConfig.ticksPerHour);
        if (hourToAdd >= 1) { // 向左偏移
            hour += hourToAdd; // 增加小时数
            scrollOffset -= hourToAdd * pixelsPerTick * AppConfig.ticksPerHour; // 更新偏移量
        } else if (scrollOffset < 0) { // 向右偏移
            hour += hourToAdd - 1; // 减少小时数
            scrollOffset -= (hourToAdd - 1) * pixelsPerTick * AppConfig.ticksPerHour; // 更新偏移量
        }
        postInvalidate();
    }

    // 根据时间更新偏移量
    public void updateOffsetFromTime() {
        // For example, with ticksPerHour 1, 30 minutes gives 1800 * pixelsPerTick / 3600, which is
        // half a tick spacing.
        float offHour = (minute * 60 + second) * AppConfig.ticksPerHour;// 一共多少分秒
        // Inverse of updateTimeFromOffset; the result stays under one hour span because minute and
        // second are below 60.
        scrollOffset = offHour * pixelsPerTick / 3600.0f;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // The fling starts at x 0, which is why resetDrag zeroes lastTouchX. Each frame adds the
        // step since the last frame with the same sign as a drag, so a rightward fling moves time
        // back. Reaching the final x ends the gesture: the hour listener fires, a redraw is
        // posted, then the calendar listener fires and touching is cleared.
        if (scroller.computeScrollOffset()) {
            if (scroller.getCurrX() == scroller.getFinalX()) {
                resetDrag();
                notifyCalendarChanged();
            } else {
                int currX = scroller.getCurrX();
                scrollOffset += (lastTouchX - currX);
                applyScrollOffset();
                lastTouchX = currX;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCenterLine(canvas);
        drawScale(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Cached sizes feed every drawing step and timeToX; they stay 0 until the first layout.
        viewWidth = getWidth();
        viewHeight = getHeight();
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int currentX = (int) event.getX();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running fling so a new drag starts from where it left off.
                scroller.forceFinished(true);
                lastTouchX = currentX;
                touching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left makes this positive, so the offset grows and later times
                // slide under the centre line.
                scrollOffset += lastTouchX - currentX;
                applyScrollOffset();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // resetDrag zeroes lastTouchX to match the Scroller's start x, and the early
                // return skips the lastTouchX update below so that zero survives into
                // computeScroll.
                resetDrag();
                startFling(event);
                return false;
            default:
                break;
        }
        lastTouchX = currentX;
        return true;
    }

    /*
     * 接口
     * */
    // 从外部进行时间的设置
    public void setCalendar(Calendar calendar) {
        // The passed Calendar becomes the view's own calendar, so later draws overwrite its hour,
        // minute, second and possibly its day.
        if (touching) {
            return;
        }
        setCalendarFields(calendar);
        updateOffsetFromTime();
        invalidate();
    }

    public void setTimeData(List<TVideoFile> videoFiles) {
        this.videoFiles = videoFiles;
        invalidate();
    }

    public void setValueChangeListener(ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    private void setCalendarFields(Calendar calendar) {
        this.calendar = calendar;
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
    }

    private void drawCenterLine(Canvas canvas) {
        canvas.save();
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(getResources().getColor(R.color.scale_panel_line));
        canvas.drawLine(viewWidth / 2, 0, viewWidth / 2, viewHeight, linePaint);
        canvas.restore();
    }

    /**
     * Reached directly from startFling when the lift is too slow to fling, or from computeScroll
     * when a fling stops.
     */
    private void notifyCalendarChanged() {
        touching = false;
        if (valueChangeListener != null) {
            valueChangeListener.onCalendarChanged(calendar);
        }
    }

    // 将日期格式化为 HH:mm:ss
    public String formatTime(Date date) {
        // A new formatter is built on each call, using the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        return format.format(date);
    }

    // 重置触摸位置，通知小时变化并重绘
    private void resetDrag() {
        // Zero matches the Scroller's start x, so the first fling frame measures its step from
        // there.
        lastTouchX = 0;
        notifyHourChanged();
        postInvalidate();
    }

    /**
     * Fills start..end, then fills each later file in turn until one starts past the right edge.
     * This relies on the list being ordered by start time.
     */
    public void drawRange(Canvas canvas, Calendar start, Calendar end, int index) {
        float x1 = timeToX(start);
        float x2 = timeToX(end);
        fillRect(x1, lineTop, x2, lineBottom, canvas);

        for (int i = index + 1; i < videoFiles.size(); ++i) {
            TVideoFile tVideoFile = videoFiles.get(i);
            Calendar start1 = VideoTimeUtils.getStartCalendar(tVideoFile);
            Calendar end1 = VideoTimeUtils.getEndCalendar(tVideoFile);

            x1 = timeToX(start1);
            x2 = timeToX(end1);
            if (x1 <= this.viewWidth) {
                fillRect(x1, lineTop, x2, lineBottom, canvas);
            } else {
                break;
            }
        }
    }

    private void fillRect(float x1, float y1, float x2, float y2, Canvas canvas) {
        canvas.drawRect(x1,y1,x2,y2, selectedPaint);
    }

    /**
     * For example, a time 30 minutes before calendar, with ticksPerHour 2 and pixelsPerTick 180,
     * maps 180 px left of the centre.
     */
    public float timeToX(Calendar calendar) {
        // 时间差毫秒数
        long durationMills = this.calendar.getTimeInMillis() - calendar.getTimeInMillis();
        // viewWidth / 2 -> 从屏幕中间开始计算
        return (float) (this.viewWidth / 2 - durationMills * 1.0 / 3600.0 / 1000.0 * AppConfig.ticksPerHour * pixelsPerTick);
    }

    private void drawDateText(Canvas canvas, int height) {
        dateText = formatDate(calendar.getTime());
        lastTextWidth = Layout.getDesiredWidth(dateText, largeTextPaint);
        // Measures the date first so it ends 35dp left of the centre line.
        canvas.drawText(dateText, viewWidth / 2 - lastTextWidth - (35 * density), height + getHeight() * 1 / 10, largeTextPaint);
    }

    // 根据起始小时和刻度序号生成刻度标签文字
    public String formatHourLabel(int hour, int index) {
        // h is hour plus index ticks, in hours, and a negative value wraps once by 24. For
        // ticksPerHour 2, hour 0 and index -1: h = -0.5 gives 23, minutes -30 wrap to 30, and the
        // label is 23:30.
        float h = hour + index / (float) AppConfig.ticksPerHour;
        int labelHour = (int) (h < 0 ? h + 24 : h) % 24;
        // With ticksPerHour 12 each tick is 5 minutes; hour 9 and index 3 give 09:15.
        int labelMin = (index * 60 / AppConfig.ticksPerHour) % 60;
        labelMin = labelMin < 0 ? labelMin + 60 : labelMin;
        String labelHourStr = String.valueOf(labelHour);
        String labelMinStr;
        // Only ticksPerHour 1, 2 and 12 have a format; any other value yields an empty label.
        switch (AppConfig.ticksPerHour) {
            case 1:
                if (labelHourStr.length() == 1) {
                    return "0" + labelHourStr + ":00";
                } else if (labelHourStr.length() == 2) {
                    return labelHourStr + ":00";
                }
                break;
            case 2:
                if (index % 2 == 0) {
                    if (labelHourStr.length() == 1) {
                        return "0" + labelHourStr + ":00";
                    } else if (labelHourStr.length() == 2) {
                        return labelHourStr + ":00";
                    }
                } else {
                    if (labelHourStr.length() == 1) {
                        return "0" + labelHourStr + ":30";
                    } else if (labelHourStr.length() == 2) {
                        return labelHourStr + ":30";
                    }
                }
                break;
            case 12:
                labelMinStr = String.valueOf(labelMin);
                if (labelHourStr.length() == 1) {
                    if (labelMinStr.length() == 1) {
                        return "0" + labelHourStr + ":0" + labelMinStr;
                    } else if (labelMinStr.length() == 2) {
                        return "0" + labelHourStr + ":" + labelMinStr;
                    }
                } else if (labelHourStr.length() == 2) {
                    if (labelMinStr.length() == 1) {
                        return labelHourStr + ":0" + labelMinStr;
                    } else if (labelMinStr.length() == 2) {
                        return labelHourStr + ":" + labelMinStr;
                    }
                }
                break;
        }
        return "";
    }

    public String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    // 根据偏移量计算分钟和秒
    public void updateTimeFromOffset() {
        // 60 / ticksPerHour is integer division giving minutes per tick. With ticksPerHour 2 and
        // spacing 180 px, offset 135 px gives 0.75 * 30 = 22.5, so minute 22 and second 30.
        float minutes = scrollOffset / pixelsPerTick * (60 / AppConfig.ticksPerHour);
        minute = (int) minutes;
        second = (int) ((minutes - minute) * 60.0f);
    }

    private void startFling(MotionEvent event) {
        // Velocity is in pixels per second, capped at 1500; below the system minimum fling speed
        // the gesture ends here.
        velocityTracker.computeCurrentVelocity(1000, 1500);
        float velocityX = velocityTracker.getXVelocity();
        if (Math.abs(velocityX) > minFlingVelocity) {
            scroller.fling(
                    0,
                    0,
                    (int) velocityX, 0, Integer.MIN_VALUE,
                    Integer.MAX_VALUE,
                    0,
                    0);
        } else {
            notifyCalendarChanged();
        }
    }

    /**
     * onHourChanged receives hour as currently held, which may lie outside 0..23 until the next
     * draw; onCalendarChanged receives the view's own calendar instance.
     */
    public interface ValueChangeListener {
        void onHourChanged(float hourOfDay);

        void onCalendarChanged(Calendar calendar);
    }
}
