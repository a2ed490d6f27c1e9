/*
 * Holds a remote pointer position and draws it as a stroked circle, remapped through ViewUtils
 * into either a view's width and height or a destination rectangle. set() stores the position and
 * flag, teardown() puts all three back to -1, and both draw overloads skip drawing while either
 * coordinate is negative.
 */
package net.midanex.sdk.internal.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

import net.midanex.sdk.util.ViewUtils;

public class RemotePointer
{
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;

	// remote coordinates, negative when unset
	public float x = -1, y = -1;
	public int flag = -1;

	public RemotePointer(Resources resources)
	{
		this.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());

		// paint
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics()));
	}

	public void set(float x, float y, int flag)
	{
		this.x = x;
		this.y = y;
		this.flag = flag;
	}

	/**
	 * Only the coordinates decide validity; the flag is not checked.
	 */
	public boolean isValid()
	{
		return x >= 0 && y >= 0;
	}

	public void teardown()
	{
		this.flag = -1;
		this.x = this.y = -1;
	}

	private final float[] coordinates = new float[2]; // reused buffer

	// remote coordinates
	public void draw(final Canvas canvas, int widthSize, int heightSize)
	{
		// scale and remap coordinates
		if (this.x >= 0 && this.y >= 0)
		{
			ViewUtils.remapRemoteCoordinates(this.coordinates, this.x, this.y, widthSize, heightSize);
			// The flag scales the radius by a tenth per unit: with the 10 dip radius, flag 2 draws
			// a 12 dip circle and the unset flag -1 a 9 dip one.
			canvas.drawCircle(this.coordinates[0], this.coordinates[1], this.radius * (1 + (this.flag * 0.1f)), paint);
		}
	}

	// with dst
	public void draw(final Canvas canvas, final RectF dst)
	{
		// scale and remap coordinates
		if (this.x >= 0 && this.y >= 0)
		{
			ViewUtils.remapRemoteCoordinates(this.coordinates, this.x, this.y, dst);
			canvas.drawCircle(this.coordinates[0], this.coordinates[1], this.radius * (1 + (this.flag * 0.1f)), paint);
		}
	}
}
