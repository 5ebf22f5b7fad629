/*
 * Checks the status tab for two of the seed's users. Each test logs in, keeps the first car,
 * chooses the Query tab and waits until the mileage has loaded. It then reads the screen: tyre
 * texts, whose red colour is a ForegroundColorSpan, tyre pictures compared by one pixel, and the
 * fuel needle's angle. That angle is taken from the end state of the needle's rotation animation.
 */
package com.neusoft.CarQuery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.AppTestBase;
import com.neusoft.BaicMonitorActivity;

/** The car status tab: mileage, tyres and fuel of the selected car, loaded on choosing the tab. */
public class QueryTest extends AppTestBase {

	/** Logs in, keeps the first car in the home tab's first-login picker, and chooses the Query tab. */
	private Query query(String phone, String password) {
		BaicMonitorActivity main = login(phone, password);
		keepFirstCar(tab(main, "MainCtrl"));
		Query query = tab(main, "Query");
		// "无数据" shows until the reply arrives, so the helper waits until the mileage changes.
		waitFor(() -> !"无数据".equals(text(query, R.id.licheng)));
		return query;
	}

	/** True when the tyre's text is all red. */
	private static boolean red(Query q, int id) {
		CharSequence s = ((TextView) q.findViewById(id)).getText();
		if (!(s instanceof Spanned)) {
			return false;
		}
		ForegroundColorSpan[] spans = ((Spanned) s).getSpans(0, s.length(), ForegroundColorSpan.class);
		// Exactly one red span, ending at the text's end; where the span starts is not checked.
		return spans.length == 1 && spans[0].getForegroundColor() == Color.RED
				&& ((Spanned) s).getSpanEnd(spans[0]) == s.length();
	}

	/** The tyre picture: true for the warning one. */
	private static boolean warned(Query q, int id) {
		Bitmap b = ((BitmapDrawable) q.findViewById(id).getBackground()).getBitmap();
		Bitmap wing = ((BitmapDrawable) q.getResources().getDrawable(R.drawable.pic_taiya_wing)).getBitmap();
		// The centre of the tyre's background is compared with one pixel of the warning picture.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == wing.getPixel(10, 10);
	}

	/** Where the fuel needle comes to rest, in degrees (-90 empty, 0 half, 90 full). */
	private static long needle(Query q) {
		Animation a = q.findViewById(R.id.zhenzhi).getAnimation();
		// Gives the animation a 6x120 view in a 160x160 parent, so its pivot can be resolved
		// before a transformation is taken.
		a.initialize(6, 120, 160, 160);
		Transformation t = new Transformation();
		a.getTransformation(Long.MAX_VALUE / 2, t); // long after it started: where it stays
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		// A rotation matrix holds cos in m[0] and sin in m[3], so atan2 gives the angle: 65% fuel
		// yields 26.
		return Math.round(Math.toDegrees(Math.atan2(m[3], m[0])));
	}

	@Test
	public void showsTheSelectedCarsStatusWhenTheTabIsChosenAndOnRefresh() {
		Query q = query(PHONE, PASSWORD);
		assertEquals("12580", text(q, R.id.licheng));
		assertEquals(View.VISIBLE, q.findViewById(R.id.txtmi).getVisibility());
		assertEquals("正常", text(q, R.id.txtLF));
		assertEquals("正常", text(q, R.id.txtRF));
		assertEquals("正常", text(q, R.id.txtLB));
		assertEquals("胎压低", text(q, R.id.txtRB));
		assertFalse(red(q, R.id.txtLF));
		assertTrue(red(q, R.id.txtRB));
		assertFalse(warned(q, R.id.car0));
		assertTrue(warned(q, R.id.car3));
		assertEquals(26, needle(q)); // OIL 65: (int) (180 * 0.65f) - 90, 0.65f being a little under

		Dialog before = ShadowDialog.getLatestDialog();
		q.findViewById(R.id.btUpdate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The refresh must show a new ProgressDialog, not the one left from the first load.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertNotSame(before, progress);
		assertTrue(progress instanceof ProgressDialog);
		// The progress dialog closes once the refreshed reply has been applied, and the same
		// values show again.
		waitFor(() -> !progress.isShowing());
		assertEquals("12580", text(q, R.id.licheng));
		assertEquals("胎压低", text(q, R.id.txtRB));
		assertEquals(26, needle(q));

		// Back once asks for a second press within 2 s (which would end the process: not pressed)
		assertTrue(q.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", toastViewText());
		assertFalse(q.isFinishing());
	}

	@Test
	public void tyresWithoutDataShowNoDataAndAnEmptyTankRestsTheNeedle() {
		Query q = query("13900139004", "pass44"); // the seed's car whose tyre and fuel values are ""
		assertEquals("15000", text(q, R.id.licheng));
		for (int id : new int[] {R.id.txtLF, R.id.txtRF, R.id.txtLB, R.id.txtRB}) {
			assertEquals("无数据", text(q, id));
		}
		assertFalse(warned(q, R.id.car3));
		// An empty fuel value leaves the needle at the empty end, -90 degrees.
		assertEquals(-90, needle(q));
	}
}
