/*
 * Builds a ScreenshareProducer for any existing View without subclassing it: from() rejects null
 * and wraps the view in a private producer that reaches it only through a WeakReference. That
 * producer keeps the call and sink from onBind, creates a ScreenshareProducerHandler over the view
 * and sink in onStart, tears the handler down in onStop and drops call and sink in onUnbind.
 * onBind must therefore come before onStart for the handler to receive a sink. If the view has
 * been collected by the time onStart runs, only an error is logged and the producer stays stopped.
 */
package net.midanex.sdk.internal.view;

import android.support.annotation.Keep;
import android.view.View;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.internal.util.ScreenshareProducerHandler;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ViewUtils;

@Keep
public final class ScreenshareProducerFactory
{
	protected static final Logger log = Logger.SCREENSHARE_PRODUCER;

	/**
	 * Creates a {@link ScreenshareProducer} that captures the given {@link View}, held by a weak reference.
	 *
	 * @param view the view to capture, required
	 *
	 * @return a screenshare producer
	 */
	public static ScreenshareProducer from(final View view)
	{
		if (view == null)
		{
			throw RtccExceptions.newNullPointerException("[view] must not be null");
		}

		return new ScreenshareProducerLeech(view);
	}

	private static class ScreenshareProducerLeech implements ScreenshareProducer
	{
		private final WeakReference<View> view;
		private final String who;
		private Call call;
		private Sink.Screenshare sink;

		private boolean isStarted;
		private ScreenshareProducerHandler handler;

		private ScreenshareProducerLeech(View view)
		{
			this.view = new WeakReference<>(view);
			this.who = ViewUtils.whoami(view);
		}

		@Override public void onBind(Call call, Sink.Screenshare sink)
		{
			if (ScreenshareProducerFactory.log.d) ScreenshareProducerFactory.log.d("onBind() %s", this.who);
			this.call = call;
			this.sink = sink;
		}

		@Override public void onStart()
		{
			if (ScreenshareProducerFactory.log.d) ScreenshareProducerFactory.log.d("onStart() %s", this.who);

			final View view = this.view.get();
			// The weak reference lets the caller's view be collected while this producer is still
			// held.
			if (view == null)
			{
				ScreenshareProducerFactory.log.e("[view] reference is null"); // the view has been garbage collected
			}
			else
			{
				this.isStarted = true;
				this.handler = new ScreenshareProducerHandler(this.view.get(), this.sink);
			}
		}

		@Override public boolean isStarted()
		{
			return this.isStarted;
		}

		@Override public void onStop()
		{
			if (ScreenshareProducerFactory.log.d) ScreenshareProducerFactory.log.d("onStop() %s", this.who);
			this.isStarted = false;
			// No handler exists when onStart found the view gone or was never called, so stopping
			// then just clears the flag.
			if (this.handler != null)
			{
				this.handler.teardown();
				this.handler = null;
			}
		}

		@Override public void onUnbind()
		{
			if (ScreenshareProducerFactory.log.d) ScreenshareProducerFactory.log.d("onUnbind() %s", this.who);
			// The handler was already torn down by onStop; this only releases the references.
			this.sink = null;
			this.call = null;
		}
	}
}
