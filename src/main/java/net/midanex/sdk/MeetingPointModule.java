package net.midanex.sdk;

/**
 * Meeting points of the connected user. The engine's meeting point answers reach it through
 * {@link Rtcc}, which has already logged them; no request is made from here, so none is waiting
 * for them.
 */
public class MeetingPointModule {

    private final Rtcc rtcc;
    private final Native nativeInterface;

    MeetingPointModule(Rtcc rtcc, Native nativeInterface) {
        this.rtcc = rtcc;
        this.nativeInterface = nativeInterface;
    }

    void handleConfig(int param, Object data) {
    }

    void handleControl(int param, Object data) {
    }

    void handleError(int cmd, int action, String meetingPointId, String error) {
    }

    /** on disconnect; nothing is held between sessions */
    void teardown() {
    }

    interface Native {
        Native JNI = new Native() {
        };
    }
}
