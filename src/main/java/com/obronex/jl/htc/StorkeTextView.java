/*
 * Draws text with an outline. A second TextView, built from the same constructor arguments and
 * never added to the layout, is painted with a 4-pixel white stroke, and this view then draws its
 * normal fill on top. Layout params, measure and layout are mirrored to the outline view so both
 * take the same size and place. onMeasure also copies this view's text into the outline view
 * whenever the two differ.
 */
package com.obronex.jl.htc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

	public class StorkeTextView extends TextView {
		/** 修边文本控件 */
		private TextView outlineTextView = null;

		public StorkeTextView(Context context)
		{
			super(context);
			outlineTextView = new TextView(context);
			init();
		}

		public StorkeTextView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			outlineTextView = new TextView(context, attrs);
			init();
		}

		public StorkeTextView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			outlineTextView = new TextView(context, attrs, defStyle);
			init();
		}

		public void init(){
			// Only the outline view's paint changes. Its stroke color comes from setTextColor,
			// because a TextView paints with its text color.
			TextPaint paint = outlineTextView.getPaint();
			paint.setStrokeWidth(4);
			paint.setStyle(Paint.Style.STROKE);// 设置画笔样式为勾边
			outlineTextView.setTextColor(Color.parseColor("#ffffff"));// 設置外框顏色
		}

		@Override
		public void setLayoutParams(ViewGroup.LayoutParams params)
		{
			super.setLayoutParams(params);
			outlineTextView.setLayoutParams(params);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			CharSequence outlineText = outlineTextView.getText();
			// Text set after construction reaches the outline view only here. A redraw is posted
			// so the new outline shows at once.
			if (outlineText == null || !outlineText.equals(this.getText()))
			{
				outlineTextView.setText(getText());
				postInvalidate();
			}
			outlineTextView.measure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,int bottom)
		{
			super.onLayout(changed, left, top, right, bottom);
			outlineTextView.layout(left, top, right, bottom);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// The outline is drawn first, so the fill drawn by super covers the inner part of the
			// stroke.
			outlineTextView.draw(canvas);
			super.onDraw(canvas);
		}
	}
