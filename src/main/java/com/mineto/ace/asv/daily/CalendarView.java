/*
 * Custom view that draws the current month on a grid of seven columns and eight rows, with the
 * weekday titles in row 0. Each date goes in the column of its weekday and the row of its week in
 * the month. Today's cell is filled blue and its number drawn in white. Tick marks under dates
 * come from ticks, filled with random 0s and 1s once when the view is constructed, so they stay
 * the same across redraws but change with each new view.
 */
package com.mineto.ace.asv.daily;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mineto.ace.asv.R;

import java.util.Calendar;
import java.util.Random;

/**
 * 展示日历以及当天的任务等等
 */
public class CalendarView extends View {
	protected TextPaint numberPaint;
	protected TextPaint todayPaint;
	protected TextPaint tickPaint;
	/**
	 * Indexed by day of month, 1 to 31; slot 0 is filled but never read by onDraw.
	 */
	int[] ticks;

	public CalendarView(Context context) {
		super(context);
		initPt();
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPt();
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPt();
	}

	private void initPt() {
		this.numberPaint = new TextPaint();
		numberPaint.setAntiAlias(true);
		numberPaint.setColor(Color.BLUE);
		numberPaint.setStyle(Style.STROKE);
		numberPaint.setTextAlign(Align.LEFT);
		numberPaint.setTextSize(14f);

		this.tickPaint = new TextPaint();
		tickPaint.setAntiAlias(true);
		tickPaint.setColor(Color.BLUE);
		tickPaint.setStyle(Style.STROKE);
		tickPaint.setTextAlign(Align.LEFT);
		tickPaint.setTextSize(12f);

		this.todayPaint = new TextPaint();
		todayPaint.setAntiAlias(true);
		todayPaint.setColor(Color.WHITE);
		todayPaint.setStyle(Style.STROKE);
		todayPaint.setStrokeWidth(2f);
		todayPaint.setTextAlign(Align.LEFT);
		todayPaint.setTextSize(14f);
		
		Random rd = new Random();
		
		
		// Seeding with the clock gives each construction its own tick pattern.
		rd.setSeed(System.currentTimeMillis());
		
		ticks = new int[32];
		for(int i=0;i<ticks.length;i++){
			ticks[i] = rd.nextInt(2);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 获得当前时间
		Calendar today = Calendar.getInstance();
		int today_ye = today.get(Calendar.YEAR);
		int today_m = today.get(Calendar.MONTH);
		int today_d = today.get(Calendar.DAY_OF_MONTH);

		// 获得当月第一天
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DATE, 1);

		int width = this.getWidth();
		int height = this.getHeight();
		
		// Days 1 to 31 are tried in order on a copy of today's date. A lenient Calendar rolls day
		// 31 of a 30-day month into the next month, which the month check below stops at.
		for (int i = 1; i < 32; i++) {
			cal.set(Calendar.DATE, i);
			Calendar clone = (Calendar) cal.clone();

			// 开始画日历
			// 获得日历信息
			int ye = clone.get(Calendar.YEAR);
			int m = clone.get(Calendar.MONTH);
			// 当月天数不足31天时，不画下个月的日期
			if (m != today_m) {
				break;
			}
			int d = clone.get(Calendar.DAY_OF_MONTH);
			int dayOfWeek = clone.get(Calendar.DAY_OF_WEEK);
			// When the locale's first week needs only one day, day 1 is in week 1, so dates fill
			// rows 1 to 6 and leave row 0 for the titles.
			int weekOfMonth = clone.get(Calendar.WEEK_OF_MONTH);
			
			int xi = 0;
			switch (dayOfWeek) {
			case Calendar.SUNDAY:
				xi = 0;
				break;

			case Calendar.MONDAY:
				xi = 1;
				break;

			case Calendar.TUESDAY:
				xi = 2;
				break;

			case Calendar.WEDNESDAY:
				xi = 3;
				break;

			case Calendar.THURSDAY:
				xi = 4;
				break;

			case Calendar.FRIDAY:
				xi = 5;
				break;

			case Calendar.SATURDAY:
				xi = 6;
				break;

				default:
			}

			// Each date is anchored at its cell centre. On a 700 by 800 view, a Wednesday in week
			// 2 sits at x = 3.5/7*700 = 350 and y = 2.5/8*800 = 250.
			double x = (0.5 + xi) / 7 * width;
			double y = (0.5 + weekOfMonth) / 8 * height;

			// The rectangle spans one full cell around that centre. It is drawn before the number
			// so the number lands on top.
			if (ye == today_ye && d == today_d && m == today_m) {
				RectF r = new RectF();
				r.left = (float) (x - 0.5 * width / 7);
				r.top = (float) (y - 0.5 * height / 8);
				r.right = (float) (r.left + width / 7.0);
				r.bottom = (float) (r.top + height / 8.0);

				Paint paint = new Paint();
				paint.setColor(Color.BLUE);
				canvas.drawRect(r, paint);
				
				canvas.drawText("" + d, (float) x, (float) y,todayPaint);
			} else {
				canvas.drawText("" + d, (float) x, (float) y,numberPaint);
			}
			
			// The tick is drawn half a row below the date's baseline with the same paint as
			// ordinary dates.
			if(ticks[i]!=0){
				canvas.drawText("√", (float) x, (float) (y+0.5*height/8),numberPaint);
			}
		}

		 
		// uw and uh are one cell's width and height; each title sits at the centre of its column
		// in row 0.
		float uw = (float) ((width + 0.0) / 7);
		float uh = (float) ((height + 0.0) / 8);
		
		Resources rss = getResources();
		 
		canvas.drawText(rss.getString(R.string.title_calendar_sunday), 0.5f * uw, 0.5f * uh, numberPaint);
		canvas.drawText(rss.getString(R.string.title_calendar_monday), 1.5f * uw, 0.5f * uh, numberPaint);
		canvas.drawText(rss.getString(R.string.title_calendar_tuesday), 2.5f * uw, 0.5f * uh, numberPaint);
		canvas.drawText(rss.getString(R.string.title_calendar_wednesday), 3.5f * uw, 0.5f * uh, numberPaint);
		canvas.drawText(rss.getString(R.string.title_calendar_thursday), 4.5f * uw, 0.5f * uh, numberPaint);
		canvas.drawText(rss.getString(R.string.title_calendar_friday), 5.5f * uw, 0.5f * uh, numberPaint);
		canvas.drawText(rss.getString(R.string.title_calendar_saturday), 6.5f * uw, 0.5f * uh, numberPaint);
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	
}
