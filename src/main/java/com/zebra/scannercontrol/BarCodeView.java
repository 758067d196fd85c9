package com.zebra.scannercontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a Code 128 symbol in black on white, with quiet zones, at the top of the view and centred
 * across it. Dragging a finger over it resizes it by the distance dragged.
 */
public class BarCodeView extends View {

	/**
	 * Quiet zone on each side, in modules.
	 */
	private static final int QUIET_ZONE = 10;
	private static final int DEFAULT_X_SIZE = 600;
	private static final int DEFAULT_Y_SIZE = 200;

	final GenerateBarcode128B barcode;
	private final Paint paint = new Paint();
	private int xSize = DEFAULT_X_SIZE;
	private int ySize = DEFAULT_Y_SIZE;
	private float dragX, dragY;
	private int dragXSize, dragYSize;

	public BarCodeView(Context context, GenerateBarcode128B barcode) {
		super(context);
		this.barcode = barcode;
		paint.setStyle(Paint.Style.FILL);
	}

	public void setSize(int x, int y) {
		xSize = x;
		ySize = y;
		invalidate();
	}

	public int getXSize() {
		return xSize;
	}

	public int getYSize() {
		return ySize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = Math.max(0, (getWidth() - xSize) / 2);
		paint.setColor(Color.WHITE);
		canvas.drawRect(left, 0, left + xSize, ySize, paint);

		// The symbol and both quiet zones share the width; bars are the even entries.
		float module = xSize / (float) (barcode.getModuleCount() + 2 * QUIET_ZONE);
		float position = left + QUIET_ZONE * module;
		int[] widths = barcode.getBarWidths();
		paint.setColor(Color.BLACK);
		for (int i = 0; i < widths.length; i++) {
			float end = position + widths[i] * module;
			if (i % 2 == 0) {
				canvas.drawRect(position, 0, end, ySize, paint);
			}
			position = end;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragX = event.getX();
			dragY = event.getY();
			dragXSize = xSize;
			dragYSize = ySize;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Never smaller than one pixel per module across, nor than a quiet zone high.
			setSize(Math.max(barcode.getModuleCount() + 2 * QUIET_ZONE, dragXSize + (int) (event.getX() - dragX)),
					Math.max(QUIET_ZONE, dragYSize + (int) (event.getY() - dragY)));
			break;
		default:
			break;
		}
		return true;
	}
}
