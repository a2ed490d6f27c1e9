/*
 * Static helpers for an Android SDK. They clean caller input, describe the device, the app and the
 * network for reporting, dump OkHttp requests and responses as text, and diagnose how native
 * libraries are packaged across ABIs. Device and app facts come from Build, PackageManager and
 * system services, reached through the Context each caller passes in. The class keeps no state of
 * its own, and the only value it persists is the install id in the default SharedPreferences.
 * Results meant for the log are laid out as text tables by FlipTable.
 */
package net.midanex.sdk.internal.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.midanex.sdk.BuildConfig;
import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

public final class Utils {

    private static final String TAG = "Rtcc";

    /**
     * The private constructor keeps this helper class from being instantiated.
     */
    private Utils() {
        //NOP
    }

    /**
     * @param uids the uids to consolidate
     * @param logger the logger for invalid uid reporting
     * @return The sanitized uids as array, this array contains only valid and unique uids
     */
    public static String[] consolidateUidInput(String[] uids, Logger logger) {
        // A null input gives a null result rather than an empty array, so callers must handle
        // null.
        String[] finalUids = null;

        if (uids != null) {
            // A set drops duplicate uids, so the result's order follows HashSet iteration, not
            // input order. For example, {"a", "a", "b"} with every uid valid yields two entries.
            Set<String> uidSet = new HashSet<String>(4);
            for (String uid : uids) {
                if (Input.UID.isValid(uid)) {
                    uidSet.add(uid);
                } else {
                    // Invalid entries are logged and dropped instead of failing the whole call.
                    logger.e("[uid] must be [%s] but is [%s]", Input.UID, uid);
                }

            }
            finalUids = uidSet.toArray(new String[uidSet.size()]);
        }

        return finalUids;
    }

    public static boolean isVarargsNullOrEmpty(String... varargs) {
        // Also treats a single null element as empty, which is what a call passing one null String
        // produces.
        return (varargs == null) || (varargs.length == 0) || (varargs.length == 1 && varargs[0] == null);
    }

    public static void printVersion() {
        // Builds five name/value rows and writes them to the info log under a two-column header
        // table.
        final String[][] nameValueTable = new String[5][];
        nameValueTable[0] = new String[] {"Type",     "release"};
        nameValueTable[1] = new String[] {"Version",  "1.8.0 (0)"};
        nameValueTable[2] = new String[] {"Code",     String.valueOf(BuildConfig.VERSION_CODE)};
        nameValueTable[3] = new String[] {"Date",     "2017-08-28 12:23:44 UTC"};
        nameValueTable[4] = new String[] {"Git",      "#1bbccf6"};
        Log.i(TAG,"\n"+FlipTable.of(new String[]{"Rtcc", " © 2017 Example Corp "}, nameValueTable));
    }

    public static String os() {
        return Build.VERSION.RELEASE;
    }

    public static int api() {
        return Build.VERSION.SDK_INT;
    }

    public static String hardware() {
        return deviceName();
    }

    public static String version(Context context) {
        // Joins fixed SDK identifiers with the host app's versionName and versionCode, separated
        // by ':'. Either app part is "?" when the package lookup fails.
        return "1.8.0:1bbccf6|1044|"+appVersionName(context)+":"+appVersionCode(context);
    }

    public static String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive and avoids repeating the manufacturer. Manufacturer
        // "lge" with model "Nexus 5" gives "Lge Nexus 5", while manufacturer "acme" with model
        // "acme X1" gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String capitalize(String s) {
        // Null or empty input yields an empty string, never null.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character is changed; the rest of the string is left as it is.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String packageName(Context context) {
        return context.getPackageName();
    }

    public static String appVersion(Context context) {
        return appVersionName(context)+"-"+appVersionCode(context);
    }

    public static String appVersionCode(Context context) {
        String packageName = context.getPackageName();
        String versionCode = "?";
        try {
            // Any exception from the package lookup is logged, and "?" is returned in place of a
            // number.
            versionCode = Integer.toString(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (Exception e) {
            Log.w("PackageManager", "Failed to get version code.", e);
        }
        return versionCode;
    }

    public static String appVersionName(Context context) {
        String packageName = context.getPackageName();
        String version = "?";
        try {
            // Same fallback as the version code: failures are logged and "?" is returned.
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            Log.w("PackageManager", "Failed to get version number.", e);
        }
        return version;
    }

    public static String getLocalIp(Logger logger) {
        Inet4Address wifi = null;
        Inet4Address mobile = null;

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            // Every address on every named interface is visited. When several IPv4 addresses match
            // one kind, the last one seen wins.
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                String name = iface.getName();
                if (!TextUtils.isEmpty(name)) {
                    Enumeration<InetAddress> addresses = iface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        if (address instanceof Inet4Address) {
                            // The interface name prefix decides the kind: "wlan" counts as Wi-Fi
                            // and "rmnet" as mobile. All other interfaces are ignored.
                            if (name.startsWith("wlan")) {
                                wifi = (Inet4Address) address;
                            } else if (name.startsWith("rmnet")) {
                                mobile = (Inet4Address) address;
                            }
                        }
                    }
                }
            }

        } catch (SocketException e) {
            // If enumeration fails, addresses found before the failure are still used below.
            logger.e("getLocalIp()", e);
        }

        // Wi-Fi is preferred over mobile. The loopback address is returned when neither was found.
        if (wifi != null) {
            return wifi.getHostAddress();
        }

        if (mobile != null) {
            return mobile.getHostAddress();
        }

        return "127.0.0.1";
    }

    /**
     * This method will get an int value between [0 - 46655] (0 to ZZZ in 36 base).
     * It will be uniquely generated for the installation (i.e: install/uninstall/reinstall)
     *
     * @return A random number
     */
    @SuppressLint("TrulyRandom")
    public static int installId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 is the default that marks a missing value.
        int id = prefs.getInt("ID", -1);

        // Missing values and stored values outside 0..46655 are both regenerated. 46656 is 36^3,
        // the count of three-digit base-36 values.
        if (id < 0 || id >= 46656) {
            SecureRandom random = new SecureRandom();
            id = random.nextInt(46656);

            // apply() writes the preference in the background, so later calls read the same id.
            prefs.edit().putInt("ID", id).apply();
        }

        return id;
    }

    public static int findDeviceType(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        final DisplayMetrics displayMetrics;


        // getRealMetrics is only available from Jelly Bean MR1, so older releases use the
        // resources' display metrics instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayMetrics = context.getResources().getDisplayMetrics();
        } else {
            displayMetrics = new DisplayMetrics();
            defaultDisplay.getRealMetrics(displayMetrics);
        }

        final int widthPixels = displayMetrics.widthPixels;
        final int heightPixels = displayMetrics.heightPixels;
        final float density = displayMetrics.density;
        final float widthDp = widthPixels / density;
        final float heightDp = heightPixels / density;
        // The smaller dp side decides the type. 1080x1920 px at density 3.0 is 360x640 dp, so
        // smallest width 360 gives PHONE. 1600x2560 px at density 2.0 is 800x1280 dp, so 800 gives
        // TABLET.
        final float smallestWidth = Math.min(widthDp, heightDp);

        int result;

        if (smallestWidth >= 720) {
            // Device smallestWidth is >= 720dp
            result = Constants.DeviceType.TABLET.code();
        } else if (smallestWidth >= 600) {
            // Device smallestWidth is >= 600dp
            result = Constants.DeviceType.TABLET.code();
        } else {
            // Device smallestWidth is < 600dp
            result = Constants.DeviceType.PHONE.code();
        }

        return result;
    }

    public static void debugProxy() {
        // Asks the default ProxySelector which proxies it would use for one fixed HTTPS URI, then
        // logs them at debug level.
        final ProxySelector selector = ProxySelector.getDefault();
        final List<? extends Proxy> proxies = selector.select(URI.create("https://www.google.com"));

        StringBuilder sb = new StringBuilder();
        for (Proxy proxy : proxies) {
            SocketAddress addr = proxy.address();
            // A proxy with no address is reported as a direct connection.
            if (addr == null) {
                sb.append("Direct connection\n");
            } else {
                sb.append(proxy.toString());
                if (addr instanceof InetSocketAddress) {
                    InetSocketAddress inetAddress = (InetSocketAddress) addr;

                    sb.append(' ').append(inetAddress.getHostName()).append(':').append(inetAddress.getPort());

                    // An unresolved address has no IP to print, so it is only flagged.
                    if (inetAddress.isUnresolved()) {
                        sb.append(" [unresolved]");
                    } else {
                        InetAddress address = inetAddress.getAddress();
                        sb.append(" [").append(address.getHostAddress()).append(']');
                    }
                }
                sb.append('\n');
            }
        }
        Log.d("ProxyDebug", sb.toString());
    }

    public static String networkCarrier(Context context){
        return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    public static NetworkType networkType(Context context) {
        // Without ACCESS_NETWORK_STATE the connectivity service is not queried, and UNKNOWN is
        // returned at once.
        boolean hasPermission = context.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            return NetworkType.UNKNOWN;
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // No active network, or one that is not connected, also reports UNKNOWN.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return NetworkType.UNKNOWN;
        }

        switch (activeNetworkInfo.getType()) {
            // WiMAX and Ethernet are reported as WIFI, so WIFI means any non-cellular link handled
            // here.
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.WIFI;

            case ConnectivityManager.TYPE_MOBILE:
                final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                // Raw ints are matched, with the constant names kept in comments. Any mobile
                // subtype not listed falls through to UNKNOWN.
                switch (telephonyManager.getNetworkType()) {
                    //2G
                    case 1: // TelephonyManager.NETWORK_TYPE_GPRS;
                    case 2: // TelephonyManager.NETWORK_TYPE_EDGE;
                    case 4: // TelephonyManager.NETWORK_TYPE_CDMA;
                    case 7: // TelephonyManager.NETWORK_TYPE_1xRTT;
                    case 11: // TelephonyManager.NETWORK_TYPE_IDEN;
                    case 16: // TelephonyManager.NETWORK_TYPE_GSM;
                        return NetworkType.MOBILE_2G;
                    //3G
                    case 3: // TelephonyManager.NETWORK_TYPE_UMTS;
                    case 5: // TelephonyManager.NETWORK_TYPE_EVDO_0;
                    case 6: // TelephonyManager.NETWORK_TYPE_EVDO_A;
                    case 8: // TelephonyManager.NETWORK_TYPE_HSDPA;
                    case 9: // TelephonyManager.NETWORK_TYPE_HSUPA;
                    case 10: // TelephonyManager.NETWORK_TYPE_HSPA;
                    case 12: // TelephonyManager.NETWORK_TYPE_EVDO_B;
                    case 14: // TelephonyManager.NETWORK_TYPE_EHRPD;
                    case 15: // TelephonyManager.NETWORK_TYPE_HSPAP;
                    case 17: // TelephonyManager.NETWORK_TYPE_TD_SCDMA
                        return NetworkType.MOBILE_3G;
                    //4G
                    case 13: // TelephonyManager.NETWORK_TYPE_LTE;
                    case 18: // TelephonyManager.NETWORK_TYPE_IWLAN;
                        return NetworkType.MOBILE_4G;
                    default:
                        break;
                }
                // Unmatched mobile subtypes reach this break and end at the UNKNOWN return below.
                break;

            default:
                break;
        }

        return NetworkType.UNKNOWN;
    }

    public static boolean hasSystemFeature(Context context, String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    public static String dumpRequest(Request request) {

        // The content type is printed as null when there is no body. The tag is shown only when it
        // is not the request object itself.
        RequestBody body = request.body();
        return "Request:" +
                "\n\tmethod=" + request.method() +
                "\n\turl=" + request.url() +
                "\n\theaders=" + request.headers().toString() +
                "\n\tcontentType=" + ((body != null) ? body.contentType() : null) +
                "\n\tbody=" + requestBodyToString(request) +
                "\n\ttag=" + ((request.tag() != request) ? request.tag() : null);
    }

    public static String dumpResponse(Response response) {
        String responseAsString;
        try {
            // peekBody reads up to 500000 bytes without consuming the response's own body, so the
            // caller can still read it. The peeked copy is closed here. A read failure prints the
            // body as null.
            ResponseBody peekBody = response.peekBody(500000L);
            responseAsString = peekBody.string();
            peekBody.close();
        } catch (IOException e) {
            responseAsString = null;
        }

        return "Response:" +
                "\n\tprotocol=" + response.protocol() +
                "\n\tcode=" + response.code() +
                "\n\tmessage=" + response.message() +
                "\n\turl=" + response.request().url() +
                "\n\tbody=" + responseAsString;

    }

    private static String requestBodyToString(Request request){
        Buffer buffer = null;
        try {
            // The body is written into a fresh okio Buffer and decoded as UTF-8. A request with no
            // body gives null.
            Request copy = request.newBuilder().build();
            RequestBody body = copy.body();
            if (body == null) return null;
            buffer = new Buffer();
            body.writeTo(buffer);
            return buffer.readUtf8();
        }
        catch (IOException e) {
            // An IOException while writing the body becomes the body text, as a stack trace, so
            // the dump still completes.
            return printStackTrace(e);
        }
        finally {
            // The finally block closes the buffer on every path that created one.
            if (buffer != null) {
                buffer.close();
            }
        }
    }

    public static String printStackTrace(Throwable e) {
        // Renders the full stack trace, causes included, into a String through a PrintWriter.
        Writer writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }


    public static void detectMissingNativeLibsFromAbi(Context context) {
        final ZipFile zip;
        try {
            // sourceDir is the installed APK. If it cannot be opened, the check is skipped
            // silently.
            zip = new ZipFile(context.getApplicationInfo().sourceDir);
        } catch (IOException e) {
            return;
        }

        final Set<String> libs = new HashSet<>();
        final Map<String, Set<String>> abis = new HashMap<>();

        for (final Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
            final ZipEntry entry = entries.nextElement();
            // Each entry under lib/ is keyed by its parent folder name as the ABI.
            // "lib/arm64-v8a/libfoo.so" adds "libfoo.so" to "arm64-v8a", and libs collects the
            // union over all ABIs.
            if (entry.getName().startsWith("lib/")) {
                final File file = new File(entry.getName());

                final String abi = file.getParentFile().getName();
                if (!abis.containsKey(abi)) {
                    abis.put(abi, new HashSet<String>());
                }

                final String lib = file.getName();
                abis.get(abi).add(lib);
                libs.add(lib);
            }
        }
        try {
            // A failure to close the zip is ignored, since every entry has already been read.
            zip.close();
        } catch (IOException ignored) {
        }

        // A set of sets collapses ABIs that package identical library sets. When every ABI has the
        // same libraries, the size is 1 and nothing is logged; with no lib/ entries, the size is
        // 0.
        final Set<Set<String>> filesByAbi = new HashSet<>(abis.values());

        if (filesByAbi.size() > 1) {
            final List<String> abiList = new ArrayList<>(abis.keySet());
            // Sorting ABIs and libraries keeps the table rows in a stable order.
            Collections.sort(abiList);

            final String[][] rows = new String[abiList.size()][];
            for (int i = 0; i < abiList.size(); i++) {
                final String abi = abiList.get(i);

                final List<String> availableLibs = new ArrayList<>(abis.get(abi));
                Collections.sort(availableLibs);

                // Missing libraries are the union minus this ABI's own. With arm64-v8a {a, b} and
                // x86 {a}, the x86 row lists [b] as missing.
                final List<String> missingLibs = new ArrayList<>(libs);
                missingLibs.removeAll(availableLibs);
                Collections.sort(missingLibs);

                rows[i] = new String[]{abi, availableLibs.toString(), missingLibs.toString()};
            }

            // Logs a three-column table as a warning through the engine logger.
            Logger.ENGINE.w("Some libraries are missing from supported ABIs!\n" + FlipTable.of(new String[]{"ABI", "Libs packaged in apk", "Libs missing"}, rows));
        }
    }

    public static RuntimeException throwAbiIncompatibilityError(Context context, UnsatisfiedLinkError error) {
        // Builds a message describing the app's native library folder and its sibling ABI folders.
        // The exception is returned, with the link error as its cause, for the caller to throw.
        final String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        final File bucket = new File(nativeLibraryDir);
        final StringBuilder builder = new StringBuilder("Unable to load Rtcc native library [libRtcc.so] from [" + nativeLibraryDir + "]").append('\n');

        // use list also to check the bucket exists
        final String[] list = bucket.list();
        builder.append("Bucket [").append(bucket.getName()).append("] is ");
        // File.list() returns null when the folder is missing or cannot be read.
        if (list == null) {
            builder.append("empty");
        } else {
            builder.append("forced by ").append(Arrays.toString(list));
        }

        final File parent = bucket.getParentFile();
        final File[] buckets = parent.listFiles();
        // Sibling folders are listed only when there is more than one. Each is shown with its file
        // names, and entries are separated by commas.
        if (buckets != null && buckets.length > 1) {
            builder.append("\nAvailable ABI buckets: [");

            for (int i = 0; i < buckets.length; i++) {
                final File abi = buckets[i];
                builder.append(abi.getName()).append(" -> ").append(Arrays.toString(abi.list()));

                if (i < buckets.length - 1) {
                    builder.append(", ");
                }
            }
            builder.append("]");
        }

        builder.append("\nPlease consider ABI filtering solutions: [packagingOptions], [APK splits] or [abiFilters]");


        RuntimeException runtimeException = RtccExceptions.newRuntimeException(builder.toString());
        // Attaching the UnsatisfiedLinkError as the cause keeps the original loader failure in the
        // stack trace.
        runtimeException.initCause(error);

        return runtimeException;
    }

    public enum NetworkType {
        /**
         * Each constant carries a short label in value; for example, WIFI maps to "wifi" and
         * MOBILE_4G to "4G".
         */
        UNKNOWN(""), MOBILE_2G("2G"), MOBILE_3G("3G"), MOBILE_4G("4G"), WIFI("wifi");

        public final String value;

        NetworkType(String value) {
            this.value = value;
        }
    }
}
