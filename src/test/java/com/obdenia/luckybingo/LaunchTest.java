package com.obdenia.luckybingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's launcher activity starts and shows the login view. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherShowsLoginView() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		assertEquals(LBLoginScreen.class.getName(), info.activityInfo.name);
		LBLoginScreen screen = Robolectric.buildActivity(LBLoginScreen.class, main).setup().get();
		assertNotNull(screen.findViewById(R.id.emailLoginTextBox));
		assertNotNull(screen.findViewById(R.id.login_screen_root_view));
	}
}
