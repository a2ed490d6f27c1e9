/*
 * Keeps the Native instance passed to its constructor; Native declares no methods, so its JNI
 * constant implements none.
 */
package net.midanex.sdk;

/**
 * Engine utilities, reached through {@link Rtcc#utils()}.
 */
public class UtilsModule {

    private final Native nativeInterface;

    UtilsModule(Native nativeInterface) {
        this.nativeInterface = nativeInterface;
    }

    interface Native {
        Native JNI = new Native() {
        };
    }
}
