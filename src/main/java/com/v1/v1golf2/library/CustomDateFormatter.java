package com.v1.v1golf2.library;

import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Formats a millisecond timestamp. SHORT shortens it relative to now, LONG always shows the full
 * date and DEBUG uses a numeric form.
 */
public class CustomDateFormatter 
{

    public enum timeFormatType 
    {
    	SHORT,
    	LONG,
    	DEBUG,	
    }

    private long mTime;
    private timeFormatType mType;
    
    public CustomDateFormatter(final long time, timeFormatType type) 
    {
        mTime = time;
        mType = type;
    }
    
    public String format()
    {
    	if(mType == timeFormatType.SHORT)
    	{
    		// Same calendar year gives "Today" for the same day, the weekday for the same week,
    		// otherwise month and day.
    		if(diff(mTime, Calendar.YEAR) == 0)
    		{
    			if(diff(mTime, Calendar.DAY_OF_YEAR) == 0)
    				return "Today "+ (String) DateFormat.format("h:mma", mTime);
    			else if(diff(mTime, Calendar.WEEK_OF_YEAR) == 0)
    				return (String) DateFormat.format("EEE h:mma", mTime );    			
    			else 
    				return (String) DateFormat.format("MMMM d h:mma", mTime);    			
    		}
    		else
    			return (String) DateFormat.format("MMMM d, yyyy h:mma", mTime);
    	}
    	else if(mType == timeFormatType.LONG)
    	{
    		return (String) DateFormat.format("MMMM d, yyyy h:mma", mTime);
    	}
    	else if (mType == timeFormatType.DEBUG)
    		return (String) DateFormat.format("MM/dd/yyy hh:mm:ss a", mTime);
    	else
    		return "";
    }

    /**
     * Difference in whole units between the given time and now
     */
    public static long diff(final long msTime, final int unit)
    {
    	//truncate at the unit requested and get difference
    	final long truncatSize = getFieldInMillis(unit);
    	final long currTime = Calendar.getInstance().getTimeInMillis();

    	//the ratio will give us precise delta
    	return Math.round((startOf(msTime, unit, truncatSize) - startOf(currTime, unit, truncatSize)) / (double) truncatSize);
    }

    /**
     * Start of the local calendar unit containing the given time.
     */
    private static long startOf(final long msTime, final int unit, final long truncatSize)
    {
    	final Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(msTime);
    	if (unit == Calendar.YEAR)
    		cal.set(Calendar.DAY_OF_YEAR, 1);
    	else if (unit == Calendar.MONTH)
    		cal.set(Calendar.DAY_OF_MONTH, 1);
    	else if (unit == Calendar.WEEK_OF_YEAR)
    		cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7));
    	else if (unit != Calendar.DAY_OF_YEAR && unit != Calendar.DAY_OF_MONTH && unit != Calendar.DAY_OF_WEEK)
    		return (msTime / truncatSize) * truncatSize;
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	return cal.getTimeInMillis();
    }
	
	/**
	 * Length of one unit measured from now by adding 1 to that calendar field, e.g. one week is
	 * 604,800,000 ms. Month and year lengths vary with the current date.
	 */
	private static final long getFieldInMillis(final int unit)
	{
		//calculate until when do we need to truncate
		final Calendar cal = Calendar.getInstance();

		//set the calendar to current time
		final long currTime = cal.getTimeInMillis();

		//increment calendar by 1 unit
		cal.add(unit, 1);

		//fetch new time
		final long tillTime = cal.getTimeInMillis();

		//get difference in milliseconds between next time unit & current time
		final long dateFieldInMS = tillTime-currTime;

        return dateFieldInMS;
	}
}
