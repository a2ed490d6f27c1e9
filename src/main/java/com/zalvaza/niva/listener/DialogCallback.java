package com.zalvaza.niva.listener;

/**
 * The same callback as {@link com.zalvaza.niva.callback.DialogCallback}, under the package the
 * adapters and booking screens import.
 */
public interface DialogCallback extends com.zalvaza.niva.callback.DialogCallback {
}
