/*
 * Static checks run before SDK operations: each reads the current state of an Rtcc, Call,
 * MeetingPoint, ConferenceModule or User, compares it with the values the caller accepts, and
 * returns true on a match or logs a warning through the supplied Logger and returns false. Only
 * enforcePermissions throws; the other checks report by their return value and leave the caller to
 * decide whether to go on. The class holds no state, so checks can be called in any order. Only
 * enforceRtcc, enforceCall(Logger, Call) and enforceUserStatus test their object for null; the
 * others call into it directly, so a null object there raises NullPointerException instead of a
 * warning.
 */
package net.midanex.sdk.internal;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import net.midanex.sdk.Call;
import net.midanex.sdk.ConferenceModule;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Permission;

public final class Preconditions {


    /**
     * Private so the class is used only through its static methods.
     */
    private Preconditions() {

        // hide constructor
    }


    /**
     * Fails hard when any permission is missing: it logs, shows a long Toast and throws an
     * IllegalStateException built by RtccExceptions. Toast.makeText needs a Looper on the calling
     * thread. With no permissions passed, nothing is checked and it returns normally.
     */
    public static void enforcePermissions(final Logger logger, final Context context, final String feature, final Permission... permissions) {

        // Grant checks run against the application context, while descriptions are read from the
        // context passed in.
        final Context appCtx = context.getApplicationContext();
        // Starts true and only turns false, so the loop keeps going past the first missing
        // permission and the message lists all of them.
        boolean permissionsDeclared = true;
        final StringBuilder builder = new StringBuilder();

        for (final Permission permission : permissions) {
            if (!permission.isGranted(appCtx)) {
                permissionsDeclared = false;
                // Each missing permission adds its own line, such as "\n<value>: <description>";
                // with two of three missing, the message ends in two such lines.
                builder.append("\n").append(permission.value()).append(": ").append(permission.description(context));
            }
        }

        if (!permissionsDeclared) {
            final String message = feature + " requires the following permissions to be declared in [AndroidManifest.xml]:" + builder.toString();
            logger.e(message);
            Toast.makeText(appCtx, message, Toast.LENGTH_LONG).show();
            throw RtccExceptions.newIllegalStateException(message);
        }
    }


    /**
     * The only Rtcc check that tolerates null; the status, background and call checks below call
     * rtcc directly.
     */
    public static boolean enforceRtcc(final Logger logger, final Rtcc rtcc) {

        boolean rtccIsSet = true;

        if (rtcc == null) {
            rtccIsSet = false;
            logger.w("Precondition: Rtcc must not be null");
        }

        return rtccIsSet;
    }


    /**
     * Compares enum constants by identity; a mismatch logs both the expected and the actual
     * status.
     */
    public static boolean enforceRtccStatus(final Logger logger, final Rtcc rtcc, final Rtcc.Status expectedStatus) {

        boolean statusMatches = true;
        final Rtcc.Status currentStatus = rtcc.status();

        if (currentStatus != expectedStatus) {
            statusMatches = false;
            logger.w("Precondition: Rtcc must be [%s] but is [%s]", expectedStatus, currentStatus);
        }

        return statusMatches;
    }


    /**
     * Starts false and becomes true only if the current status equals either accepted value; the
     * three- and four-value overloads below follow the same pattern.
     */
    public static boolean enforceRtccStatus(final Logger logger, final Rtcc rtcc, final Rtcc.Status status1, final Rtcc.Status status2) {

        boolean statusMatches = false;
        final Rtcc.Status currentStatus = rtcc.status();

        if ((currentStatus == status1) || (currentStatus == status2)) {
            statusMatches = true;
        } else {
            logger.w("Precondition: Rtcc must be [%s] or [%s] but is [%s]", status1, status2, currentStatus);
        }

        return statusMatches;
    }


    public static boolean enforceRtccStatus(final Logger logger, final Rtcc rtcc, final Rtcc.Status status1, final Rtcc.Status status2, final Rtcc.Status status3) {

        boolean statusMatches = false;
        final Rtcc.Status currentStatus = rtcc.status();

        if ((currentStatus == status1) || (currentStatus == status2) || (currentStatus == status3)) {
            statusMatches = true;
        } else {
            logger.w("Precondition: Rtcc must be [%s] or [%s] or [%s] but is [%s]", status1, status2, status3, currentStatus);
        }

        return statusMatches;
    }


    public static boolean enforceRtccStatus(final Logger logger, final Rtcc rtcc, final Rtcc.Status status1, final Rtcc.Status status2, final Rtcc.Status status3, final Rtcc.Status status4) {

        boolean statusMatches = false;
        final Rtcc.Status currentStatus = rtcc.status();

        if ((currentStatus == status1) || (currentStatus == status2) || (currentStatus == status3) || (currentStatus == status4)) {
            statusMatches = true;
        } else {
            logger.w("Precondition: Rtcc must be [%s] or [%s] or [%s] or [%s] but is [%s]", status1, status2, status3, status4, currentStatus);
        }

        return statusMatches;
    }


    /**
     * Because the state is a boolean, on a mismatch the actual state is always the opposite of the
     * wanted one, so the message can name both from wantInBackground alone. For example, wanting
     * background while in foreground logs "must be in [background] but is in [foreground]".
     */
    public static boolean enforceBackground(final Logger logger, final Rtcc rtcc, final boolean wantInBackground) {

        boolean stateMatches = true;
        final boolean currentState = rtcc.isInBackground();

        if (currentState != wantInBackground) {
            stateMatches = false;
            logger.w("Precondition: Rtcc must be in [%s] but is in [%s]", wantInBackground ? "background" : "foreground", wantInBackground ? "foreground" : "background");
        }

        return stateMatches;
    }


    /**
     * Passes only when the holder returned by rtcc.call() is empty; enforceCall(Logger, Rtcc) is
     * its exact opposite.
     */
    public static boolean enforceNoCall(final Logger logger, final Rtcc rtcc) {

        boolean callMatches = true;

        if (rtcc.call().get() != null) {
            callMatches = false;
            logger.w("Precondition: A [call] must not exist");
        }

        return callMatches;
    }


    /**
     * Checks only that the reference is non-null; it does not look at the call's status.
     */
    public static boolean enforceCall(final Logger logger, final Call call) {

        boolean callIsSet = true;

        if (call == null) {
            callIsSet = false;
            logger.w("Precondition: A [call] must exist");
        }

        return callIsSet;
    }


    public static boolean enforceCall(final Logger logger, final Rtcc rtcc) {

        boolean callMatches = true;

        if (rtcc.call().get() == null) {
            callMatches = false;
            logger.w("Precondition: A [call] must exist");
        }

        return callMatches;
    }


    /**
     * Single-status form; the overloads after it accept any of two, three or four statuses and
     * warn with the full list when none match.
     */
    public static boolean enforceCallStatus(final Logger logger, final Call call, final Call.Status expectedStatus) {

        boolean statusMatches = true;
        final Call.Status currentStatus = call.status();

        if (currentStatus != expectedStatus) {
            statusMatches = false;
            logger.w("Precondition: The [call] must be [%s] but is [%s]", expectedStatus, currentStatus);
        }

        return statusMatches;
    }


    public static boolean enforceCallStatus(final Logger logger, final Call call, final Call.Status status1, final Call.Status status2) {

        boolean statusMatches = false;
        final Call.Status callStatus = call.status();

        if ((callStatus == status1) || (callStatus == status2)) {
            statusMatches = true;
        } else {
            logger.w("Precondition: The [call] must be [%s] or [%s] but is [%s]", status1, status2, callStatus);
        }

        return statusMatches;
    }


    public static boolean enforceCallStatus(final Logger logger, final Call call, final Call.Status status1, final Call.Status status2, final Call.Status status3) {

        boolean statusMatches = false;
        final Call.Status callStatus = call.status();

        if ((callStatus == status1) || (callStatus == status2) || (callStatus == status3)) {
            statusMatches = true;
        } else {
            logger.w("Precondition: The [call] must be [%s] or [%s] or [%s] but is [%s]", status1, status2, status3, callStatus);
        }

        return statusMatches;
    }


    public static boolean enforceCallStatus(final Logger logger, final Call call, final Call.Status status1, final Call.Status status2, final Call.Status status3, final Call.Status status4) {

        boolean statusMatches = false;
        final Call.Status callStatus = call.status();

        if ((callStatus == status1) || (callStatus == status2) || (callStatus == status3) || (callStatus == status4)) {
            statusMatches = true;
        } else {
            logger.w("Precondition: The [call] must be [%s] or [%s] or [%s] or [%s] but is [%s]", status1, status2, status3, status4, callStatus);
        }

        return statusMatches;
    }


    /**
     * Matching uses isAssignableFrom, so subclasses of any of the three config classes also pass.
     * The tests are tried in order (desktop, Android, web) and stop at the first match; config
     * must not be null.
     */
    public static boolean enforceMeetingPointConfigType(final Logger logger, final MeetingPoint.Config config, final Class<?> configDesktop, final Class<?> configAndroid, final Class<?> configWeb) {

        boolean typeMatches = false;

        if (configDesktop.isAssignableFrom(config.getClass()) || configAndroid.isAssignableFrom(config.getClass()) || configWeb.isAssignableFrom(config.getClass())) {
            typeMatches = true;
        } else {
            logger.w("Precondition: Config must be [%s] or [%s] or [%s] but is [%s]", configDesktop, configAndroid, configWeb, config.getClass().toString());
        }

        return typeMatches;
    }


    /**
     * Same identity comparison as the Rtcc status checks, applied to the meeting point's own
     * status.
     */
    public static boolean enforceMeetingPointStatus(final Logger logger, final MeetingPoint meetingPoint, final MeetingPoint.Status expectedStatus) {

        boolean statusMatches = true;
        final MeetingPoint.Status currentStatus = meetingPoint.status();

        if (currentStatus != expectedStatus) {
            statusMatches = false;
            logger.w("Precondition: MeetingPoint status must be [%s] but is [%s]", expectedStatus, currentStatus);
        }

        return statusMatches;
    }


    public static boolean enforceMeetingPointStatus(final Logger logger, final MeetingPoint meetingPoint, final MeetingPoint.Status status1, final MeetingPoint.Status status2) {

        boolean statusMatches = false;
        final MeetingPoint.Status currentStatus = meetingPoint.status();

        if ((currentStatus == status1) || (currentStatus == status2)) {
            statusMatches = true;
        } else {
            logger.w("Precondition: MeetingPoint status must be [%s] or [%s] but is [%s]", status1, status2, currentStatus);
        }

        return statusMatches;
    }


    public static boolean enforceMeetingPointStatus(final Logger logger, final MeetingPoint meetingPoint, final MeetingPoint.Status status1, final MeetingPoint.Status status2, final MeetingPoint.Status status3) {

        boolean statusMatches = false;
        final MeetingPoint.Status currentStatus = meetingPoint.status();

        if ((currentStatus == status1) || (currentStatus == status2) || (currentStatus == status3)) {
            statusMatches = true;
        } else {
            logger.w("Precondition: MeetingPoint status must be [%s] or [%s] or [%s] but is [%s]", status1, status2, status3, currentStatus);
        }

        return statusMatches;
    }


    public static boolean enforceMeetingPointHost(final Logger logger, final MeetingPoint meetingPoint) {

        boolean currentUserIsHost = true;

        if (!meetingPoint.isHost()) {
            currentUserIsHost = false;
            logger.w("Precondition: User must be [host] of this MeetingPoint");
        }

        return currentUserIsHost;
    }


    /**
     * Attendee means "not host", so any non-host user passes this check.
     */
    public static boolean enforceMeetingPointAttendee(final Logger logger, final MeetingPoint meetingPoint) {

        boolean currentUserIsAttendee = true;

        if (meetingPoint.isHost()) {
            currentUserIsAttendee = false;
            logger.w("Precondition: User must be [attendee] of this MeetingPoint");
        }

        return currentUserIsAttendee;
    }


    /**
     * Reads admin rights through conferenceModule.myself(), which must return a non-null value.
     */
    public static boolean enforceConferenceAdmin(final Logger logger, final ConferenceModule conferenceModule) {

        boolean currentUserIsAdmin = true;

        if (!conferenceModule.myself().isAdmin()) {
            currentUserIsAdmin = false;
            logger.w("Precondition: User must be [admin] of this conference");
        }

        return currentUserIsAdmin;
    }


    /**
     * Unlike most checks here, a null user returns false with its own warning instead of throwing.
     */
    public static boolean enforceUserStatus(final Logger logger, final User user, final User.Status expectedStatus) {

        boolean statusMatches = false;

        if (user == null) {
            logger.w("Precondition: User is null");
        } else {
            final User.Status currentStatus = user.status();
            if (currentStatus == expectedStatus) {
                statusMatches = true;
            } else {
                logger.w("Precondition: User registration status must be [%s] but is [%s]", expectedStatus, currentStatus);
            }
        }

        return statusMatches;
    }


    /**
     * Subtype match through isAssignableFrom; receiver must not be null.
     */
    public static boolean enforceUserType(final Logger logger, final User receiver, final Class<?> userType) {

        boolean typeMatches = true;

        if (!userType.isAssignableFrom(receiver.getClass())) {
            typeMatches = false;
            logger.w("Precondition: User must be [%s] but is [%s]", userType, receiver.getClass().toString());
        }

        return typeMatches;
    }


    public static boolean enforceUserType(final Logger logger, final User receiver, final Class<?> userType1, final Class<?> userType2) {

        boolean typeMatches = false;

        if (userType1.isAssignableFrom(receiver.getClass()) || userType2.isAssignableFrom(receiver.getClass())) {
            typeMatches = true;
        } else {
            logger.w("Precondition: User must be [%s] or [%s] but is [%s]", userType1, userType2, receiver.getClass().toString());
        }

        return typeMatches;
    }


    /**
     * The limit does not depend on orientation: the longer side is compared with 1920 and the
     * shorter with 1080. For example, 1080x1920 becomes w=1920, h=1080 and passes, while 2000x500
     * becomes w=2000 and fails. Zero sizes pass, and any negative value fails.
     */
    public static boolean enforceShareSize(final Logger logger, final int width, final int height) {

        boolean sizeMatches = true;

        if ((width < 0) || (height < 0)) {
            // This message is built with String.format before it reaches the logger; Locale.US
            // keeps the digits in ASCII.
            logger.w(String.format(Locale.US, "Share size width and height must be > 0 but are [%dx%d]", width, height));
            sizeMatches = false;

        } else {

            // Swapping the sides here is what lets portrait and landscape sizes share one limit.
            final int w = Math.max(width, height);
            final int h = Math.min(width, height);
            final int wMax = 1920;
            final int hMax = 1080;

            if ((w > wMax) || (h > hMax)) {
                logger.w("Precondition: Share size must not be above [%dx%d] but is [%dx%d]", wMax, hMax, w, h);
                sizeMatches = false;
            }
        }

        return sizeMatches;
    }


    /**
     * Same algorithm as enforceShareSize, with a 1280x720 limit. For example, 720x1280 passes, and
     * 1300x700 fails because its longer side is over 1280.
     */
    public static boolean enforceVideoSize(final Logger logger, final int width, final int height) {

        boolean sizeMatches = true;

        if ((width < 0) || (height < 0)) {
            logger.w(String.format(Locale.US, "Video size width and height must be > 0 but are [%dx%d]", width, height));
            sizeMatches = false;

        } else {

            final int w = Math.max(width, height);
            final int h = Math.min(width, height);
            final int wMax = 1280;
            final int hMax = 720;

            if ((w > wMax) || (h > hMax)) {
                logger.w("Precondition: Video size must not be above [%dx%d] but is [%dx%d]", wMax, hMax, w, h);
                sizeMatches = false;
            }
        }

        return sizeMatches;
    }
}
