package com.neusoft;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.neusoft.Login.Login;
import android.widget.EditText;
import com.c61x.neusoft.R;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void login() {
		Login a = Robolectric.buildActivity(Login.class).setup().get();
		assertNotNull(a.findViewById(R.id.editNum));
		BaicMonitorActivity b = Robolectric.buildActivity(BaicMonitorActivity.class).setup().get();
		System.out.println("tabs " + b.getTabHost().getTabWidget().getTabCount() + " cur " + b.getTabHost().getCurrentTabTag());
	}
}
