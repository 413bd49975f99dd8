/*
 * Smoke tests through the phone harness: a cold launch, a fresh sign-up and a stored session each
 * land on their expected first screen.
 */
package com.obdenia.luckybingo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.device.Phone;

/** The manifest's launcher activity starts and shows the login view. */
public class LaunchTest extends PhoneTest {

	@Test
	public void launcherShowsLoginView() throws Exception {
		Phone phone = launch();
		assertTrue(phone.top() instanceof LBLoginScreen);
		assertTrue(phone.top().findViewById(R.id.emailLoginTextBox).isShown());
	}

	@Test
	public void signUpReachesMainScreen() throws Exception {
		Phone phone = signUp("launch@mail.localhost");
		assertTrue(phone.top() instanceof LBMainScreen);
	}

	/**
	 * Starting from a stored session instead of the sign-up form must still end on the main
	 * screen.
	 */
	@Test
	public void storedSessionReachesMainScreen() throws Exception {
		Phone phone = loggedIn("stored@mail.localhost");
		assertTrue(phone.top() instanceof LBMainScreen);
	}
}
