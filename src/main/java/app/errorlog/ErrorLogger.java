/*
 * Turns numbered app events into rows appended to a twelve-column CSV log. A caller passes an
 * EventCode ordinal to postEvent. postEvent wraps it with a weakly held context and either queues
 * it as a Message to handlerCallback on the static looper or, when no looper is set, hands the
 * logger to MessageTask on a new thread. handlerCallback maps the code to a timestamp, a screen
 * id, a message and sometimes an error code, all kept in static fields shared by every event, then
 * builds the row from those fields and appends it with appendLogRow, or with writeCsv for a launch
 * event after a force-close marker is seen. Nothing is logged unless AppDataHelper reports app
 * mode "0".
 */
package app.errorlog;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.CameraSettings;
import app.kadai.scan.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * DESCRIPTION OF METHOD:
 *      + Call ErrorLogger : you will use the code like this:
 *		ErrorLogger.postEvent(YOUR_CONTEXT, ErrorLogger.EventCode.A00.ordinal(), 0, 0);
 *
 *      YOUR_CONTEXT: the context used to resolve the log file path; it is only held through a weak reference
 */
public class ErrorLogger {

    /**
     * Weak so a queued event does not keep the caller's context alive; handleMessage drops the
     * event when the context has been collected by the time it runs.
     */
    public final Reference<Context> contextRef;
    /**
     * Copied into the Message on the looper path; handleMessage reads only what, which must be an
     * EventCode ordinal.
     */
    public final int what, arg1, arg2;

    /**
     * The static fields below are shared by every event: each handled event overwrites some of
     * them and the row is then built from all of them, so a field its case does not set carries
     * the previous event's value into the new row.
     */
    public static String timestamp;
    public static String screenId;
    /**
     * errorCode and subjectCode start as a single space and sheetId and pageNo as empty, the same
     * values appendLogRow restores after each row, so rows without an error get these
     * placeholders.
     */
    public static String errorCode = " ";
    public static String subjectCode = " ";
    public static String pageNo = "";
    public static String sheetId = "";
    public static String eventMessage;

    /**
     * Replaced by AppConstants.deviceTag on every handled event before the row is written; the
     * initial space only lasts until the first event.
     */
    public static String appVersion = " ";
    /**
     * Set to Build.DEVICE right before each row is written.
     */
    public static String deviceModel;

    /**
     * Evaluated once when the class is initialized, so every row carries the id of the thread that
     * first touched ErrorLogger, not the thread that writes the row.
     */
    public static String threadId = "" + Process.myTid();

    /**
     * Refilled from the stored user string "mem_Code" for each row, or empty when none is stored.
     */
    public static String memberCode;

    /**
     * Chooses the delivery path in postEvent: null means each event goes to MessageTask on its own
     * new thread, otherwise events are queued on this looper and handled one at a time in posting
     * order.
     */
    public static Looper looper = null;

    /**
     * Callers pass ordinal() values, so the position of each constant is its event number: BBBB is
     * 0, A0230A to A0235A are 1 to 6, AAA is 7 and A00 is 8. Inserting or reordering constants
     * shifts every later number and remaps events that callers post as plain ints.
     */
    public enum EventCode {
        // Timestamp only
        BBBB,

        // Code A02-3
        A0230A,
        A0231A,
        A0232A,
        A0233A,
        A0234A,
        A0235A,

        // Timestamp only
        AAA,

        // Application is launched
        A00,

        // Code A01
        A011,
        A012,
        A013,
        A014,

        // Code A01-1
        A0111,
        A0112,
        A0113,
        A0114,

        // Code A02'
        A02A4,
        /**
         * A02A4 and A02A5 sit before A021 while A02A1 to A02A3 follow A024; their numbers come
         * from these positions, not from their names.
         */
        A02A5,

        // Code A02
        A021,
        A02111,
        A022,
        A023,
        A024,

        //Code A02'
        A02A1,
        A02A2,
        A02A3,

        // Code A02-1
        A0211,
        A0212,
        A0213,

        // Code A02-2
        A0221,
        A0222,
        A0223,
        A0224,

        // Code A03
        A031,
        A032,
        A033,
        A034,
        A035,

        // Code A03-1
        A0311,
        A0312,
        A0313,
        A0314,
        A0315,

        // Code A03-2
        A0321,
        A0322,
        A0323,
        A0324,
        A0325,

        // Code A04
        A041,
        A042,
        A043,
        A044,
        A045,
        A046,

        // Code A04-1
        A0411,
        A0412,
        A0413,

        // Code A04-2
        A0421,
        A0422,
        A0423,
        A0424,

        // Code A04-3
        A0431,
        A0432,
        A0433,
        A0434,
        A0435,

        // Code A04-4
        A0441,
        A0442,
        A0443,
        A0444,
        A0445,

        // Code A05
        A051,
        A052,
        A053,
        A054,

        // Code A05-1
        A0511,
        A0512,
        A0513,
        A0514,
        A0515,

        // Code A06
        A061,
        A062,
        A063,
        A064,
        A065,
        A066,

        // Code A06-1
        A0611,
        A0612,
        A0613,
        A0614,
        A0615,

        // Code A07
        A071,
        A072,
        A073,
        A074,
        A077,

        // Code A99
        A991,
        A992,
        /**
         * Last constant, ordinal 99 of 100; codes appended after it leave existing numbers
         * unchanged. A new code without a case in handlerCallback falls to default, so its row
         * repeats the previous event's timestamp, screen id and message.
         */
        A993
    };

    /**
     * Cached once because values() returns a new array on every call; handleMessage indexes it
     * with msg.what, so with 100 entries it accepts only 0 to 99.
     */
    public static EventCode[] eventCodes = EventCode.values();

    /**
     * Per-instance callback so it can reach this logger's contextRef. Every exit returns false,
     * which lets the Handler run its own handleMessage afterwards; a plain Handler does nothing
     * there.
     */
    public Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Checked before the try, so a disabled logger also skips the marker check and the
            // write in the finally block; appendLogRow repeats this check for direct callers.
            if(!AppDataHelper.getAppMode().equals("0")){
                return false;
            }
            // Resolved once here because both the force-close marker path and the log file path
            // below need a live context.
            Context applicationContext = contextRef.get();
            // Only the upper bound is tested; a negative what passes, throws inside the try when
            // indexing, and the finally block still writes a row from the previous static values.
            if(msg.what >= eventCodes.length || applicationContext == null){
                return false;
            }
            // Set only by the A00 case; together with retryCount and the force-close marker it
            // picks writeCsv over appendLogRow in the finally block.
            boolean appLaunchedCode = false;
            try {
                // Each case stamps the time and sets the screen id and message; a few also set
                // errorCode or the subject fields. The finally block runs even when a case throws,
                // so a row is attempted for every event that passed the checks above.
                switch (eventCodes[msg.what]) {
                    case A0230A:
                        // A new formatter per event, so no SimpleDateFormat instance is ever
                        // shared; the pattern gives a zero-padded year/month/day and 24-hour time
                        // in the default locale and time zone.
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02-3";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0231A:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02-3";
                        eventMessage = "OK button at dialog is tapped";
                        break;
                    case A0232A:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02-3";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0233A:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02-3";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0234A:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02-3";
                        // ERR0007 and the three subject fields stay set until appendLogRow resets
                        // them after this row is written.
                        errorCode = "ERR0007";
                        // Read when the message is handled, not when postEvent was called, so on
                        // the looper path a later change to these AppConstants values shows up in
                        // the row.
                        subjectCode = AppConstants.userId;
                        sheetId = AppConstants.sheetId;
                        pageNo = AppConstants.pageCode;
                        eventMessage = "OCR misreading error";
                        break;
                    case A0235A:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02-3";
                        // Same reset rule as A0234A; ERR0008 is also logged by A0511.
                        errorCode = "ERR0008";
                        subjectCode = AppConstants.userId;
                        sheetId = AppConstants.sheetId;
                        pageNo = AppConstants.pageCode;
                        eventMessage = "Subject code not exists error";
                        break;
                    // These two update only the timestamp; screen id, message and any error fields
                    // stay as the previous event left them, so the row repeats them with a new
                    // time.
                    case BBBB:
                    case AAA:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        break;
                    case A00:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        // Set to empty rather than left alone, so the launch row does not inherit
                        // a screen id from an earlier event.
                        screenId = "";
                        eventMessage = "Application is launched";
                        // Marks the launch so the finally block can send it through writeCsv when
                        // a force-close marker is found.
                        appLaunchedCode = true;
                        break;
                    case A011:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A01";
                        eventMessage = "Screen is displayed";
                        break;
                    case A012:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A01";
                        eventMessage = "Login button is tapped";
                        break;
                    case A013:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A01";
                        eventMessage = "Back button is tapped";
                        break;
                    case A014:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A01";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0111:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A01-1";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0112:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A01-1";
                        eventMessage = "Cancel button is tapped";
                        break;
                    case A0113:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A01-1";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0114:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A01-1";
                        eventMessage = "Home button is tapped";
                        break;
                    case A02A4:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02'";
                        eventMessage = "Home button is tapped";
                        break;
                    case A02A5:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02'";
                        eventMessage = "Back button is tapped";
                        break;
                    case A021:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02";
                        eventMessage = "Screen is displayed";
                        break;
                    // Declared in the A02 group but logged with screen id A02-1.
                    case A02111:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02-1";
                        eventMessage = "Detect answer paper error";
                        break;
                    case A022:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02";
                        eventMessage = "Cancel button is tapped";
                        break;
                    case A023:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02";
                        eventMessage = "Back button is tapped";
                        break;
                    case A024:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02";
                        eventMessage = "Home button is tapped";
                        break;
                    case A02A1:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02'";
                        eventMessage = "Screen is displayed";
                        break;
                    case A02A2:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02'";
                        eventMessage = "Take photo mode is changed";
                        break;
                    case A02A3:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02'";
                        // The label is read at handling time and appended after a space; a null
                        // label makes the message end in "null", since string concatenation prints
                        // null that way.
                        eventMessage = "Photo is taken " + AppDataHelper.cameraModeLabel;
                        break;
                    case A0211:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02-1";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0212:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02-1";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0213:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02-1";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0221:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02-2";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0222:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02-2";
                        eventMessage = "Retake button at dialog is tapped";
                        break;
                    case A0223:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02-2";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0224:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A02-2";
                        eventMessage = "Home button is tapped";
                        break;
                    case A031:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03";
                        // Exactly 0.0 selects the template-matching text; any other value, for
                        // example 0.5, gives the Haar-like text.
                        eventMessage = (AppConstants.scaleFactor == 0.0) ?
                                "Screen is displayed (Template Matching)"
                                : "Screen is displayed (Haar-Like Method)";
                        break;
                    case A032:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03";
                        eventMessage = "Retake button is tapped";
                        break;
                    case A033:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03";
                        eventMessage = "OK button is tapped";
                        break;
                    case A034:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03";
                        eventMessage = "Back button is tapped";
                        break;
                    case A035:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0311:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03-1";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0312:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03-1";
                        eventMessage = "OK button at comfirm dialog is tapped";
                        break;
                    case A0313:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03-1";
                        eventMessage = "Cancel button at comfirm dialog is tapped";
                        break;
                    case A0314:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03-1";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0315:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03-1";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0321:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03-2";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0322:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03-2";
                        eventMessage = "Submit button at chose process dialog is tapped";
                        break;
                    case A0323:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03-2";
                        eventMessage = "Take next photo button at chose process dialog is tapped";
                        break;
                    case A0324:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03-2";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0325:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A03-2";
                        eventMessage = "Home button is tapped";
                        break;
                    case A041:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04";
                        eventMessage = "Screen is displayed";
                        break;
                    case A042:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04";
                        eventMessage = "Take next photo button is tapped";
                        break;
                    case A043:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04";
                        eventMessage = "Submit button is tapped";
                        break;
                    case A044:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04";
                        eventMessage = "Answer paper name tapped and hold";
                        break;
                    case A045:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04";
                        eventMessage = "Back button is tapped";
                        break;
                    case A046:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0411:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-1";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0412:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-1";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0413:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-1";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0421:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-2";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0422:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-2";
                        eventMessage = "Close button is tapped";
                        break;
                    case A0423:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-2";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0424:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-2";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0431:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-3";
                        // Set when the screen is shown; once appendLogRow writes this row it
                        // clears the code, so the later A04-3 button events carry the placeholder
                        // instead.
                        errorCode = "ERR0002";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0432:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-3";
                        eventMessage = "Resend button at dialog is tapped";
                        break;
                    case A0433:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-3";
                        eventMessage = "End button at dialog is tapped";
                        break;
                    case A0434:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-3";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0435:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-3";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0441:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-4";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0442:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-4";
                        eventMessage = "OK button at confirm dialog is tapped";
                        break;
                    case A0443:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-4";
                        eventMessage = "Cancel button at confirm dialog is tapped";
                        break;
                    case A0444:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-4";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0445:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A04-4";
                        eventMessage = "Home button is tapped";
                        break;
                    case A051:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A05";
                        // A051 and A0234A both log ERR0007; only A0234A also fills subject, sheet
                        // and page, so here those columns keep whatever they currently hold,
                        // normally the placeholders.
                        errorCode = "ERR0007";
                        eventMessage = "Screen is displayed";
                        break;
                    case A052:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A05";
                        eventMessage = "Fix complete button is tapped";
                        break;
                    case A053:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A05";
                        eventMessage = "Back button is tapped";
                        break;
                    case A054:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A05";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0511:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A05-1";
                        // Like A051, only the error code is set on display; ERR0008 is shared with
                        // A0235A.
                        errorCode = "ERR0008";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0512:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A05-1";
                        eventMessage = "Retake button at dialog is tapped";
                        break;
                    case A0513:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A05-1";
                        eventMessage = "ReEnter button at dialog is tapped";
                        break;
                    case A0514:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A05-1";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0515:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A05-1";
                        eventMessage = "Home button is tapped";
                        break;
                    case A061:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A06";
                        eventMessage = "Screen is displayed";
                        break;
                    case A062:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A06";
                        eventMessage = "User name tapped";
                        break;
                    case A063:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A06";
                        eventMessage = "User name tapped and hold";
                        break;
                    case A064:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A06";
                        eventMessage = "Add user button is tapped";
                        break;
                    case A065:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A06";
                        eventMessage = "Back button is tapped";
                        break;
                    case A066:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A06";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0611:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A06-1";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0612:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A06-1";
                        eventMessage = "OK button at confirm dialog is tapped";
                        break;
                    case A0613:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A06-1";
                        eventMessage = "Cancel button at confirm dialog is tapped";
                        break;
                    case A0614:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A06-1";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0615:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A06-1";
                        eventMessage = "Home button is tapped";
                        break;
                    case A071:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A07";
                        eventMessage = "Screen is displayed";
                        break;
                    case A072:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A07";
                        eventMessage = "Close button is tapped";
                        break;
                    case A073:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A07";
                        eventMessage = "Back button is tapped";
                        break;
                    case A074:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A07";
                        eventMessage = "Home button is tapped";
                        break;
                    case A077:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A07";
                        // A077 is the only A07 code with an error code; it reuses ERR0002, which
                        // A0431 also sets.
                        errorCode = "ERR0002";
                        eventMessage = "Network error";
                        break;
                    case A991:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A99";
                        eventMessage = "Screen is displayed";
                        break;
                    case A992:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A99";
                        eventMessage = "Back button is tapped";
                        break;
                    case A993:
                        timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        screenId = "A99";
                        eventMessage = "Home button is tapped";
                        break;
                    // Not reached for the constants declared above, since each has its own case; a
                    // constant without a case lands here and leaves every field unchanged, the
                    // timestamp included.
                    default:
                        break;
                }
            } catch (Exception e) {
                // Printed and swallowed so the finally block still writes the row; nothing
                // propagates to the Handler or the caller.
                e.printStackTrace();
            } finally {
                try {
                    // Looked up for each row, so a change to the stored member code between events
                    // shows up; a null lookup becomes an empty column.
                    memberCode = (AppDataHelper.getUserString("mem_Code") != null) ?
                            AppDataHelper.getUserString("mem_Code") : "";
                    // true when the force-close marker file exists and does not hold "1"
                    boolean isForceClose = new File(FileUtil.getFilePath(
                            applicationContext, ".checkForceClose.txt")).exists()
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && FileUtil.isStorageMounted() && !("1".equals(
                            FileUtil.readFirstLine(FileUtil.getFilePath(
                            applicationContext, ".checkForceClose.txt"))));
                    // Refreshed for every row from AppConstants.deviceTag, so the App Ver column
                    // holds that tag.
                    appVersion = AppConstants.deviceTag;
                    // The isForceClose operands short-circuit in order, so the marker's first line
                    // is read only when the file exists, the API level is 23 or higher and storage
                    // is mounted; below API 23 it is always false. Example: A00 with retryCount 0
                    // and a marker whose first line is "0" on API 23 or higher takes writeCsv. The
                    // same launch with a first line of "1", no marker, or retryCount 1 takes
                    // appendLogRow.
                    if (appLaunchedCode && AppConstants.retryCount == 0 && isForceClose) {
                        // Both branches refresh the camera settings and set deviceModel before
                        // writing, so the two paths differ only in the writer used.
                        CameraSettings.refresh();
                        deviceModel = Build.DEVICE;
                        // This path skips the app-mode recheck and does not reset errorCode,
                        // subjectCode, sheetId or pageNo, so those carry over to the next event;
                        // the Device ID column is written as "<UNKNOWN>" on both paths.
                        appendLogRowSafe(applicationContext, timestamp,
                                appVersion, deviceModel, "<UNKNOWN>", threadId, memberCode, screenId,
                                errorCode, subjectCode, sheetId, pageNo, eventMessage);
                    } else {
                        CameraSettings.refresh();
                        deviceModel = Build.DEVICE;
                        // appendLogRow clears the error and subject fields after writing, so the
                        // next event starts from placeholders unless its own case sets them.
                        appendLogRow(applicationContext, timestamp, appVersion, deviceModel,
                                "<UNKNOWN>", threadId, memberCode, screenId,
                                errorCode, subjectCode, sheetId, pageNo, eventMessage);
                    }
                } catch (Exception e) {
                    // Failures while building or writing the row are only printed; the event is
                    // lost and the handler still returns false.
                    e.printStackTrace();
                }
            }
            return false;
        }
    };

    /**
     * Returns right after queuing the message or starting the thread; the row is written later, so
     * the caller cannot tell whether it was logged. arg1 and arg2 are carried along, but the
     * callback does not read them.
     */
    public static void postEvent(Context context, int eventCode, int arg1, int arg2) {
        ErrorLogger errorLogger = new ErrorLogger(context, eventCode, arg1, arg2);
        if (looper == null) {
            // MessageTask receives the whole logger, including its callback and its weak context.
            new Thread(new MessageTask(errorLogger)).start();
        } else {
            // A new Handler for each event, but all are bound to the same looper and its message
            // queue, so events are still handled in order on that thread, each with its own
            // logger's callback.
            Handler handler = new Handler(looper, errorLogger.handlerCallback);
            // obtainMessage takes a pooled Message already targeted at this handler; what carries
            // the event ordinal.
            Message message = handler.obtainMessage(errorLogger.what, errorLogger.arg1, errorLogger.arg2);
            handler.sendMessage(message);
        }
    }

    /**
     * Keeps only a weak reference to context; what, arg1 and arg2 are fixed for the logger's
     * lifetime.
     */
    public ErrorLogger(Context context, int event, int arg1, int arg2) {
        super();
        this.contextRef = new WeakReference<>(context);
        this.what = event;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * Wraps writeCsv so an IOException from the write is printed rather than passed to the caller.
     */
    public static void appendLogRowSafe(Context context, String timestamp, String appVersion, String deviceModel, String deviceId,
                            String threadId, String memberCode, String screenId, String errorCode, String subjectCode, String sheetId, String pageNo, String eventMessage) {
        try {
            writeCsv(context, timestamp, appVersion, deviceModel, deviceId, threadId, memberCode, screenId, errorCode, subjectCode, sheetId, pageNo, eventMessage);
        } catch ( IOException ioException ) {
            ioException.printStackTrace();
        }
    }

    /**
     * Builds the header and row with String.format and appends them through a FileWriter. Values
     * go in as-is without quoting, so each must be free of commas and newlines to keep twelve
     * columns; a null value is written as the text "null". An IOException is thrown to the caller.
     */
    public static void writeCsv(Context context, String timestamp, String appVersion, String deviceModel, String deviceId,
                                 String threadId, String memberCode, String screenId, String errorCode, String subjectCode, String sheetId, String pageNo, String eventMessage) throws IOException {
        // Below API 23 the mount check is skipped and the write is always attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !FileUtil.isStorageMounted()) {//sd card ko mount na ho to return gardeko ho file banaune watti
            return;
        }
        // Column names in the same order as bodyText and as the header appendLogRow writes, so
        // both writers produce one layout in the shared file.
        String headerText = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", "Timestamp", "App Ver", "Android device", "Device ID", "Thread ID", "Member Number",
                "Screen ID", "Error Code", "Subject code", "Sheet ID", "Page No", "Event Message");

        // Twelve %s slots for twelve values; every row ends with "\n".
        String bodyText = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", timestamp, appVersion, deviceModel, deviceId, threadId, memberCode,
                screenId, errorCode, subjectCode, sheetId, pageNo, eventMessage);
        // Same path as appendLogRow, so both writers append to the same file.
        String fPath = FileUtil.getFilePath(
                context, File.separator + "ErrorLog" + File.separator + "errorLog.csv");
        // Must be checked before the FileWriter is created, since opening in append mode creates
        // the file and the header test would then always see it present.
        boolean bPrevFileExists = new File(fPath).exists();
        // The true flag opens in append mode, so earlier rows are kept.
        FileWriter filewriter = new FileWriter(fPath, true);
        if (!bPrevFileExists) {
            filewriter.write(headerText);
        }
        // The row follows the optional header; flush and close push both to the file before the
        // method returns.
        filewriter.write(bodyText);
        filewriter.flush();
        filewriter.close();
    }

    /**
     * Writes the header on first use and then one record through CsvWriter with a comma delimiter.
     * The finally block resets the error and subject fields whether the write succeeds or throws
     * an IOException, which is printed rather than thrown.
     */
    public static void appendLogRow(Context context, String timestamp, String appVersion, String deviceModel, String deviceId,
                                     String threadId, String memberCode, String screenId, String errorCode, String subjectCode, String sheetId, String pageNo, String eventMessage) {
        // Rechecked because this method is public and static and can be called without going
        // through handleMessage.
        if(!AppDataHelper.getAppMode().equals("0")) {
            return;
        }
        // These early returns come before the try, so on these paths the error and subject fields
        // are not reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !FileUtil.isStorageMounted()) {
            return;
        }
        String fPath = FileUtil.getFilePath(
                context, File.separator + "ErrorLog" + File.separator + "errorLog.csv");
        // Read before the writer is opened, because opening the FileWriter in append mode creates
        // the file and would hide the first-use case.
        boolean bPrevFileExists = new File(fPath).exists();
        CsvWriter cwriter = null;
        try {
            // Wraps an appending FileWriter with ',' as the delimiter, the same separator writeCsv
            // uses.
            cwriter = new CsvWriter(new FileWriter(fPath, true), ',');
            // Header only for a file that did not exist yet; appending to an existing log adds
            // just the data record.
            if (!bPrevFileExists) {
                cwriter.writeField("Timestamp");
                cwriter.writeField("App Ver");
                cwriter.writeField("Android device");
                cwriter.writeField("Device ID");
                cwriter.writeField("Thread ID");
                cwriter.writeField("Member Number");
                cwriter.writeField("Screen ID");
                cwriter.writeField("Error Code");
                cwriter.writeField("Subject code");
                cwriter.writeField("Sheet ID");
                cwriter.writeField("Page No");
                cwriter.writeField("Event Message");

                // endRecord ends the header line before the data fields start.
                cwriter.endRecord();
            }
            // Same twelve columns in the same order as the header above and as writeCsv.
            cwriter.writeField(timestamp);
            cwriter.writeField(appVersion);
            cwriter.writeField(deviceModel);
            cwriter.writeField(deviceId);
            cwriter.writeField(threadId);
            cwriter.writeField(memberCode);
            cwriter.writeField(screenId);
            cwriter.writeField(errorCode);
            cwriter.writeField(subjectCode);
            cwriter.writeField(sheetId);
            cwriter.writeField(pageNo);
            cwriter.writeField(eventMessage);

            cwriter.endRecord();
            // The closed flag guards against a second close; it is set right after close(true)
            // returns.
            if (!cwriter.closed) {
                cwriter.close(true);
                cwriter.closed = true;
            }
        } catch (IOException e) {
            // Printed only; the event row is lost but the caller continues.
            e.printStackTrace();
        } finally {
            // Runs on success and on IOException, restoring the initial placeholders so an error
            // code or subject from this event does not leak into the next row.
            ErrorLogger.errorCode = " ";
            ErrorLogger.subjectCode = " ";
            ErrorLogger.sheetId = "";
            ErrorLogger.pageNo = "";
        }
    }
}
