/*
 * Draws a bar chart in a fixed logical coordinate space, chartWidth by 340 units, scaled to the
 * view's size. setGraphType picks an x axis (24 hours or 12 months) and a y range through setXType
 * and setYType. chartWidth, yMin and yMax then govern both the axes onDraw draws and the bar tops
 * setBarValue stores. The graph type must be set before values are added, because setBarValue
 * converts each value at once using the current range. onDraw draws nothing while the graph type
 * is undefined.
 */
package hu.jalvenix.gombos.hazmester;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

public class MyView extends View {
    /**
     * Non-leap month lengths summing to 365; on the year axis each month is this many units wide,
     * so one unit is one day.
     */
    public static final float[] MONTH_DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    public Paint axisPaint;
    public Paint textPaint;
    public Paint barPaint;
    public float chartWidth;
    public float chartHeight = 340;
    public int yMin = 0;
    public int yMax = 1000;
    /**
     * Holds each bar's top as a logical y coordinate, not the raw value; only indexes below 400
     * can be stored.
     */
    public float[] barValues = new float[400];

    /**
     * Kept so onDraw can read the month names resource.
     */
    public Context context;
    public GraphActivity.GraphType graphType = GraphActivity.GraphType.GRAPH_UNDEFINED;

    public enum XType {
        XTYPE_UNDEFINED,
        XTYPE_DAY,
        XTYPE_YEAR
    }
    public XType xType;

    public enum YType {
        YTYPE_UNDEFINED,
        YTYPE_POWER1000,
        YTYPE_POWER2000,
        YTYPE_POWER3000,
        YTYPE_VOLTAGE,
        YTYPE_CURRENT,
        YTYPE_ENERGY25,
        YTYPE_ENERGY600,
        YTYPE_TEMPERATURE,
    }
    public YType yType;

    public MyView(Context context)
    {
        super(context);
        initPaints(context);
    }

    public MyView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints(context);
    }

    public MyView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    /**
     * Worked example with the power range: value 1500 and yMax 3000 give 340 - 20 - 300 * 1500 /
     * 3000 = 170. Values are not clamped, so one above yMax rises past the top margin. Indexes of
     * 400 or more are dropped.
     */
    public void setBarValue(float value, int index)
    {
        // Convert the value to the y coordinate of the bar's top
        float top = chartHeight - 20 - (chartHeight - 40) * value / (yMax - yMin);

        if (index >= barValues.length)
            return;

        barValues[index] = top;
    }

    /**
     * Called from every constructor; it also resets both axes to undefined.
     */
    public void initPaints(Context context)
    {
        this.context = context;

        axisPaint = new Paint();
        axisPaint.setColor(Color.BLACK);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(1.0f);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(10.0f);
        textPaint.setTypeface(Typeface.DEFAULT);

        barPaint = new Paint();
        barPaint.setColor(ContextCompat.getColor(context, R.color.colorGraph));
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setStrokeWidth(1.0f);

        // Leaves chartWidth at 385 and yMax at its field default of 1000, since the undefined y
        // type changes only yMin.
        setXType(XType.XTYPE_UNDEFINED);
        setYType(YType.YTYPE_UNDEFINED);
    }

    /**
     * Types without a case, including GRAPH_UNDEFINED, are stored but keep the previous axes.
     */
    public void setGraphType(GraphActivity.GraphType type)
    {
        graphType = type;

        switch (graphType)
        {
            // Power graphs start at the 3000 range; setPowerYType can switch to 2000 or 1000
            // later.
            case GRAPH_POWER:
            {
                setXType(XType.XTYPE_DAY);
                setYType(YType.YTYPE_POWER3000);
                break;
            }
            case GRAPH_DCU:
            {
                setXType(XType.XTYPE_DAY);
                setYType(YType.YTYPE_VOLTAGE);
                break;
            }
            case GRAPH_DCI:
            {
                setXType(XType.XTYPE_DAY);
                setYType(YType.YTYPE_CURRENT);
                break;
            }
            case GRAPH_ENERGY_DAY:
            {
                setXType(XType.XTYPE_DAY);
                setYType(YType.YTYPE_ENERGY25);
                break;
            }
            case GRAPH_ENERGY_MONTH:
            {
                setXType(XType.XTYPE_YEAR);
                setYType(YType.YTYPE_ENERGY600);
                break;
            }
            case GRAPH_ENERGY_YEAR:
            {
                setXType(XType.XTYPE_YEAR);
                setYType(YType.YTYPE_ENERGY25);
                break;
            }
            case GRAPH_TEMPERATURE:
            {
                setXType(XType.XTYPE_DAY);
                setYType(YType.YTYPE_TEMPERATURE);
                break;
            }
            default:
                return;
        }
    }

    /**
     * 385 is the 20-unit left margin plus 365 days; 308 is 20 plus 288 five-minute slots. The
     * width also sets how many bars onDraw draws.
     */
    public final void setXType(XType type)
    {
        xType = type;
        chartWidth = 385;
        if (xType == XType.XTYPE_DAY)
            chartWidth = 308;
    }

    /**
     * Acts only on a power graph and only for the three power types. Because it changes just yMax,
     * bars already stored keep tops computed for the old range and must be set again.
     */
    public void setPowerYType(YType type)
    {
        if (graphType != GraphActivity.GraphType.GRAPH_POWER)
            return;

        if (type == YType.YTYPE_POWER3000)
            setYType(YType.YTYPE_POWER3000);
        if (type == YType.YTYPE_POWER2000)
            setYType(YType.YTYPE_POWER2000);
        if (type == YType.YTYPE_POWER1000)
            setYType(YType.YTYPE_POWER1000);
    }

    /**
     * yMin is always reset to 0. The undefined type returns early and leaves yMax as it was.
     */
    public final void setYType(YType type)
    {
        yType = type;
        yMin = 0;

        switch (yType)
        {
            case YTYPE_UNDEFINED:
                return;
            case YTYPE_POWER1000:
                yMax = 1000;
                break;
            case YTYPE_POWER2000:
                yMax = 2000;
                break;
            case YTYPE_POWER3000:
                yMax = 3000;
                break;
            case YTYPE_VOLTAGE:
                yMax = 500;
                break;
            case YTYPE_CURRENT:
                yMax = 10;
                break;
            case YTYPE_ENERGY25:
                yMax = 25;
                break;
            case YTYPE_ENERGY600:
                yMax = 600;
                break;
            case YTYPE_TEMPERATURE:
                yMax = 50;
                break;
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (graphType == GraphActivity.GraphType.GRAPH_UNDEFINED)
            return;

        canvas.save();
        // The axes scale independently; for example, a 616-pixel-wide canvas on the day axis gives
        // an x scale of 616 / 308 = 2.
        canvas.scale(canvas.getWidth() / chartWidth, canvas.getHeight() / chartHeight);

        int offset = 20;
        float x = offset, y = chartHeight - offset;
        // The x axis is the baseline at y = 320, running from the left margin to the right edge.
        canvas.drawLine(offset, y, chartWidth, y, axisPaint);

        if (xType == XType.XTYPE_DAY)
        {
            // Twenty-five ticks 12 units apart span 288 units, or 24 hours. Every third tick is 6
            // units long, and hours 3 to 21 are labelled.
            for (int i = 0; i < 25; i++)
            {
                x = offset + i * 12;

                int down = 3;

                if (i % 3 == 0)
                    down = 6;

                canvas.drawLine(x, y, x, y + down, axisPaint);

                if (i > 0 && i < 24)
                {
                    if (i % 3 == 0)
                    {
                        String num = String.format("%d", i);
                        canvas.drawText(num, x - 4, y + 4 + axisPaint.getTextSize(), textPaint);
                    }
                }
            }
        }

        if (xType == XType.XTYPE_YEAR)
        {
            // Read as consecutive 3-character chunks, so the string must hold at least 36
            // characters or substring throws.
            String monthText = context.getResources().getString(R.string.month_names);

            x = offset;
            for (int i = 0; i <= 12; i++)
            {
                canvas.drawLine(x, y, x, y + 6, axisPaint);

                if (i < 12)
                {
                    // x moves to the month's end tick before the name is drawn 24 units to its
                    // left; January's name starts at 20 + 31 - 24 = 27.
                    x += MONTH_DAYS[i];

                    String text = monthText.substring(3 * i, 3 * (i + 1));

                    canvas.drawText(text, x - 24, y + 4 + axisPaint.getTextSize(), textPaint);
                }
            }
        }

        // midY starts on the baseline, so each ydiff below is a share of the 300-unit axis height.
        float midY = chartHeight - offset, ydiff;
        if ((yType == YType.YTYPE_POWER1000) || (yType == YType.YTYPE_POWER2000) ||
            (yType == YType.YTYPE_POWER3000))
        {
            ydiff = (midY - offset) / 10.0f;
            midY = chartHeight - offset;
            // For the 3000 range each step is 0.3, so ticks read 0.0 to 3.0, 30 units apart.
            float yVal = yMax / 10000.0f;
            canvas.drawLine(32, midY, 32, midY - 10 * ydiff, axisPaint);
            for (int i = 0; i < 11; i++)
            {
                canvas.drawLine(27, midY, 32, midY, axisPaint);
                canvas.drawText(String.format("%1.1f", yVal * i), 0, midY + axisPaint.getTextSize() / 2.0f - 2.0f, textPaint);
                midY -= ydiff;
            }
        }

        if (yType == YType.YTYPE_ENERGY25)
        {
            ydiff = (midY - offset) / 10.0f;
            midY = chartHeight - offset;
            // Steps of 2.5 with labels on even ticks; tick 4 reads 10 and tick 10, the top of the
            // axis line, reads 25.
            float yVal = yMax / 10.0f;
            canvas.drawLine(offset, midY, offset, midY - 10 * ydiff, axisPaint);
            for (int i = 0; i < 13; i++)
            {
                canvas.drawLine(offset - 5, midY, offset, midY, axisPaint);
                if (i % 2 == 0)
                    canvas.drawText(String.format("%1.0f", yVal * i), 0, midY + axisPaint.getTextSize() / 2.0f - 2.0f, textPaint);
                midY -= ydiff;
            }
        }

        if (yType == YType.YTYPE_ENERGY600)
        {
            ydiff = (midY - offset) / 12.0f;
            midY = chartHeight - offset;
            // 300 / 12 gives 25 units per tick; 600 / 12 gives 50 per tick, so even ticks read 0,
            // 100 and so on up to 600.
            int yVal = yMax / 12;
            canvas.drawLine(offset, midY, offset, midY - 12 * ydiff, axisPaint);
            for (int i = 0; i < 13; i++)
            {
                canvas.drawLine(offset - 2, midY, offset + 3, midY, axisPaint);
                if (i % 2 == 0)
                    canvas.drawText(Integer.toString(i * yVal), 0, midY + axisPaint.getTextSize() / 2.0f - 2.0f, textPaint);
                midY -= ydiff;
            }
        }

        if (yType == YType.YTYPE_TEMPERATURE)
        {
            // For the 0 to 50 range, parts is 2, giving 50 / 2 = 25 steps of 300 / 25 = 12 units,
            // with a label every 2 degrees from 0 to 50.
            int parts = 1;
            if (yMax - yMin > 10)
                parts = 2;
            // Number of label steps, counted in whole steps
            ydiff = (midY - offset) / ((yMax - yMin) / parts);
            midY = chartHeight - offset;
            canvas.drawLine(offset, midY, offset, offset, axisPaint);
            for (int i = yMin; i <= yMax; i+=parts)
            {
                canvas.drawLine(offset - 5, midY, offset, midY, axisPaint);
                canvas.drawText(Integer.toString(i), 0, midY + axisPaint.getTextSize() / 2.0f - 2.0f, textPaint);
                midY -= ydiff;
            }
        }

        if (yType == YType.YTYPE_VOLTAGE)
        {
            ydiff = (midY - offset) / 10.0f;
            midY = chartHeight - offset;
            // Steps of 50, so even ticks read 0, 100 and so on up to 500.
            int yVal = yMax / 10;
            canvas.drawLine(offset, midY, offset, midY - 10 * ydiff, axisPaint);
            for (int i = 0; i < 11; i++)
            {
                canvas.drawLine(offset - 2, midY, offset + 3, midY, axisPaint);
                if (i % 2 == 0)
                    canvas.drawText(Integer.toString(i * yVal), 0, midY + axisPaint.getTextSize() / 2.0f - 2.0f, textPaint);
                midY -= ydiff;
            }
        }

        if (yType == YType.YTYPE_CURRENT)
        {
            ydiff = (midY - offset) / 10.0f;
            midY = chartHeight - offset;
            // Steps of 1.0, so even ticks read 0, 2 and so on up to 10.
            float yVal = yMax / 10.0f;
            canvas.drawLine(offset, midY, offset, midY - 10 * ydiff, axisPaint);
            for (int i = 0; i < 11; i++)
            {
                canvas.drawLine(offset - 5, midY, offset, midY, axisPaint);
                if (i % 2 == 0)
                    canvas.drawText(String.format("%1.0f", yVal * i), 0, midY + axisPaint.getTextSize() / 2.0f - 2.0f, textPaint);
                midY -= ydiff;
            }
        }

        // Bars grow upward from the baseline to the stored tops.
        float bottom = chartHeight - offset;
        if (graphType == GraphActivity.GraphType.GRAPH_ENERGY_MONTH)
        {
            x = offset;
            for (int i = 0; i < 12; i++)
            {
                // Only barValues 0 to 11 are used; each month's bar is inset 5 units from both
                // ticks, so January spans x = 25 to 46.
                canvas.drawRect(x + 5, barValues[i], x - 5 + MONTH_DAYS[i], bottom, barPaint);
                x += MONTH_DAYS[i];
            }
        }
        else
        {
            // One-unit lines fill the x axis: 288 on the day axis, one per 5 minutes (1440 / 288),
            // and 365 on the year axis, one per day.
            for (int i = 0; i < chartWidth - offset; i++)
            {
                // Index i is drawn at x = 20 + i, so on the day axis index 12 falls on the
                // one-hour tick.
                x = offset + i;

                canvas.drawLine(x, bottom, x, barValues[i], barPaint);
            }
        }

        // Undoes the scale applied after canvas.save() above.
        canvas.restore();
    }
}
