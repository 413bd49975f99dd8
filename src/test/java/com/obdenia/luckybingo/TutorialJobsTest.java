/*
 * Tests the first-run live tutorial that a new email account enters after "Create Account". One
 * test walks every step to the lobby and expects 3,000 coins. The other quits early and expects
 * 2,500. Both end with the `lab_tutorial_complete` preference set. Text and preferences are read
 * through `LiveJobsTest`'s `text` and `prefs` helpers.
 */
package com.obdenia.luckybingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.device.Phone;

/** The first-run live tutorial, its 14 steps to user/tutorial, and quitting it. */
public class TutorialJobsTest extends PhoneTest {

	@Test
	public void walkTheStepsToTheLobby() throws Exception {
		Phone phone = launch();
		phone.run("type emailLoginTextBox tutor@mail.localhost");
		phone.run("tap emailLoginButton");
		phone.run("tap Create Account");
		assertTrue(phone.top() instanceof LBLiveGameTutorialScreen);
		// back asks first; cancel stays
		phone.run("back");
		phone.run("tap Cancel");
		assertTrue(phone.top() instanceof LBLiveGameTutorialScreen);
		phone.run("tap bottom_tray_next_button");
		phone.run("tap Buy Card");
		// Tapping "Buy Card" in the tutorial opens the buy popup with a quantity of 1.
		assertEquals("1", LiveJobsTest.text(phone.top(), R.id.buy_more_cards_popup_quantity));
		phone.run("tap Buy Cards");
		assertEquals("0", LiveJobsTest.text(phone.top(), R.id.coins_value));
		phone.run("tap tutorial_individual_card_frame");
		phone.run("tap bottom_tray_next_button");
		phone.run("tap bottom_tray_next_button");
		// only the view of the pending step advances
		phone.run("tap card_cell_59");
		assertEquals("O 52 is on your card. Tap it to daub it!", LiveJobsTest.text(phone.top(), R.id.bottom_tray_text));
		phone.run("tap card_cell_52");
		phone.run("tap card_cell_59");
		phone.run("tap card_cell_37");
		phone.run("tap tutorial_powerup_bar");
		phone.run("tap Bingo!");
		assertTrue(phone.top() instanceof LBLiveGamePopup);
		phone.run("tap Collect");
		assertEquals("Go to the Lobby", LiveJobsTest.text(phone.top(), R.id.bottom_tray_next_button));
		phone.run("tap bottom_tray_next_button");
		assertTrue(phone.top() instanceof LBMainScreen);
		// Finishing the tutorial leaves 3,000 coins, 500 more than the 2,500 shown after quitting
		// in the next test.
		assertEquals("3,000", LiveJobsTest.text(phone.top(), R.id.coins_value));
		assertTrue(LiveJobsTest.prefs().getBoolean("lab_tutorial_complete", false));
	}

	@Test
	public void quitMarksTheTutorialDone() throws Exception {
		Phone phone = launch();
		phone.run("type emailLoginTextBox quitter@mail.localhost");
		phone.run("tap emailLoginButton");
		phone.run("tap Create Account");
		assertFalse(LiveJobsTest.prefs().getBoolean("lab_tutorial_complete", false));
		phone.run("tap Quit");
		phone.run("tap Quit");
		assertTrue(phone.top() instanceof LBMainScreen);
		assertEquals("2,500", LiveJobsTest.text(phone.top(), R.id.coins_value));
		assertTrue(LiveJobsTest.prefs().getBoolean("lab_tutorial_complete", false));
	}
}
