/*
 * Carries out date and time commands for the shared nql object. Each public method reads its
 * arguments from nql.sItem, from the nql stack, or from both, and writes results to nql variables
 * or back onto the stack; most of them report failure through nql.bFailed. Parsing goes through
 * CheckParseFormat, which tries the pattern tables in order and leaves the parsed value in the
 * date field. The callers and the formatting helpers then read that field, so each one must run
 * right after the CheckParseFormat call whose result it wants. Besides parsing, the methods
 * convert between Julian day numbers and calendar dates, reorder date fields, report the current
 * date or time, and set the system clock by running a shell command.
 */
package AlsaTor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.swing.filechooser.FileSystemView;

public class NQLDateTime
{
    /**
     * Shared interpreter state: the methods read command items from sItem, nItems and nParams, and
     * values from stack, and they write to vars and bFailed.
     */
    NQL nql = null;

    /**
     * One formatter is shared by every instance, and CheckParseFormat sets its leniency, time zone
     * and pattern before each attempt, so no setting carries over between calls. A yy field keeps
     * a four-digit year as written and places a two-digit year in a window around the time the
     * formatter was created, so 05 reads as 2005.
     */
    private static SimpleDateFormat dateParse = new SimpleDateFormat();
    /**
     * Holds the result of the latest CheckParseFormat call, or null when its last attempt failed.
     * The parse methods and the ToString and CreateUnixDate helpers read it, so any later
     * CheckParseFormat call overwrites what they see.
     */
    private Date date = null;

    /**
     * Type codes passed to CheckParseFormat; its switch cases 1, 2 and 3 match these values.
     */
    private final int TYPE_DATE = 1;
    private final int TYPE_TIME = 2;
    private final int TYPE_DATETIME = 3;

    /**
     * Tried in this order, and the first match wins, so a month-first layout beats its day-first
     * twin. For example, 3/4/05 reads as March 4, and d/M/yy only matches when the first number
     * can't be a month, as in 25/12/05. The yyyy-M-d pattern matches the output of juliantodate,
     * for example 2000-1-1.
     */
    private static final String[] sDateFormats =
    {
	"MMMM d, yy",
	"M/d/yy",
	"M-d-yy",
	"M.d.yy",
	"d MMMM, yy",
	"yyyy-M-d",
	"yyyy/M/d",
	"d-M-yy",
	"d/M/yy"
    };

    /**
     * For 3:15 PM, both seconds patterns stop at the space and H:mm a matches. The parse methods
     * then apply their own 'p' and 'a' rules to the hour.
     */
    private static final String[] sTimeFormats =
    {
	"H:mm:ss a",
	"H:mm:ss",
	"H:mm a",
	"H:mm"
    };

    /**
     * Each date layout appears with the time both before and after it, in 12-hour and 24-hour
     * forms. Because a match needs only a prefix, the order decides which pattern wins. For
     * 12/25/05 3:15 PM, the form M/d/yy h:mm a is reached before M/d/yy H:mm, so the marker is
     * taken into account.
     */
    private static final String[] sDateTimeFormats =
    {
	"h:mm:ss a MMMM d, yy",
	"H:mm:ss MMMM d, yy",
	"h:mm a MMMM d, yy",
	"H:mm MMMM d, yy",
	"MMMM d, yyyy h:mm:ss a",
	"MMMM d, yyyy H:mm:ss",
	"MMMM d, yyyy h:mm a",
	"MMMM d, yyyy H:mm",
	"h:mm:ss a M/d/yy",
	"H:mm:ss M/d/yy",
	"h:mm a M/d/yy",
	"H:mm M/d/yy",
	"M/d/yy h:mm:ss a",
	"M/d/yy H:mm:ss",
	"M/d/yy h:mm a",
	"M/d/yy H:mm",
	"h:mm:ss a M-d-yy",
	"H:mm:ss M-d-yy",
	"h:mm a M-d-yy",
	"H:mm M-d-yy",
	"M-d-yy h:mm:ss a",
	"M-d-yy H:mm:ss",
	"M-d-yy h:mm a",
	"M-d-yy H:mm",
	"h:mm:ss a M.d.yy",
	"H:mm:ss M.d.yy",
	"h:mm a M.d.yy",
	"H:mm M.d.yy",
	"M.d.yy h:mm:ss a",
	"M.d.yy H:mm:ss",
	"M.d.yy h:mm a",
	"M.d.yy H:mm",
	"h:mm:ss a d MMMM, yy",
	"H:mm:ss d MMMM, yy",
	"h:mm a d MMMM, yy",
	"H:mm d MMMM, yy",
	"d MMMM, yy h:mm:ss a",
	"d MMMM, yy H:mm:ss",
	"d MMMM, yy h:mm a",
	"d MMMM, yy H:mm",
	"h:mm:ss a yyyy-M-d",
	"H:mm:ss yyyy-M-d",
	"h:mm a yyyy-M-d",
	"H:mm yyyy-M-d",
	"h:mm:ss a yyyy/M/d",
	"H:mm:ss yyyy/M/d",
	"h:mm a yyyy/M/d",
	"H:mm yyyy/M/d",
	"yyyy-M-d h:mm:ss a",
	"yyyy-M-d H:mm:ss",
	"yyyy-M-d h:mm a",
	"yyyy-M-d H:mm",
	"yyyy/M/d h:mm:ss a",
	"yyyy/M/d H:mm:ss",
	"yyyy/M/d h:mm a",
	"yyyy/M/d H:mm",
	"h:mm:ss a d/M/yy",
	"H:mm:ss d/M/yy",
	"h:mm a d/M/yy",
	"H:mm d/M/yy",
	"d/M/yy h:mm:ss a",
	"d/M/yy H:mm:ss",
	"d/M/yy h:mm a",
	"d/M/yy H:mm",
	"h:mm:ss a d-M-yy",
	"H:mm:ss d-M-yy",
	"h:mm a d-M-yy",
	"H:mm d-M-yy",
	"d-M-yy h:mm:ss a",
	"d-M-yy H:mm:ss",
	"d-M-yy h:mm a",
	"d-M-yy H:mm"
    };


    public NQLDateTime(NQL nql)
    {
	this.nql = nql;
    }

    /**
     * Takes the date string from the nql stack, parses it with the date patterns, and stores month
     * (1 to 12), day and year in the variables named by items 1 to 3. With five items, item 4 also
     * gets the day of week as Calendar numbers it (1 for Sunday to 7 for Saturday); with six
     * items, item 5 also gets the day of year. For 12/25/05 this gives 12, 25, 2005, 1 and 359.
     */
    public void parsedate()
    {
	nql.removeListSeparators();

	String sVarMo = nql.sItem[1];
	String sVarDay = nql.sItem[2];
	String sVarYr = nql.sItem[3];
	String sVarDayOfWeek = null;
	String sVarDayOfYear = null;
	if (nql.nItems == 5 || nql.nItems == 6)
	{
	    sVarDayOfWeek = nql.sItem[4];
	}
	if (nql.nItems == 6)
	{
	    sVarDayOfYear = nql.sItem[5];
	}

	// Read with getString, whereas juliantodate and datetojulian use popString; an empty string is
	// treated as an empty stack.
	String sDate = nql.stack.getString();
	if (sDate.equals(""))
	{
	    nql.reportError("Stack is empty - no date to parse");
	    nql.bFailed = true;
	    return;
	}

	boolean bFound = CheckParseFormat(TYPE_DATE,sDate);

	if (bFound)
	{
	    GregorianCalendar cal = new GregorianCalendar();
	    cal.clear();
	    try
	    {
		cal.setTime(date);
		int nM = cal.get(Calendar.MONTH);
		// Calendar.MONTH counts from 0, so this chain turns it into 1 to 12.
		if (nM == 0)
		    nM = 1;
		else if (nM == 1)
		    nM = 2;
		else if (nM == 2)
		    nM = 3;
		else if (nM == 3)
		    nM = 4;
		else if (nM == 4)
		    nM = 5;
		else if (nM == 5)
		    nM = 6;
		else if (nM == 6)
		    nM = 7;
		else if (nM == 7)
		    nM = 8;
		else if (nM == 8)
		    nM = 9;
		else if (nM == 9)
		    nM = 10;
		else if (nM == 10)
		    nM = 11;
		else if (nM == 11)
		    nM = 12;

		int nD = cal.get(Calendar.DATE);
		int nY = cal.get(Calendar.YEAR);
		int nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		int nDayOfYear = cal.get(Calendar.DAY_OF_YEAR);

		// The variable writes are bracketed by beginAutoDeclare and endAutoDeclare, as in
		// parsetime, parsedatetime and convertdate.
		nql.vars.beginAutoDeclare();

		nql.vars.setVar(sVarMo,(new Integer(nM)).toString());
		nql.vars.setVar(sVarDay, (new Integer(nD)).toString());
		nql.vars.setVar(sVarYr, (new Integer(nY)).toString());

		if (nql.nItems == 5 || nql.nItems == 6)
		    nql.vars.setVar(sVarDayOfWeek, (new Integer(nDayOfWeek)).toString());
		if (nql.nItems == 6)
		    nql.vars.setVar(sVarDayOfYear, (new Integer(nDayOfYear)).toString());

		nql.vars.endAutoDeclare();

		nql.bFailed = false;
	    }
	    catch (Exception e)
	    {
		nql.reportError("Unable to PARSEDATE - date format not recognized.");
		nql.bFailed = true;
	    }
	}
	else
	{
	    nql.reportError("Unable to PARSEDATE - date format not recognized.");
	    nql.bFailed = true;
	}
    }

    /**
     * Same flow as parsedate, but with the time patterns; items 1 to 3 name the hour, minute and
     * second variables. The hour stored is the HOUR_OF_DAY value after the marker rule below.
     */
    public void parsetime()
    {
	nql.removeListSeparators();

	String sVarHr = nql.sItem[1];
	String sVarMin = nql.sItem[2];
	String sVarSec = nql.sItem[3];

	String sDate = nql.stack.getString();
	if (sDate.equals(""))
	{
	    nql.reportError("Stack is empty - no time string to parse");
	    nql.bFailed = true;
	    return;
	}

	boolean bFound = CheckParseFormat(TYPE_TIME,sDate);

	if (bFound)
	{
	    GregorianCalendar cal = new GregorianCalendar();
	    cal.clear();
	    try
	    {
		cal.setTime(date);
		int nH = cal.get(Calendar.HOUR_OF_DAY);

		String sTime = sDate;
		sTime = sTime.toLowerCase();
		// The marker is an 'a' or 'p' right after the minutes or seconds. With a 'p', a parsed hour
		// of 3 becomes 15. With an 'a', 12 becomes 0.
		int nPos = MarkerPos(sTime, 'p');
		if (nPos != -1)
		{
		    if (nH != 12)
		    {
			nH += 12;
		    }
		}
		nPos = MarkerPos(sTime, 'a');
		if (nPos != -1)
		{
		    if (nH == 12)
		    {
			nH = 0;
		    }
		}

		int nM = cal.get(Calendar.MINUTE);
		int nS = cal.get(Calendar.SECOND);

		nql.vars.beginAutoDeclare();

		nql.vars.setVar(sVarHr,nH + "");
		nql.vars.setVar(sVarMin, nM + "");
		nql.vars.setVar(sVarSec, nS + "");

		nql.vars.endAutoDeclare();

		nql.bFailed = false;
	    }
	    catch (Exception e)
	    {
		nql.reportError("Unable to PARSETIME - time format not recognized.");
		nql.bFailed = true;
	    }
	}
	else
	{
	    nql.reportError("Unable to PARSETIME - time format not recognized.");
	    nql.bFailed = true;
	}
    }

    /**
     * Date-time counterpart of parsedate and parsetime, where items 1 to 6 name the month, day,
     * year, hour, minute and second variables. For 12/25/05 3:15 PM, the pattern M/d/yy h:mm a
     * yields 12, 25, 2005, 15, 15 and 0.
     */
    public void parsedatetime()
    {
	nql.removeListSeparators();

	String sVarMo = nql.sItem[1];
	String sVarDay = nql.sItem[2];
	String sVarYr = nql.sItem[3];
	String sVarHr = nql.sItem[4];
	String sVarMin = nql.sItem[5];
	String sVarSec = nql.sItem[6];

	String sDate = nql.stack.getString();
	if (sDate.equals(""))
	{
	    nql.reportError("Stack is empty - no date-time string to parse");
	    nql.bFailed = true;
	    return;
	}

	boolean bFound = CheckParseFormat(TYPE_DATETIME,sDate);

	if (bFound)
	{
	    GregorianCalendar cal = new GregorianCalendar();
	    cal.clear();
	    try
	    {
		cal.setTime(date);
		int nMo = cal.get(Calendar.MONTH);
		switch (nMo)
		{
		    case 0:
			nMo = 1;
			break;
		    case 1:
			nMo = 2;
			break;
		    case 2:
			nMo = 3;
			break;
		    case 3:
			nMo = 4;
			break;
		    case 4:
			nMo = 5;
			break;
		    case 5:
			nMo = 6;
			break;
		    case 6:
			nMo = 7;
			break;
		    case 7:
			nMo = 8;
			break;
		    case 8:
			nMo = 9;
			break;
		    case 9:
			nMo = 10;
			break;
		    case 10:
			nMo = 11;
			break;
		    case 11:
			nMo = 12;
			break;
		}
		int nD = cal.get(Calendar.DATE);
		int nY = cal.get(Calendar.YEAR);
		int nH = cal.get(Calendar.HOUR_OF_DAY);

		String sTime = sDate;
		sTime = sTime.toLowerCase();
		// The patterns with the AM/PM field already give the 24-hour hour, so a 'p' moves only
		// an hour below 12.
		int nPos = MarkerPos(sTime, 'p');
		if (nPos != -1)
		{
		    if (nH < 12)
		    {
			nH += 12;
		    }
		}
		nPos = MarkerPos(sTime, 'a');
		if (nPos != -1)
		{
		    if (nH == 12)
		    {
			nH = 0;
		    }
		}

		int nMin = cal.get(Calendar.MINUTE);
		int nS = cal.get(Calendar.SECOND);

		nql.vars.beginAutoDeclare();

		nql.vars.setVar(sVarMo,nMo + "");
		nql.vars.setVar(sVarDay, nD + "");
		nql.vars.setVar(sVarYr, nY + "");
		nql.vars.setVar(sVarHr, nH + "");
		nql.vars.setVar(sVarMin, nMin + "");
		nql.vars.setVar(sVarSec, nS + "");

		nql.vars.endAutoDeclare();

		nql.bFailed = false;
	    }
	    catch (Exception e)
	    {
		nql.reportError("Unable to PARSEDATETIME - date-time format not recognized.");
		nql.bFailed = true;
	    }
	}
	else
	{
	    nql.reportError("Unable to PARSEDATETIME - date-time format not recognized.");
	    nql.bFailed = true;
	}
    }

    /**
     * Pops a Julian day number and pushes the calendar date it falls on as year-month-day, without
     * zero padding. Numbers from 2299161 upward get the Gregorian century correction; smaller ones
     * are read on the Julian calendar. Traced for 2451545: jalpha is 15, ja is 2451558, jb is
     * 2453082, jc is 6715, jd is 2452653 and je is 14. That gives day 1, month 1 and year 2000, so
     * the result is 2000-1-1.
     */
    public void juliantodate()
    {
	int day = 0;
	int month = 0;
	int year = 0;

	String sDate = nql.stack.popString();
	if (sDate.equals(""))
	{
	    nql.reportError("Stack is empty - no julian date to convert");
	    nql.bFailed = true;
	    return;
	}

	int j = nql.toInt(sDate);

	int ja = j;
	// first julian day of the Gregorian calendar
	int jgreg=2299161;
	int jalpha;

	if(j >= jgreg)
	{
	    // jalpha counts the Gregorian centuries past the base value. ja then adds one day for each
	    // of them and takes away one for every fourth, which follows the leap rule for century
	    // years.
	    jalpha=(int)(((float)(j-1867216)- 0.25)/36524.25);
	    ja=ja+1+jalpha-((int)(0.25*jalpha));
	}
	int jb=ja+1524;
	int jc=(int)(6680.0+((float)(jb-2439870)-122.1)/365.25);
	int jd=(int)(365*jc+0.25*jc);
	int je=(int)((jb-jd)/30.6001);
	day=jb-jd-(int)(30.6001*je);
	// je runs over a year counted from March, so month values 13 and 14 fold back to January and
	// February.
	month=je-1;
	if(month>12)
	{
	    month=month-12;
	}
	year=jc-4715;
	// jc minus 4715 is the year for January and February; months from March on still belong to the
	// year before.
	if(month>2)
	{
	    year--;
	}
	// There is no year 0, so a result of 0 becomes -1 and every earlier year shifts down by one.
	if(year<=0)
	{
	    year--;
	}
	// Output in the 2000-1-1 style still matches the yyyy-M-d pattern, so datetojulian can read it
	// back.
	sDate = "" + year + "-" + month + "-" + day + "";

	nql.stack.pushString(sDate);

	nql.bFailed = false;
    }

    /**
     * Pops a date, parses it with the date patterns, and pushes its Julian day number; it is the
     * inverse of juliantodate. For 2000-1-1, jy is 1999 and jm is 14, so jul = 730134 + 428 + 1 +
     * 1720995 = 2451558. The Gregorian step with ja = 19 then gives 2451558 + 2 - 19 + 4 =
     * 2451545.
     */
    public void datetojulian()
    {
	int nD = 0;
	int nM = 0;
	int nY = 0;
	String sDate = nql.stack.popString();
	if (sDate.equals(""))
	{
	    nql.reportError("Stack is empty - no date to convert to julian");
	    nql.bFailed = true;
	    return;
	}

	boolean bFound = CheckParseFormat(TYPE_DATE,sDate);

	if (bFound)
	{
	    GregorianCalendar cal = new GregorianCalendar();
	    cal.clear();
	    try
	    {
		cal.setTime(date);
		nM = cal.get(Calendar.MONTH);
		switch (nM)
		{
		    case 0:
			nM = 1;
			break;
		    case 1:
			nM = 2;
			break;
		    case 2:
			nM = 3;
			break;
		    case 3:
			nM = 4;
			break;
		    case 4:
			nM = 5;
			break;
		    case 5:
			nM = 6;
			break;
		    case 6:
			nM = 7;
			break;
		    case 7:
			nM = 8;
			break;
		    case 8:
			nM = 9;
			break;
		    case 9:
			nM = 10;
			break;
		    case 10:
			nM = 11;
			break;
		    case 11:
			nM = 12;
			break;
		}
		nD = cal.get(Calendar.DATE);
		nY = cal.get(Calendar.YEAR);
	    }
	    catch (Exception e)
	    {
		nql.reportError("Unable to DATETOJULIAN - date format not recognized.");
		nql.bFailed = true;
		return;
	    }

	    int jy=nY,jm,day=nD;
	    int jul;
	    int ja;

	    // A negative year moves up by one, matching the missing year 0 in juliantodate.
	    if(nY<0)
	    {
		jy++;
	    }
	    // January and February are counted as months 13 and 14 of the previous year, so the leap
	    // day falls at the end of the count.
	    if(nM>2)
	    {
		jm=nM+1;
	    }
	    else
	    {
		jy--;
		jm=nM+13;
	    }
	    jul=(int) (Math.floor(365.25*jy)+Math.floor(30.6001*jm)+day+1720995.0);
	    // Encodes day 15 of month 10 of year 1582 as d + 31 * (m + 12 * y) = 588829. The next test
	    // encodes the input date the same way and applies the correction from that day on.
	    int IGREG = 15+31*(10+12*1582);
	    if(nD+31*(nM+12*nY) >= IGREG)
	    {
		// ja counts the centuries in jy; each one removes a day, except every fourth.
		ja=(int) (0.01*jy);
		jul=jul+2-ja+(int)(0.25*ja);
	    }

	    nql.stack.pushString("" + jul + "");
	    nql.bFailed = false;
	}
	else
	{
	    nql.reportError("Unable to DATETOJULIAN - date format not recognized.");
	    nql.bFailed = true;
	}
    }

    /**
     * Reorders the fields of a date between the universal (year first), us (month first) and euro
     * (day first) layouts, named by items 1 and 2. With three items, the value is popped from the
     * stack and the result is pushed back. With more, the value comes from argument 3 and the
     * result goes to the variable named by the last item.
     */
    public void convertdate()
    {
	String sVarname = "";
	String sValue = "";

	if (nql.nItems > 3)
	    sVarname = nql.sItem[nql.nItems-1];
	nql.reduceExpressions();
	String sSourceType = nql.sItem[1];
	// Lowercased and trimmed, so " US " is accepted.
	sSourceType = sSourceType.toLowerCase();
	sSourceType  = sSourceType.trim();

	String sDestType = nql.sItem[2];
	sDestType  = sDestType.toLowerCase();
	sDestType  = sDestType.trim();

	if (!sSourceType.equals("universal") && !sSourceType.equals("us") && ! sSourceType.equals("euro"))
	{
	    nql.reportError("Cannot CONVERTDATE - 'universal', 'us' or 'euro' source expected");
	    return;
	}

	if (!sDestType.equals("universal") && !sDestType.equals("us") && ! sDestType.equals("euro"))
	{
	    nql.reportError("Cannot CONVERTDATE - 'universal', 'us' or 'euro' source expected");
	    return;
	}

	if (nql.nItems == 3)
	{
	    sValue = nql.stack.popString();
	    sValue = ConvDate(sValue,sSourceType,sDestType);
	    nql.stack.pushString(sValue);
	}
	else // with variable
	{
	    nql.vars.beginAutoDeclare();

	    sValue = nql.argumentValue(3);
	    sValue = ConvDate(sValue,sSourceType,sDestType);
	    nql.vars.setVar(sVarname, sValue);

	    nql.vars.endAutoDeclare();
	}
    }

    /**
     * Gives the current date in the default time zone as zero-padded year-month-day, for example
     * 2005-03-07. It is pushed when the command has no parameters; otherwise it is stored in the
     * variable named by item 1.
     */
    void date()
    {
	Calendar now = Calendar.getInstance(TimeZone.getDefault());
	int nD = now.get(Calendar.DATE);
	int nM = now.get(Calendar.MONTH);
	switch (nM)
	{
	    case 0:
		nM = 1;
		break;
	    case 1:
		nM = 2;
		break;
	    case 2:
		nM = 3;
		break;
	    case 3:
		nM = 4;
		break;
	    case 4:
		nM = 5;
		break;
	    case 5:
		nM = 6;
		break;
	    case 6:
		nM = 7;
		break;
	    case 7:
		nM = 8;
		break;
	    case 8:
		nM = 9;
		break;
	    case 9:
		nM = 10;
		break;
	    case 10:
		nM = 11;
		break;
	    case 11:
		nM = 12;
		break;
	}
	int nY = now.get(Calendar.YEAR);
	String sDay;
	if (nD < 10)
	    sDay = "0" + nD;
	else
	    sDay = nD + "";
	String sMon;
	if (nM < 10)
	    sMon = "0" + nM;
	else
	    sMon = nM + "";
	String sValue = nY + "-" + sMon + "-" + sDay;

	if (nql.nParams == 0)
	    nql.stack.pushString(sValue);
	else
	    nql.vars.setVar(nql.sItem[1],sValue);
    }

    /**
     * Gives the current time as zero-padded 24-hour hh:mm:ss, for example 09:05:03, returned the
     * same way as in date().
     */
    public void time()
    {
	Calendar now = Calendar.getInstance(TimeZone.getDefault());
	int nH = now.get(Calendar.HOUR_OF_DAY);
	int nM = now.get(Calendar.MINUTE);
	int nS = now.get(Calendar.SECOND);
	String sHr;
	if (nH < 10)
	    sHr = "0" + nH;
	else
	    sHr = nH + "";
	String sMin;
	if (nM < 10)
	    sMin = "0" + nM;
	else
	    sMin = nM + "";
	String sSec;
	if (nS < 10)
	    sSec = "0" + nS;
	else
	    sSec = nS + "";
	String sValue = sHr + ":" + sMin + ":" + sSec;

	if (nql.nParams == 0)
	    nql.stack.pushString(sValue);
	else
	    nql.vars.setVar(nql.sItem[1],sValue);
    }

    /**
     * Sets the system clock from a date, time or date-time string. The string is taken from item 1
     * after reduceExpressions, or from the stack when there are no parameters. On Windows it runs
     * the shell's DATE and TIME commands; other systems run /bin/date with an MMDDhhmmYY.ss
     * argument built by the CreateUnixDate helpers.
     */
    public void settime()
    {
	java.lang.String sDate = new java.lang.String();

	boolean bFound = false;
	boolean bIsTime = false;
	boolean bIsDate = false;

	if (nql.nParams > 0)
	{
	    nql.reduceExpressions();
	    sDate = nql.sItem[1];
	}
	else
	    sDate = nql.stack.getString();

	boolean bWindows = false;
	boolean bUnix = false;

	// Any os.name containing "win" counts as Windows; otherwise any name containing "x", such as
	// linux, takes the /bin/date path.
	java.lang.String sSys = java.lang.System.getProperty("os.name");
	sSys = sSys.toLowerCase();
	if (sSys.indexOf("win") != -1)
	    bWindows = true;
	else if (sSys.indexOf("x") != -1)
	    bUnix = true;
	else
	{
	    nql.reportError(new StringBuffer("Unable to SETTIME - no support for os: ").append(sSys).toString());
	    nql.bFailed = true;
	    return;
	}

	String sTimePart = new java.lang.String();
	String sDatePart = new java.lang.String();
	String sUnixDate = new java.lang.String();

	// Date-time is tried before date and time because a match needs only a prefix. Otherwise
	// 12/25/05 3:15 PM would match M/d/yy and lose its time part, and 3:15 PM 12/25/05 would match
	// H:mm a.
	bFound = CheckParseFormat(TYPE_DATETIME,sDate);
	if (!bFound)
	{
	    bFound = CheckParseFormat(TYPE_DATE,sDate);
	    if (!bFound)
	    {
		bFound = CheckParseFormat(TYPE_TIME,sDate);
		if (!bFound)
		{
		    nql.reportError("Unable to SETTIME - invalid date string");
		    nql.bFailed = true;
		    return;
		}
		else
		{
		    if (bWindows)
			sTimePart = TimeToString(sDate);
		    else
			sUnixDate = CreateUnixDateFromTime(sDate);
		    bIsTime = true;
		}
	    }
	    else
	    {
		if (bWindows)
		    sDatePart = DateToString();
		else
		    sUnixDate = CreateUnixDateFromDate();
		bIsDate = true;
	    }
	}
	else
	{
	    // A date-time string builds the /bin/date argument here on every system; on Windows, it is
	    // split into date and time parts below instead.
	    sUnixDate = CreateUnixDateFromDateTime(sDate);
	}

	boolean bTwice = false;
	int nPos = -1;

	if (bWindows)
	{
	    if (!bIsDate && !bIsTime)
	    {
		nPos = sDate.indexOf(':');
		if (nPos == -1)
		{
		    nql.reportError("Unable to SETTIME - invalid date string");
		    nql.bFailed = true;
		    return;
		}
		// Splits at the last space before the first ':'. For "12/25/05 3:15 PM" the date part is
		// "12/25/05" and the time part is "3:15 PM". With the time first, as in "3:15 PM
		// 12/25/05", it splits at the first space that a date follows. Each part is reparsed right
		// before its ToString call, because both helpers read the shared date field.
		String sTemp = sDate.substring(0,nPos);
		nPos = sTemp.lastIndexOf(' ');
		boolean bTimeFirst = (nPos == -1);
		if (bTimeFirst)
		{
		    nPos = sDate.indexOf(' ');
		    while (nPos != -1 && !CheckParseFormat(TYPE_DATE,sDate.substring(nPos+1)))
			nPos = sDate.indexOf(' ',nPos+1);
		}
		if (nPos == -1)
		{
		    nql.reportError("Unable to SETTIME - invalid date string");
		    nql.bFailed = true;
		    return;
		}
		sDatePart = bTimeFirst ? sDate.substring(nPos+1) : sDate.substring(0,nPos);
		bFound = CheckParseFormat(TYPE_DATE,sDatePart);
		sDatePart = DateToString();

		sTimePart = bTimeFirst ? sDate.substring(0,nPos) : sDate.substring(nPos+1);
		bFound = CheckParseFormat(TYPE_TIME,sTimePart);
		sTimePart = TimeToString(sTimePart);

		bTwice = true;
	    }
	}

	String sDrive = new java.lang.String();
	Process p = null;

	if (bWindows)
	{
	    // The drive prefix comes from the home directory path, up to and including its first ':',
	    // for example C: for a home path starting with C:\, and it prefixes the COMMAND.COM path.
	    FileSystemView FileView = FileSystemView.getFileSystemView();
	    File fHome = FileView.getHomeDirectory();
	    sDrive = fHome.getAbsolutePath();
	    nPos = sDrive.indexOf(':');
	    if (nPos == -1)
	    {
		nql.reportError("Unabel to SETTIME - command path not found");
		nql.bFailed = true;
		return;
	    }
	    sDrive = sDrive.substring(0,nPos + 1);
	}

	StringBuffer command1 = new StringBuffer();
	StringBuffer command2 = new StringBuffer();

	// For a date-time string, command1 sets the time and command2 sets the date; the time command
	// is run and waited on first.
	if (bWindows && bTwice)
	{
	    command2.append(sDrive);
	    command2.append("\\COMMAND.COM /C DATE ");
	    command2.append(sDatePart);

	    command1.append(sDrive);
	    command1.append("\\COMMAND.COM /C TIME ");
	    command1.append(sTimePart);
	}
	else if (bWindows)
	{
	    command1.append(sDrive);
	    if (bIsDate)
	    {
		command1.append("\\COMMAND.COM /C DATE ");
		command1.append(sDatePart);
	    }
	    else
	    {
		command1.append("\\COMMAND.COM /C TIME ");
		command1.append(sTimePart);
	    }
	}

	// Local flag for the process result, copied to nql.bFailed at the end.
	boolean bFailed = false;

	if (!bWindows)
	{
	    try
	    {
		// exec splits this string at whitespace, which works because the built argument contains
		// none. The output is read to the end before waitFor, so the child can't stall on a full
		// output pipe.
		String sCommand = new StringBuffer("/bin/date ").append(sUnixDate).toString();
		p = Runtime.getRuntime().exec(sCommand);
		BufferedReader dis = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String s = null;
		int nLineCount = 0;
		for (s = dis.readLine(); s != null; s = dis.readLine())
		{
		    nLineCount++;
		}
		// More than one line of output from /bin/date, or a non-zero exit status, is treated as a
		// failed set.
		if (nLineCount > 1)
		    bFailed = true;
		if (p != null && p.waitFor() != 0)
		    bFailed = true;
		p = null;
	    }
	    catch (IOException ioe)
	    {
		nql.reportError(new StringBuffer("Unable to SETTIME - IOExecption: ").append(ioe.getMessage()).toString());
		nql.bFailed = true;
		p = null;
		return;
	    }
	    catch (Exception e)
	    {
		nql.reportError(new StringBuffer("Unable to SETTIME - Execption: ").append(e.getMessage()).toString());
		nql.bFailed = true;
		p = null;
		return;
	    }
	}
	else
	{
	    try
	    {
		p = Runtime.getRuntime().exec(command1.toString());
		if (bTwice && bFailed == false)
		{
		    try
		    {
			p.waitFor();
		    }
		    catch (java.lang.InterruptedException e)
		    {
		    }

		    p = Runtime.getRuntime().exec(command2.toString());
		}
		if (p != null)
		{
		    try
		    {
			p.waitFor();
		    }
		    catch (java.lang.InterruptedException e)
		    {
		    }
		}
		p = null;
	    }
	    catch (IOException ioe)
	    {
		nql.reportError(new StringBuffer("Unable to SETTIME - Execption: ").append(ioe.getMessage()).toString());
		nql.bFailed = true;
		p = null;
		return;
	    }
	}
	if (bFailed)
	{
	    nql.reportError("Unable to SETTIME - process failed");
	    nql.bFailed = true;
	}
	else
	    nql.bFailed = false;
    }

    public void terminate()
    {
    }

    /**
     * Tries each pattern of the chosen table in order, stops at the first one that parses, and
     * reports whether one did; the parsed value is left in the date field. Parsing is strict, so
     * out-of-range fields such as month 13 fail. Success needs only a leading part of the string,
     * so trailing text is ignored. An nType other than 1, 2 or 3 tries nothing and returns false.
     */
    private boolean CheckParseFormat(int nType, String sDate)
    {
	date = null;
	// One ParsePosition serves all attempts. A failed parse leaves its index at 0, so a non-zero
	// index after a parse means that pattern matched.
	ParsePosition parsePosition = new ParsePosition(0);
	dateParse.setLenient(false);
	int index = 0;
	boolean bFound = false;
	int nLen = 0;
	switch(nType)
	{
	    case 1:
		nLen = sDateFormats.length;
		break;
	    case 2:
		nLen = sTimeFormats.length;
		break;
	    case 3:
		nLen = sDateTimeFormats.length;
		break;
	}
	// Uses the default zone, as do the GregorianCalendar objects the callers build, so the fields
	// read back match the text parsed.
	dateParse.setTimeZone(TimeZone.getDefault());
	while (index < nLen)
	{
	    switch(nType)
	    {
		case 1:
		    dateParse.applyPattern(sDateFormats[index]);
		    break;
		case 2:
		    dateParse.applyPattern(sTimeFormats[index]);
		    break;
		case 3:
		    dateParse.applyPattern(sDateTimeFormats[index]);
		    break;
	    }
	    try
	    {
		date = dateParse.parse(sDate, parsePosition);
		if (parsePosition.getIndex() != 0)
		    bFound = true;
	    }
	    catch (Exception e)
	    {
	    }
	    if (bFound)
		index = nLen;
	    else
		index += 1;
	} // while
	return bFound;
    }

    /**
     * Splits the value at its first and last separator and reassembles the three fields in the
     * destination order, keeping the separator. '-' is used when it appears at least twice, and
     * '/' otherwise; with fewer than two of either, the value is returned unchanged. For
     * 25/12/2005 from euro to universal, the fields are day 25, month 12 and year 2005, so the
     * result is 2005/12/25. Fields are not checked, and any further separators stay inside the
     * middle field.
     */
    private String ConvDate(String sValue, String sSourceType, String sDestType)
    {
	String sThisValue = sValue;

	char cSep = '-';
	int nPos1 = sThisValue.indexOf(cSep);
	int nPos2 = sThisValue.lastIndexOf(cSep);

	if (nPos1 == -1 || nPos2 == -1 || nPos1 == nPos2)
	{
	    cSep = '/';
	    nPos1 = sThisValue.indexOf(cSep);
	    nPos2 = sThisValue.lastIndexOf(cSep);
	}

	if (nPos1 == -1 || nPos2 == -1 || nPos2 <= nPos1)
	{
	    return sThisValue;
	}

	String sMonth = "";
	String sDay = "";
	String sYear = "";

	// input
	if (sSourceType.equals("universal"))
	{
	    sYear = sThisValue.substring(0,nPos1);
	    sMonth = sThisValue.substring(nPos1 + 1, nPos2);
	    sDay = sThisValue.substring(nPos2 +1);
	}
	if (sSourceType.equals("us"))
	{
	    sMonth = sThisValue.substring(0,nPos1);
	    sDay = sThisValue.substring(nPos1 + 1, nPos2);
	    sYear = sThisValue.substring(nPos2 +1);
	}
	if (sSourceType.equals("euro"))
	{
	    sDay = sThisValue.substring(0,nPos1);
	    sMonth = sThisValue.substring(nPos1 + 1, nPos2);
	    sYear = sThisValue.substring(nPos2 +1);
	}

	// output
	if (sDestType.equals("universal"))
	{
	    sThisValue = sYear + cSep + sMonth + cSep + sDay;
	}
	if (sDestType.equals("us"))
	{
	    sThisValue = sMonth + cSep + sDay + cSep + sYear;
	}
	if (sDestType.equals("euro"))
	{
	    sThisValue = sDay + cSep + sMonth + cSep + sYear;
	}

	return sThisValue;
    }

    // Position of an AM/PM marker ("p", "pm", "p.m.", or the same with 'a') right after the
    // minutes or seconds of a lowercased time, or -1. "april 5, 2005 3:00" has none.
    private static int MarkerPos(String sTime, char c)
    {
	java.util.regex.Matcher m = java.util.regex.Pattern.compile(":\\d+\\s*(" + c + ")(m|\\.|\\b)").matcher(sTime);
	return m.find() ? m.start(1) : -1;
    }

    /**
     * Formats the hour, minute and second of the date field as unpadded H:m:s for the shell's TIME
     * command. The same 'p' and 'a' rule as parsetime is applied to sTime first, so 3:05 PM gives
     * 15:5:0. Any exception returns an empty string, because the appends come after every read.
     */
    private String TimeToString(String sTime)
    {
	StringBuffer buff = new StringBuffer();
	GregorianCalendar cal = new GregorianCalendar();
	cal.clear();
	try
	{
	    cal.setTime(date);
	    int nH = cal.get(Calendar.HOUR_OF_DAY);

	    String sLocalTime = sTime;
	    sLocalTime = sLocalTime.toLowerCase();
	    int nPos = MarkerPos(sLocalTime, 'p');
	    if (nPos != -1)
	    {
		if (nH != 12)
		{
		    nH += 12;
		}
	    }
	    nPos = MarkerPos(sLocalTime, 'a');
	    if (nPos != -1)
	    {
		if (nH == 12)
		{
		    nH = 0;
		}
	    }
	    int nM = cal.get(Calendar.MINUTE);
	    int nS = cal.get(Calendar.SECOND);
	    buff.append(nH);
	    buff.append(':');
	    buff.append(nM);
	    buff.append(':');
	    buff.append(nS);
	}
	catch (Exception e)
	{
	}
	return buff.toString();
    }

    /**
     * Formats the date field as unpadded month-day-year for the shell's DATE command, for example
     * 12-25-2005; any exception returns an empty string.
     */
    private String DateToString()
    {
	StringBuffer buff = new StringBuffer();
	GregorianCalendar cal = new GregorianCalendar();
	cal.clear();
	try
	{
	    cal.setTime(date);
	    int nM = cal.get(Calendar.MONTH);
	    switch (nM)
	    {
		case 0:
		    nM = 1;
		    break;
		case 1:
		    nM = 2;
		    break;
		case 2:
		    nM = 3;
		    break;
		case 3:
		    nM = 4;
		    break;
		case 4:
		    nM = 5;
		    break;
		case 5:
		    nM = 6;
		    break;
		case 6:
		    nM = 7;
		    break;
		case 7:
		    nM = 8;
		    break;
		case 8:
		    nM = 9;
		    break;
		case 9:
		    nM = 10;
		    break;
		case 10:
		    nM = 11;
		    break;
		case 11:
		    nM = 12;
		    break;
	    }
	    int nD = cal.get(Calendar.DATE);
	    int nY = cal.get(Calendar.YEAR);
	    buff.append(nM);
	    buff.append('-');
	    buff.append(nD);
	    buff.append('-');
	    buff.append(nY);
	}
	catch (Exception e)
	{
	}
	return buff.toString();
    }

    /**
     * Builds the /bin/date argument MMDDhhmmYY.ss for a time-only input. Hour, minute and second
     * come from the parsed date field, while month, day and year come from the current clock. At
     * 3:15:07 PM, on a day when the clock reads December 25, 2005, the result is 1225151505.07.
     */
    private String CreateUnixDateFromTime(String sTime)
    {
	StringBuffer buff = new StringBuffer();
	GregorianCalendar cal = new GregorianCalendar();
	cal.clear();
	try
	{
	    cal.setTime(date);
	    int nH = cal.get(Calendar.HOUR_OF_DAY);
	    String sLocalTime = sTime;
	    sLocalTime = sLocalTime.toLowerCase();
	    int nPos = MarkerPos(sLocalTime, 'p');
	    if (nPos != -1)
	    {
		if (nH != 12)
		{
		    nH += 12;
		}
	    }
	    nPos = MarkerPos(sLocalTime, 'a');
	    if (nPos != -1)
	    {
		if (nH == 12)
		{
		    nH = 0;
		}
	    }
	    int nM = cal.get(Calendar.MINUTE);
	    int nS = cal.get(Calendar.SECOND);
	    Date now = new Date();
	    // The parsed time has already been read, so cal is reused for the current date.
	    cal.clear();
	    cal.setTime(now);

	    // MMDDhhmm
	    String sM = Integer.toString(cal.get(Calendar.MONTH)+1);
	    if (sM.length() == 1)
		buff.append("0");
	    buff.append(sM);
	    String sD = Integer.toString(cal.get(Calendar.DATE));
	    if (sD.length() == 1)
		buff.append("0");
	    buff.append(sD);
	    if (nH < 10)
		buff.append("0");
	    buff.append(nH);
	    if (nM < 10)
		buff.append("0");
	    buff.append(nM);
	    // YY
	    String sY = Integer.toString(cal.get(Calendar.YEAR));
	    // Keeps the digits after the first two, so 2005 becomes 05.
	    if (sY.length() > 2)
		sY = sY.substring(2);
	    buff.append(sY);

	    buff.append(".");

	    if (nS < 10)
		buff.append("0");
	    buff.append(nS);
	}
	catch (Exception e)
	{
	}
	return buff.toString();
    }

    /**
     * The opposite mix to CreateUnixDateFromTime: month, day and year come from the parsed date,
     * and hour, minute and second from the current clock. So 12/25/05 entered at 09:04:03 gives
     * 1225090405.03.
     */
    private String CreateUnixDateFromDate()
    {
	StringBuffer buff = new StringBuffer();
	String sM = new String();
	GregorianCalendar cal = new GregorianCalendar();
	cal.clear();
	try
	{
	    cal.setTime(date);
	    int nM = cal.get(Calendar.MONTH);
	    switch (nM)
	    {
		case 0:
		    sM = "01";
		    break;
		case 1:
		    sM = "02";
		    break;
		case 2:
		    sM = "03";
		    break;
		case 3:
		    sM = "04";
		    break;
		case 4:
		    sM = "05";
		    break;
		case 5:
		    sM = "06";
		    break;
		case 6:
		    sM = "07";
		    break;
		case 7:
		    sM = "08";
		    break;
		case 8:
		    sM = "09";
		    break;
		case 9:
		    sM = "10";
		    break;
		case 10:
		    sM = "11";
		    break;
		case 11:
		    sM = "12";
		    break;
	    }
	    buff.append(sM);
	    String sD = Integer.toString(cal.get(Calendar.DATE));
	    if (sD.length() == 1)
		buff.append("0");
	    buff.append(sD);

	    Date now = new Date();
	    GregorianCalendar calNow = new GregorianCalendar();
	    calNow.setTime(now);

	    String sH = Integer.toString(calNow.get(Calendar.HOUR_OF_DAY));
	    if (sH.length() == 1)
		buff.append("0");
	    buff.append(sH);
	    String sMin = Integer.toString(calNow.get(Calendar.MINUTE));
	    if (sMin.length() == 1)
		buff.append("0");
	    buff.append(sMin);

	    String sY = Integer.toString(cal.get(Calendar.YEAR));
	    if (sY.length() > 2)
		sY = sY.substring(2);
	    buff.append(sY);

	    buff.append(".");

	    String sS = Integer.toString(calNow.get(Calendar.SECOND));
	    if (sS.length() == 1)
		buff.append("0");
	    buff.append(sS);
	}
	catch (Exception e)
	{
	}
	return buff.toString();
    }

    /**
     * Takes every field from the parsed date-time; sTime is the full input string, which is
     * searched for the marker. For example, 12/25/05 3:15 PM gives 1225151505.00.
     */
    private String CreateUnixDateFromDateTime(String sTime)
    {
	StringBuffer buff = new StringBuffer();
	String sM = new String();
	GregorianCalendar cal = new GregorianCalendar();
	cal.clear();
	try
	{
	    cal.setTime(date);
	    int nMo = cal.get(Calendar.MONTH);
	    switch (nMo)
	    {
		case 0:
		    sM = "01";
		    break;
		case 1:
		    sM = "02";
		    break;
		case 2:
		    sM = "03";
		    break;
		case 3:
		    sM = "04";
		    break;
		case 4:
		    sM = "05";
		    break;
		case 5:
		    sM = "06";
		    break;
		case 6:
		    sM = "07";
		    break;
		case 7:
		    sM = "08";
		    break;
		case 8:
		    sM = "09";
		    break;
		case 9:
		    sM = "10";
		    break;
		case 10:
		    sM = "11";
		    break;
		case 11:
		    sM = "12";
		    break;
	    }
	    buff.append(sM);
	    String sD = Integer.toString(cal.get(Calendar.DATE));
	    if (sD.length() == 1)
		buff.append("0");
	    buff.append(sD);

	    int nH = cal.get(Calendar.HOUR_OF_DAY);
	    String sLocalTime = sTime;
	    sLocalTime = sLocalTime.toLowerCase();
	    int nPos = MarkerPos(sLocalTime, 'p');
	    if (nPos != -1)
	    {
		if (nH < 12)
		{
		    nH += 12;
		}
	    }
	    nPos = MarkerPos(sLocalTime, 'a');
	    if (nPos != -1)
	    {
		if (nH == 12)
		{
		    nH = 0;
		}
	    }
	    int nM = cal.get(Calendar.MINUTE);
	    int nS = cal.get(Calendar.SECOND);
	    if (nH < 10)
		buff.append("0");
	    buff.append(nH);
	    if (nM < 10)
		buff.append("0");
	    buff.append(nM);

	    String sY = Integer.toString(cal.get(Calendar.YEAR));
	    if (sY.length() > 2)
		sY = sY.substring(2);
	    buff.append(sY);

	    buff.append(".");

	    if (nS < 10)
		buff.append("0");
	    buff.append(nS);
	}
	catch (Exception e)
	{
	}
	return buff.toString();
    }
}
