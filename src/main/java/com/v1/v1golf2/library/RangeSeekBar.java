/*
 * Custom view that keeps a selected range and a playback marker as doubles between two fixed
 * bounds of a Number type, and converts back to that type on each read. toX and toValue map values
 * to pixels and back over the width less one thumb radius at each end. onTouchEvent takes the
 * nearer thumb on press, clamps it against the other while it moves, and tells the listener during
 * the drag and on release. The two thumb setters clamp but do not redraw.
 */
package com.v1.v1golf2.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The trim screen's range bar: a start thumb and an end thumb between an absolute minimum and
 * maximum, plus a playback marker drawn between them. Dragging a thumb reports the range while it
 * moves and once more when it is let go.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void rangeSeekBarValuesChanged(T minValue, T maxValue);

		void rangeSeekBarValuesChanged_Dragging(T minValue, T maxValue);
	}

	private final T absoluteMin, absoluteMax;
	private double selectedMin, selectedMax, playbackMin;
	private OnRangeSeekBarChangeListener<T> listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius, barHeight;
	/**
	 * With 0, move and up events are refused because no press was taken.
	 */
	private int pressed = 0; // 1 = start thumb, 2 = end thumb

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		absoluteMin = absoluteMinValue;
		absoluteMax = absoluteMaxValue;
		selectedMin = absoluteMinValue.doubleValue();
		selectedMax = absoluteMaxValue.doubleValue();
		// A new bar selects the whole range, with the marker at its start.
		playbackMin = selectedMin;
		float density = context.getResources().getDisplayMetrics().density;
		radius = 14 * density;
		barHeight = 6 * density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public T getSelectedMinValue() {
		return toT(selectedMin);
	}

	public T getSelectedMaxValue() {
		return toT(selectedMax);
	}

	public void setSelectedMinValue(T value) {
		// The start thumb can reach the end thumb but never pass it; the end setter mirrors this.
		selectedMin = clamp(value.doubleValue(), absoluteMin.doubleValue(), selectedMax);
	}

	public void setSelectedMaxValue(T value) {
		selectedMax = clamp(value.doubleValue(), selectedMin, absoluteMax.doubleValue());
	}

	/** The playback marker, where playing starts or has got to. */
	public T getSelectedMinValue_Playback() {
		return toT(playbackMin);
	}

	public void setSelectedMinValue_Playback(T value) {
		// The marker is clamped to the absolute bounds, not to the selected range, and redraws at
		// once.
		playbackMin = clamp(value.doubleValue(), absoluteMin.doubleValue(), absoluteMax.doubleValue());
		invalidate();
	}

	/** Playback ends at the end thumb. */
	public T getSelectedMaxValue_Playback() {
		return toT(selectedMax);
	}

	/** Redraws the thumbs after their values were set in code. */
	public void updateBalls() {
		invalidate();
	}

	@SuppressWarnings("unchecked")
	private T toT(double v) {
		// The result type follows absoluteMin's class: Integer and Long are rounded, so 2.5 reads
		// back as 3, and other types come back as Double.
		if (absoluteMin instanceof Integer)
			return (T) Integer.valueOf((int) Math.round(v));
		if (absoluteMin instanceof Long)
			return (T) Long.valueOf(Math.round(v));
		if (absoluteMin instanceof Float)
			return (T) Float.valueOf((float) v);
		return (T) Double.valueOf(v);
	}

	private static double clamp(double v, double lo, double hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	private float toX(double v) {
		double range = absoluteMax.doubleValue() - absoluteMin.doubleValue();
		// With bounds 0 and 100, width 228 and radius 14, value 50 lands at 14 + 0.5 * 200 = 114;
		// an empty range puts every value at the left edge.
		double f = range > 0 ? (v - absoluteMin.doubleValue()) / range : 0;
		return (float) (radius + f * (getWidth() - 2 * radius));
	}

	private double toValue(float x) {
		// Inverse of toX, held to the bounds: in the example above, x = 214 gives f = 1 and so
		// 100.
		double f = clamp((x - radius) / (getWidth() - 2 * radius), 0, 1);
		return absoluteMin.doubleValue() + f * (absoluteMax.doubleValue() - absoluteMin.doubleValue());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An unspecified width falls back to 200 px; height is one thumb diameter plus padding,
		// cut only by an AT_MOST limit.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200
				: MeasureSpec.getSize(widthMeasureSpec);
		int height = (int) (radius * 2 + getPaddingTop() + getPaddingBottom());
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getHeight() / 2f;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		// Drawn back to front: grey track, highlighted selection, white marker as tall as the
		// thumbs, then the thumbs, yellow while held.
		canvas.drawRect(radius, cy - barHeight / 2, getWidth() - radius, cy + barHeight / 2, paint);
		float x0 = toX(selectedMin), x1 = toX(selectedMax);
		paint.setColor(0xff33b5e5);
		canvas.drawRect(x0, cy - barHeight / 2, x1, cy + barHeight / 2, paint);
		paint.setColor(Color.WHITE);
		float xp = toX(playbackMin);
		canvas.drawRect(xp - 2, cy - radius, xp + 2, cy + radius, paint);
		paint.setColor(pressed == 1 ? Color.YELLOW : Color.GREEN);
		canvas.drawCircle(x0, cy, radius * 0.8f, paint);
		paint.setColor(pressed == 2 ? Color.YELLOW : Color.RED);
		canvas.drawCircle(x1, cy, radius * 0.8f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		float x = event.getX();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			float d0 = Math.abs(x - toX(selectedMin)), d1 = Math.abs(x - toX(selectedMax));
			// A press farther than two radii from both thumbs returns false, so the rest of that
			// gesture does not come here.
			if (Math.min(d0, d1) > radius * 2)
				return false;
			// when the thumbs overlap, the one that can still move towards the touch is taken
			pressed = d0 < d1 || (d0 == d1 && x < toX(selectedMin)) ? 1 : 2;
			// Stops a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pressed == 0)
				return false;
			// Each thumb is clamped against the other, so a drag past it stops where they meet.
			if (pressed == 1)
				selectedMin = clamp(toValue(x), absoluteMin.doubleValue(), selectedMax);
			else
				selectedMax = clamp(toValue(x), selectedMin, absoluteMax.doubleValue());
			invalidate();
			// Sent on every move; the final values go to rangeSeekBarValuesChanged on release or
			// cancel.
			if (listener != null)
				listener.rangeSeekBarValuesChanged_Dragging(getSelectedMinValue(), getSelectedMaxValue());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pressed == 0)
				return false;
			pressed = 0;
			invalidate();
			if (listener != null)
				listener.rangeSeekBarValuesChanged(getSelectedMinValue(), getSelectedMaxValue());
			return true;
		}
		return false;
	}
}
