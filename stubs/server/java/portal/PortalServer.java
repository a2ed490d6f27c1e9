/*
 * Stands in for the portal server the app talks to at AppConstants.baseUrl (every call made through
 * service/ApiClient), which cannot be had here. A small HTTP server on 127.0.0.1 answering under
 * /portal/; it keeps patients, consultants, appointments and their consults, milestones, forms,
 * charts, ratings and saved cards in memory, seeded from portal/seed.json or a given data file.
 * Mail it would send is written to its log; billing goes through a Billing, shipped unpaid.
 */
package portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The stand-in portal. Tests start it with {@link #start(int, String, Billing)} (port 0 picks a
 * free port) and point the app at {@link #baseUrl()}; {@code main(port [seed file])} runs it by
 * hand. Wall-clock values (dates, slot times, availability) are read in the seed's "timeZone".
 */
public final class PortalServer {

    private static final Logger LOG = Logger.getLogger("portal");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final DateTimeFormatter SLOT_TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final String PREFIX = "/portal/";
    private static final SecureRandom RANDOM = new SecureRandom();

    // The state, read from the seed by Gson: field names are the seed file's keys.
    static class Item { String key; String name; }
    static class Hours { List<String> days; String from; String to; Integer price; }
    static class Consultant {
        String username; String name; String gender; String speciality; String education;
        String practiceUid; List<String> states; int price; double ratingAverage; int ratingCount;
        List<Hours> availability;
    }
    static class Card { String cardId; String last4; int expMonth; int expYear; boolean status; }
    static class Patient {
        String userID; String username; String password; String email; String firstName;
        String lastName; String state; String timeZone; String locale; String deviceToken;
        boolean verified; String verificationCode; boolean forceUserToResetPassword;
        Map<String, String> chart; List<Card> cards;
    }
    static class Form { String name; String by; long version; long time; Map<String, String> values; }
    static class Appointment {
        String id; String patient; String consultant; String start; long startMillis; int minutes;
        String approvalStatus; String consultStatus; int charge; String transactionId; long txnTime;
        Double rating; String comment; List<Form> forms;
        transient List<Map<String, Object>> milestones = new ArrayList<>();
    }
    static class Seed {
        String timeZone; int slotMinutes; List<Item> states; List<Item> genders; List<Item> specialities;
        List<Consultant> consultants; List<Patient> patients; List<Appointment> appointments;
    }

    /** An answer other than 200, with its message. */
    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Billing billing;
    private final Seed data;
    private final ZoneId zone;
    private final int slotMinutes;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> mails = new HashMap<>();
    private final HttpServer http;
    private String lastUnverifiedLogin;
    private int sequence = 1000;
    private int milestoneSequence = 0;

    /** Starts on the shipped seed. */
    public static PortalServer start(int port, Billing billing) throws IOException {
        return start(port, "{}", billing);
    }

    /** Starts on the given seed JSON text; top-level keys it lacks come from the shipped seed. */
    public static PortalServer start(int port, String seedJson, Billing billing) throws IOException {
        return start(port, new StringReader(seedJson), billing);
    }

    /** Starts on the given seed file; top-level keys it lacks come from the shipped seed. */
    public static PortalServer start(int port, File seedFile, Billing billing) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            return start(port, reader, billing);
        }
    }

    /** Starts on the given seed; top-level keys it lacks come from the shipped seed. */
    public static PortalServer start(int port, Reader seed, Billing billing) throws IOException {
        JsonObject merged;
        try (InputStream shipped = PortalServer.class.getResourceAsStream("/portal/seed.json")) {
            merged = JsonParser.parseReader(new InputStreamReader(shipped, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(seed).getAsJsonObject().entrySet()) {
            merged.add(entry.getKey(), entry.getValue());
        }
        return new PortalServer(port, merged, billing);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        PortalServer server = args.length > 1 ? start(port, new File(args[1]), Billing.UNPAID)
                : start(port, Billing.UNPAID);
        System.out.println("Portal server at " + server.baseUrl());
    }

    private PortalServer(int port, JsonObject seed, Billing billing) throws IOException {
        this.billing = billing;
        data = GSON.fromJson(seed, Seed.class);
        zone = TimeZone.getTimeZone(data.timeZone == null ? "UTC" : data.timeZone).toZoneId();
        slotMinutes = data.slotMinutes > 0 ? data.slotMinutes : 30;
        data.states = list(data.states);
        data.genders = list(data.genders);
        data.specialities = list(data.specialities);
        data.consultants = list(data.consultants);
        data.patients = list(data.patients);
        data.appointments = list(data.appointments);
        for (Consultant c : data.consultants) {
            c.states = list(c.states);
            c.availability = list(c.availability);
        }
        for (Patient p : data.patients) {
            if (p.userID == null) {
                p.userID = newId("U");
            }
            if (p.timeZone == null) {
                p.timeZone = zone.getId();
            }
            if (!p.verified && p.verificationCode == null) {
                p.verificationCode = code();
            }
            p.chart = p.chart == null ? new LinkedHashMap<String, String>() : p.chart;
            p.cards = list(p.cards);
        }
        for (Appointment a : data.appointments) {
            load(a);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PREFIX, this::handle);
        http.start();
        LOG.info("portal server at " + baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The app's base URL: endpoints such as "api/login" are appended to it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + PREFIX;
    }

    public void stop() {
        http.stop(0);
    }

    /** The last mail sent to this address, or null: "Verification code: …" or "Temporary password: …". */
    public synchronized String lastMail(String address) {
        return mails.get(address.toLowerCase(Locale.US));
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(PREFIX.length());
        int code = 200;
        Object answer;
        try {
            JsonObject body = body(exchange.getRequestBody());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            synchronized (this) {
                answer = answer(endpoint, body, token);
            }
        } catch (Refusal r) {
            code = r.code;
            answer = map("message", r.getMessage());
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, endpoint, e);
            code = 400;
            answer = map("message", String.valueOf(e.getMessage()));
        }
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        LOG.info(exchange.getRequestMethod() + " " + endpoint + " -> " + code);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** JSON bodies, and form bodies (the app labels those application/json too). */
    private static JsonObject body(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            return JsonParser.parseString(text).getAsJsonObject();
        }
        JsonObject body = new JsonObject();
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                body.addProperty(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return body;
    }

    private Object answer(String endpoint, JsonObject b, String token) {
        switch (endpoint) {
            case "api/login":
                return login(b);
            case "api/guest/patient/CheckEmailAddressAlreadyExistOrNot":
                return map("isUnique", patientByEmail(str(b, "emailAddress")) == null);
            case "api/guest/patient/entityNameAlreadyExistForEntity":
                return map("entityNameAlreadyExists", nameTaken(str(b, "username")));
            case "api/guest/patient/addPatient":
                return addPatient(b);
            case "api/guest/patient/resetPassword":
                return resetPassword(b);
            case "restEntityProvisioning/sendVerificationEmail":
                // Sent before the app stores its token: then it is for the last unverified login.
                return resendCode(patient(token != null && tokens.containsKey(token) ? tokens.get(token) : lastUnverifiedLogin));
            default:
                break;
        }
        Patient p = token == null ? null : patient(tokens.get(token));
        if (p == null) {
            throw new Refusal(401, "Not authorised: log in again.");
        }
        switch (endpoint) {
            case "api/logout":
                tokens.remove(token);
                return map();
            case "restEntityProvisioning/activateUser":
                if (!p.verified && p.verificationCode != null && p.verificationCode.equals(trim(str(b, "otp")))) {
                    p.verified = true;
                    p.verificationCode = null;
                }
                return map("verified", p.verified);
            case "restEntityProvisioning/validateUsersCurrentPassword": {
                boolean right = p.password.equals(str(b, "password"));
                return map("result", right, "message", right ? "" : "current_password_incorrect");
            }
            case "restEntityProvisioning/updateUserPassword":
                if (blank(str(b, "newPassword"))) {
                    return map("status", 400, "message", "A new password is required.");
                }
                p.password = str(b, "newPassword");
                p.forceUserToResetPassword = false;
                return map("status", 200, "message", "Password changed.");
            case "restEntityProvisioning/fetchLoggedInUserDetails":
            case "restEntityProvisioning/fetchUserProfileInformation":
                return details(p);
            case "restEntityProvisioning/updateUserLanguagePreference":
                if (blank(str(b, "locale"))) {
                    return map("status", 400, "message", "A language is required.");
                }
                p.locale = str(b, "locale");
                p.deviceToken = str(b, "deviceToken");
                return map("status", 200, "message", "Language updated.");
            case "restEntityProvisioning/updateUserProfileInformation":
                if (name(data.states, str(b, "state")) == null) {
                    return map("status", 400, "message", "Unknown state.");
                }
                p.state = str(b, "state");
                return map("status", 200, "message", "profile_updated");
            case "restEntityProvisioning/searchConsultant":
                return search(p, b);
            case "restEntityProvisioning/getConsultRatingInformation":
                return awaitingRating(p);
            case "restEntityProvisioning/updateConsultantRatings":
                return rate(p, b);
            case "restPatient/patientDashboard":
                return map("startedConsults", appointments(p).stream().filter(this::running)
                        .map(a -> map("consultID", a.id, "consultantName", consultantOf(a).name,
                                "status", a.consultStatus, "eventStartsAt", a.startMillis))
                        .collect(Collectors.toList()));
            case "restPatient/fetchAppointmentsHistory":
                return history(p, b);
            case "restPatient/fetchPatientMedicalChartData": {
                Map<String, Object> chart = map("firstName", p.firstName, "lastName", p.lastName, "email", p.email);
                chart.putAll(p.chart);
                return chart;
            }
            case "restPatient/addPatientPortalFormDetails":
                return saveChart(p, b);
            case "restPatient/fetchCreditCards":
                return map("status", 200, "cards", p.cards);
            case "restSchedule/fetchFreeMeetNowSlotsAccordingToRange":
                return freeSlots(p, b);
            case "restSchedule/fetchPatientAppointments":
                return calendar(p, b);
            case "restSchedule/rejectAppointmentRequest":
                return reject(p, b);
            case "restSchedule/bookAppointmentWithCard":
                return book(p, b);
            case "restConsultation/currentConsultJSON": {
                Appointment a = running(p, str(b, "consultEID"));
                if (a == null) {
                    return map("status", 400, "message", "This consult is not in progress.");
                }
                return map("status", 200, "consultEID", a.id, "consultantName", consultantOf(a).name,
                        "consultStatus", a.consultStatus, "eventStartsAt", a.startMillis, "eventEndsAt", end(a));
            }
            case "restConsultation/getCurrentConsultRecentMilestones":
                return milestones(p, b);
            case "restConsultation/getMedicalFormForVersion":
                return formVersion(p, b);
            case "restConsultation/submitMedicalForm":
                return submitForm(p, b);
            case "restCallmanager/authenticateUser": {
                Appointment a = running(p, str(b, "consultEID"));
                return a == null ? map("status", 400, "message", "This consult is not in progress.")
                        : map("status", 200, "sightcallUserId", p.username, "userToken", hex(16));
            }
            case "restCallmanager/getCalleeForAV": {
                Appointment a = running(p, str(b, "consultEID"));
                return a == null ? map("status", 400, "message", "This consult is not in progress.")
                        : map("status", 200, "calleeId", a.consultant);
            }
            default:
                throw new Refusal(404, "No such endpoint: " + endpoint);
        }
    }

    // ---- patients ----

    // Messages the app looks up among its strings by name (log-in, password reset and check) are
    // sent as those names.
    private Object login(JsonObject b) {
        Patient p = patient(str(b, "username"));
        if (p == null || !p.password.equals(str(b, "password"))) {
            throw new Refusal(401, "invalid_credentials");
        }
        String token = hex(16);
        tokens.put(token, p.username);
        if (str(b, "deviceToken") != null) {
            p.deviceToken = str(b, "deviceToken");
        }
        if (!p.verified) {
            lastUnverifiedLogin = p.username;
        }
        return map("access_token", token, "token_type", "Bearer", "currentUserDetails", details(p));
    }

    private Map<String, Object> details(Patient p) {
        return map("userID", p.userID, "username", p.username, "userFullName", fullName(p.username),
                "firstName", p.firstName, "lastName", p.lastName, "email", p.email, "state", p.state,
                "timeZone", p.timeZone, "locale", p.locale, "userVerificationStatus", p.verified,
                "forceUserToResetPassword", p.forceUserToResetPassword);
    }

    private Object addPatient(JsonObject b) {
        String username = trim(str(b, "username"));
        String email = trim(str(b, "email"));
        String problem = blank(username) || blank(email) || blank(str(b, "password"))
                || blank(str(b, "firstName")) || blank(str(b, "lastName")) ? "Every field is required."
                : nameTaken(username) ? "This username is already taken."
                : patientByEmail(email) != null ? "This email address is already registered."
                : name(data.states, str(b, "state")) == null ? "Unknown state." : null;
        if (problem != null) {
            return map("status", false, "message", problem);
        }
        Patient p = new Patient();
        p.userID = newId("U");
        p.username = username;
        p.email = email;
        p.password = str(b, "password");
        p.firstName = trim(str(b, "firstName"));
        p.lastName = trim(str(b, "lastName"));
        p.state = str(b, "state");
        p.timeZone = blank(str(b, "timeZone")) ? zone.getId() : str(b, "timeZone");
        p.chart = new LinkedHashMap<>();
        p.cards = new ArrayList<>();
        p.verificationCode = code();
        data.patients.add(p);
        mail(p, "Verification code: " + p.verificationCode);
        return map("status", true, "message", "Account created.", "userID", p.userID);
    }

    private Object resetPassword(JsonObject b) {
        Patient p = patient(trim(str(b, "username")));
        if (p == null) {
            return map("status", 400, "message", "user_not_found");
        }
        String letters = "abcdefghjkmnpqrstuvwxyz";
        p.password = "Tp" + (1000 + RANDOM.nextInt(9000)) + "#" + letters.charAt(RANDOM.nextInt(letters.length()));
        p.forceUserToResetPassword = true;
        mail(p, "Temporary password: " + p.password);
        return map("status", 200, "message", "temporary_password_sent");
    }

    private Object resendCode(Patient p) {
        if (p == null || p.verified) {
            return map("status", 400, "message", "No account is waiting for verification.");
        }
        p.verificationCode = code();
        mail(p, "Verification code: " + p.verificationCode);
        return map("status", 200, "message", "A new verification code has been sent.");
    }

    private void mail(Patient p, String text) {
        mails.put(p.email.toLowerCase(Locale.US), text);
        LOG.info("mail to " + p.email + ": " + text);
    }

    private Object saveChart(Patient p, JsonObject b) {
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, String> field : fields(b, "accessToken", "locale").entrySet()) {
            if (!Objects.equals(p.chart.put(field.getKey(), field.getValue()), field.getValue())) {
                changed.add(field.getKey());
            }
        }
        if (!changed.isEmpty()) {
            for (Appointment a : appointments(p)) {
                if (running(a)) {
                    milestone(a, "PATIENTREGISTRATIONINFO", "PATIENTREGISTRATIONINFO", "SIMPLEFIELDMODIFIED",
                            "PATIENTCHARTMODIFIED", System.currentTimeMillis(), map("fields", changed),
                            "milestone_chart_updated", fullName(p.username));
                }
            }
        }
        return map("status", 200, "message", "Medical chart saved.");
    }

    // ---- consultants and ratings ----

    private Object search(Patient p, JsonObject b) {
        String name = trim(str(b, "consultantname")).toLowerCase(Locale.US);
        String gender = str(b, "gender");
        String speciality = str(b, "speciality");
        String state = blank(str(b, "state")) || "null".equals(str(b, "state")) ? p.state : str(b, "state");
        int max = Math.max(1, integer(str(b, "max"), 10));
        int page = Math.max(1, integer(str(b, "page"), 1));
        List<Consultant> found = data.consultants.stream()
                .filter(c -> c.name.toLowerCase(Locale.US).contains(name)
                        && (blank(gender) || gender.equalsIgnoreCase(c.gender))
                        && (blank(speciality) || speciality.equalsIgnoreCase(c.speciality))
                        && (blank(state) || c.states.contains(state)))
                .sorted(Comparator.comparing(c -> c.name.toLowerCase(Locale.US)))
                .collect(Collectors.toList());
        List<Object> list = new ArrayList<>();
        for (Consultant c : found.subList(Math.min(found.size(), (page - 1) * max), Math.min(found.size(), page * max))) {
            int low = Integer.MAX_VALUE;
            int high = 0;
            for (Hours h : c.availability) {
                low = Math.min(low, price(c, h));
                high = Math.max(high, price(c, h));
            }
            list.add(map("username", c.username, "name", c.name, "gender", name(data.genders, c.gender),
                    "education", c.education == null ? "" : c.education,
                    "specialization", name(data.specialities, c.speciality) == null ? "" : name(data.specialities, c.speciality),
                    "states", c.states.stream().map(s -> name(data.states, s)).collect(Collectors.joining(", ")),
                    "ratingAverage", String.format(Locale.US, "%.2f", c.ratingAverage), "ratingCount", c.ratingCount,
                    "price", map("minPrice", high == 0 ? c.price : low, "maxPrice", high == 0 ? c.price : high)));
        }
        return map("consultantList", list, "totalRecords", found.size());
    }

    private Object awaitingRating(Patient p) {
        List<Object> list = appointments(p).stream()
                .filter(a -> "ENDED".equals(a.consultStatus) && a.rating == null)
                .sorted(Comparator.comparing((Appointment a) -> a.startMillis).reversed())
                .map(a -> map("consultantName", consultantOf(a).name, "consultantUserId", a.consultant,
                        "consultId", a.id, "scheduleTime", STAMP.format(Instant.ofEpochMilli(a.startMillis).atZone(zone)),
                        "scheduleTimeMillis", a.startMillis))
                .collect(Collectors.toList());
        return map("status", !list.isEmpty(), "data", list);
    }

    private Object rate(Patient p, JsonObject b) {
        Appointment a = own(p, str(b, "consultId"));
        if (a == null || !"ENDED".equals(a.consultStatus) || a.rating != null) {
            return map("status", 400, "message", "This consult cannot be rated.");
        }
        double rating;
        try {
            rating = Double.parseDouble(trim(str(b, "rating")));
        } catch (NumberFormatException e) {
            rating = 0;
        }
        if (!(rating > 0 && rating <= 5) || blank(str(b, "comment"))) {
            return map("status", 400, "message", "A rating up to 5 stars and a comment are required.");
        }
        Consultant c = consultantOf(a);
        c.ratingAverage = (c.ratingAverage * c.ratingCount + rating) / (c.ratingCount + 1);
        c.ratingCount++;
        a.rating = rating;
        a.comment = str(b, "comment");
        return map("status", 200, "message", "Thank you for your rating.");
    }

    // ---- slots and appointments ----

    /** The price of a free slot of c at minute m of day d, or null when c offers no such slot. */
    private Integer slotPrice(Patient p, Consultant c, LocalDate d, int m) {
        long start = at(d, m);
        if ((!blank(p.state) && !c.states.contains(p.state)) || start <= System.currentTimeMillis()) {
            return null;
        }
        for (Appointment a : data.appointments) {
            if (a.consultant.equalsIgnoreCase(c.username) && !"REJECTED".equals(a.approvalStatus)
                    && a.startMillis < start + slotMinutes * 60000L && start < end(a)) {
                return null;
            }
        }
        String day = d.getDayOfWeek().name().substring(0, 3);
        for (Hours h : c.availability) {
            int from = minute(h.from);
            if (h.days.contains(day) && m >= from && m + slotMinutes <= minute(h.to) && (m - from) % slotMinutes == 0) {
                return price(c, h);
            }
        }
        return null;
    }

    private Object freeSlots(Patient p, JsonObject b) {
        JsonObject range = b.has("data") && b.get("data").isJsonObject() ? b.getAsJsonObject("data") : b;
        JsonElement start = range.get("start");
        LocalDate d = day(start != null && start.isJsonArray() && start.getAsJsonArray().size() > 0
                ? start.getAsJsonArray().get(0).getAsString() : str(range, "start"));
        String only = str(range, "consultantID");
        TreeMap<Integer, List<Object>> slots = new TreeMap<>();
        for (Consultant c : data.consultants) {
            if (!blank(only) && !only.equalsIgnoreCase(c.username)) {
                continue;
            }
            for (Hours h : c.availability) {
                for (int m = minute(h.from); m + slotMinutes <= minute(h.to); m += slotMinutes) {
                    Integer price = slotPrice(p, c, d, m);
                    List<Object> list = slots.computeIfAbsent(m, k -> new ArrayList<>());
                    if (price != null && list.stream().noneMatch(o -> c.username.equals(((Map<?, ?>) o).get("consultantID")))) {
                        list.add(map("consultantID", c.username, "practiceUid", c.practiceUid,
                                "consultantName", c.name, "consultantPrice", price));
                    }
                }
            }
        }
        List<Object> free = new ArrayList<>();
        for (Map.Entry<Integer, List<Object>> slot : slots.entrySet()) {
            if (!slot.getValue().isEmpty()) {
                free.add(map("time", SLOT_TIME.format(LocalTime.ofSecondOfDay(slot.getKey() * 60L)),
                        "consultantsList", slot.getValue()));
            }
        }
        return map("freeSlots", free);
    }

    private Object book(Patient p, JsonObject b) {
        Consultant c = consultant(str(b, "consultantID"));
        if (c == null) {
            return map("status", 400, "message", "Unknown consultant.");
        }
        LocalDate d;
        int m;
        try {
            d = LocalDate.parse(trim(str(b, "date")));
            m = LocalTime.parse(trim(str(b, "time")).toUpperCase(Locale.US), SLOT_TIME).toSecondOfDay() / 60;
        } catch (RuntimeException e) {
            return map("status", 400, "message", "The date or time is not valid.");
        }
        Integer price = slotPrice(p, c, d, m);
        if (price == null) {
            return map("status", 400, "message", "This time slot is no longer available.");
        }
        String cardId = str(b, "cardId");
        if (p.cards.stream().noneMatch(card -> card.cardId.equals(cardId))) {
            return map("status", 400, "message", "This card is not one of your saved cards.");
        }
        String transaction = billing.charge(p.username, cardId, price * 100);
        if (transaction == null) {
            return map("status", 400, "message", "The payment was declined: the appointment was not booked.");
        }
        Appointment a = new Appointment();
        a.id = newId("E");
        a.patient = p.username;
        a.consultant = c.username;
        a.startMillis = at(d, m);
        a.minutes = slotMinutes;
        a.approvalStatus = "PENDING";
        a.consultStatus = "OPEN";
        a.charge = price * 100;
        a.transactionId = transaction;
        a.txnTime = System.currentTimeMillis();
        a.forms = new ArrayList<>();
        data.appointments.add(a);
        milestone(a, "CONSULTATION", "CONSULTATION", "REGISTERED", "PATIENTREGISTERED", a.txnTime, map(),
                "milestone_patient_registered", fullName(p.username));
        JsonElement afflictions = b.get("afflictions");
        if (afflictions != null && afflictions.isJsonObject() && afflictions.getAsJsonObject().size() > 0) {
            submit(a, "Patient_ConsultInformation", p.username, fields(afflictions.getAsJsonObject()), a.txnTime);
        }
        return map("status", 200, "message", "Appointment requested.", "eventID", a.id, "consultID", a.id,
                "approvalStatus", a.approvalStatus, "eventStartsAt", a.startMillis, "charge", a.charge,
                "transactionId", transaction);
    }

    private Object calendar(Patient p, JsonObject b) {
        LocalDate from = day(str(b, "intervalStart"));
        LocalDate to = day(str(b, "intervalEnd"));
        long low = at(from, 0);
        long high = at(to.isAfter(from) ? to : from.plusDays(1), 0);
        return map("appointments", appointments(p).stream()
                .filter(a -> a.startMillis >= low && a.startMillis < high)
                .sorted(Comparator.comparing((Appointment a) -> a.startMillis))
                .map(a -> map("eventID", a.id, "consultID", a.id, "consultantName", consultantOf(a).name,
                        "approvalStatus", a.approvalStatus, "consultStatus", a.consultStatus,
                        "eventStartsAt", a.startMillis, "eventEndsAt", end(a)))
                .collect(Collectors.toList()));
    }

    private Object reject(Patient p, JsonObject b) {
        Appointment a = own(p, str(b, "eventID"));
        if (a == null) {
            return map("status", 400, "responseMsg", "appointment_reject_failed");
        }
        if ("PENDING".equals(a.approvalStatus) || ("APPROVED".equals(a.approvalStatus) && "OPEN".equals(a.consultStatus))) {
            a.approvalStatus = "REJECTED";
            return map("status", 200, "responseMsg", "appointment_rejected");
        }
        return map("status", 400, "responseMsg", "appointment_reject_failed");
    }

    private Object history(Patient p, JsonObject b) {
        long low = at(day(str(b, "intervalStartDate")), 0);
        long high = at(day(str(b, "intervalEndDate")).plusDays(1), 0);
        int max = Math.max(1, integer(str(b, "max"), 10));
        int page = Math.max(0, integer(str(b, "offset"), 0));
        List<Appointment> ended = appointments(p).stream()
                .filter(a -> "ENDED".equals(a.consultStatus) && a.startMillis >= low && a.startMillis < high)
                .sorted(Comparator.comparing((Appointment a) -> a.startMillis).reversed())
                .collect(Collectors.toList());
        List<Object> list = new ArrayList<>();
        for (Appointment a : ended.subList(Math.min(ended.size(), page * max), Math.min(ended.size(), (page + 1) * max))) {
            Long updated = a.forms.stream().map(f -> f.time).max(Long::compare).orElse(end(a));
            list.add(map("consultID", a.id, "consultantName", consultantOf(a).name, "eventStartsAt", a.startMillis,
                    "eventEndsAt", end(a), "charge", a.charge, "transactionId", a.transactionId,
                    "txnTime_MILLIS", a.transactionId == null ? null : a.txnTime,
                    "lastMedicalFormUpdated_MILLIS", updated));
        }
        return map("appointments", list, "totalRecords", ended.size());
    }

    // ---- consults: milestones and forms ----

    private void load(Appointment a) {
        if (a.id == null) {
            a.id = newId("E");
        }
        if (a.minutes <= 0) {
            a.minutes = slotMinutes;
        }
        if (a.startMillis == 0) {
            // "yyyy-MM-dd HH:mm" or "today[+-N] HH:mm", in the seed's time zone.
            String[] parts = a.start.trim().split("\\s+");
            LocalDate d = parts[0].startsWith("today")
                    ? LocalDate.now(zone).plusDays(parts[0].length() > 5 ? Long.parseLong(parts[0].substring(5)) : 0)
                    : LocalDate.parse(parts[0]);
            a.startMillis = at(d, minute(parts[1]));
        }
        if (a.approvalStatus == null) {
            a.approvalStatus = "PENDING";
        }
        if (a.consultStatus == null) {
            a.consultStatus = "OPEN";
        }
        if (a.transactionId != null && a.txnTime == 0) {
            a.txnTime = a.startMillis;
        }
        List<Form> forms = list(a.forms);
        a.forms = new ArrayList<>();
        String doctor = consultantOf(a).name;
        if ("STARTED".equals(a.consultStatus) || "ENDED".equals(a.consultStatus)) {
            milestone(a, "CONSULTATION", "CONSULTATION", "STARTED", "CONSULTATIONSTARTED", a.startMillis,
                    timeDetail(a.startMillis), "milestone_consult_started", doctor, "");
        }
        int i = 0;
        for (Form f : forms) {
            submit(a, f.name, f.by, f.values == null ? new LinkedHashMap<String, String>() : f.values,
                    a.startMillis + ++i * 60000L);
        }
        if ("ENDED".equals(a.consultStatus)) {
            milestone(a, "CONSULTATION", "CONSULTATION", "ENDED", "CONSULTATIONENDED", end(a),
                    timeDetail(end(a)), "milestone_consult_ended", doctor, "");
        }
    }

    private void submit(Appointment a, String name, String by, Map<String, String> values, long time) {
        Form f = new Form();
        f.name = name;
        f.by = by;
        f.values = values;
        f.time = time;
        f.version = 1 + a.forms.stream().filter(x -> x.name.equals(name)).count();
        a.forms.add(f);
        milestone(a, "MEDICALFORM", name, "SUBMITTED", "MEDICALFORMSUBMITTED", time,
                map("version", f.version, "submittedBy_UserName", by), "milestone_form_submitted", fullName(by), name);
    }

    private void milestone(Appointment a, String type, String component, String action, String code, long time,
                           Map<String, Object> detail, String message, String... params) {
        a.milestones.add(map("id", ++milestoneSequence, "componentType", type, "componentName", component,
                "actionCode", action, "code", code, "additionalDesc", "", "detailInfo", detail,
                "dateCreated", STAMP.format(Instant.ofEpochMilli(time).atZone(zone)), "dateCreatedInMilliseconds", time,
                "i18nMessageCode", message, "i18nMessageParameters", params));
    }

    /** Detail of a milestone whose message's {1} is this time, which the app formats. */
    private static Map<String, Object> timeDetail(long millis) {
        return map("placeHolderMap", map("type", "DateTime", "__FIRST_PLACEHOLDER__", millis));
    }

    private Object milestones(Patient p, JsonObject b) {
        Appointment a = own(p, str(b, "consultEID"));
        int last = integer(str(b, "lastProcessedMilestoneID"), 0);
        List<Object> list = a == null ? new ArrayList<>() : a.milestones.stream()
                .filter(m -> (Integer) m.get("id") > last).collect(Collectors.toList());
        return map("status", a == null ? 400 : 200, "serverTimestampInMillis", System.currentTimeMillis(), "milestones", list);
    }

    private Object formVersion(Patient p, JsonObject b) {
        Appointment a = own(p, str(b, "consultEID"));
        long version = integer(str(b, "version"), 0);
        String name = str(b, "medicalFormName");
        for (Form f : a == null ? new ArrayList<Form>() : a.forms) {
            if (f.name.equals(name) && f.version == version) {
                return f.values;
            }
        }
        return map("status", 400, "message", "No such form version.");
    }

    private Object submitForm(Patient p, JsonObject b) {
        Appointment a = null;
        String id = str(b, "consultEID");
        for (Appointment x : appointments(p)) {
            // Without a consult id, the patient's latest consult in progress.
            if (running(x) && (blank(id) ? a == null || x.startMillis > a.startMillis : x.id.equals(id))) {
                a = x;
            }
        }
        String name = str(b, "medicalFormName");
        if (a == null || blank(name)) {
            return map("status", 400, "message", "No consult in progress for this form.");
        }
        Map<String, String> values = fields(b, "medicalFormName", "medicalFormUIName", "accessToken", "consultEID", "locale");
        submit(a, name, p.username, values, System.currentTimeMillis());
        return values;
    }

    // ---- look-ups and helpers ----

    private Patient patient(String username) {
        for (Patient p : data.patients) {
            if (p.username.equalsIgnoreCase(String.valueOf(username))) {
                return p;
            }
        }
        return null;
    }

    private Patient patientByEmail(String email) {
        for (Patient p : data.patients) {
            if (p.email.equalsIgnoreCase(trim(email))) {
                return p;
            }
        }
        return null;
    }

    private Consultant consultant(String username) {
        for (Consultant c : data.consultants) {
            if (c.username.equalsIgnoreCase(String.valueOf(username))) {
                return c;
            }
        }
        return null;
    }

    private Consultant consultantOf(Appointment a) {
        Consultant c = consultant(a.consultant);
        if (c == null) {
            throw new IllegalStateException("appointment " + a.id + " names no known consultant");
        }
        return c;
    }

    private boolean nameTaken(String username) {
        return patient(trim(username)) != null || consultant(trim(username)) != null;
    }

    private String fullName(String username) {
        Patient p = patient(username);
        Consultant c = consultant(username);
        return p != null ? p.firstName + " " + p.lastName : c != null ? "Dr. " + c.name : String.valueOf(username);
    }

    private List<Appointment> appointments(Patient p) {
        return data.appointments.stream().filter(a -> a.patient.equalsIgnoreCase(p.username)).collect(Collectors.toList());
    }

    private Appointment own(Patient p, String id) {
        for (Appointment a : appointments(p)) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    private boolean running(Appointment a) {
        return "APPROVED".equals(a.approvalStatus) && "STARTED".equals(a.consultStatus);
    }

    private Appointment running(Patient p, String id) {
        Appointment a = own(p, id);
        return a != null && running(a) ? a : null;
    }

    private String newId(String prefix) {
        while (true) {
            String id = prefix + ++sequence;
            if (data.patients.stream().noneMatch(p -> id.equals(p.userID))
                    && data.appointments.stream().noneMatch(a -> id.equals(a.id))) {
                return id;
            }
        }
    }

    private static String name(List<Item> items, String key) {
        for (Item item : items) {
            if (item.key.equals(key)) {
                return item.name;
            }
        }
        return null;
    }

    private static int price(Consultant c, Hours h) {
        return h.price != null ? h.price : c.price;
    }

    private long at(LocalDate d, int minute) {
        return d.atStartOfDay(zone).plusMinutes(minute).toInstant().toEpochMilli();
    }

    private static long end(Appointment a) {
        return a.startMillis + a.minutes * 60000L;
    }

    /** Minutes since midnight of "HH:mm" ("24:00" is the end of the day). */
    private static int minute(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** The leading yyyy-MM-dd of a date or date-time text. */
    private static LocalDate day(String text) {
        try {
            return LocalDate.parse(text.trim().substring(0, 10));
        } catch (RuntimeException e) {
            throw new Refusal(400, "Not a date: " + text);
        }
    }

    private static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The body's values as text, less the given keys. */
    private static Map<String, String> fields(JsonObject b, String... except) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String key : b.keySet()) {
            if (!java.util.Arrays.asList(except).contains(key)) {
                values.put(key, str(b, key) == null ? "" : str(b, key));
            }
        }
        return values;
    }

    private static int integer(String text, int otherwise) {
        try {
            return Integer.parseInt(trim(text));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    private static <T> List<T> list(List<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }

    private static String code() {
        return String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
    }

    private static String hex(int bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            text.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return text.toString();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
