// Stand-in for what a phone gives the app besides the system: media playback, Play's billing service and
// the contacts. The device session and the Robolectric tests of the app call the same setUp.
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.android.vending.billing.StandInBillingService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

/** Host setup for a Robolectric session of the app. */
public final class Host {

	private Host() {
	}

	/** Length of every sound: a day, since a looping player spins at its end under Robolectric 4.18. */
	private static final int MEDIA_MS = 24 * 3600 * 1000;

	/**
	 * Media info for every data source (else MediaPlayer.create returns null), the stand-in billing binder
	 * for Play's bind intent, real binds of the app's own services, a contacts provider with three contacts,
	 * the device's ANDROID_ID, and URL content as Android answers it.
	 */
	public static void setUp(Application app) {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c61d0b47e58");
		// bindService creates the app's own services (onCreate, onBind, onUnbind, onDestroy) as Android does
		System.setProperty("robolectric.bindRealServices", "true");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", StandInBillingService.class.getName()), StandInBillingService.get());
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// as on Android, URL.getContent() answers the body's stream for any type (the JDK makes image/* an image)
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error e) {
			// set by an earlier session of this JVM
		}
	}

	/** The device's contacts: three people with an email on localhost (rows of the email data table). */
	public static class Contacts extends ContentProvider {
		static final String[][] PEOPLE = {
				{ "1", "Ann Archer", "ann@mail.localhost" },
				{ "2", "Ben Baker", "ben@mail.localhost" },
				{ "3", "Cleo Cole", "cleo@mail.localhost" } };

		@Override
		public boolean onCreate() {
			return true;
		}

		/** Answers any query with the three rows, in the columns asked for (_id, display_name, data1). */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String[] cols = projection != null ? projection
					: new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Email.DATA };
			MatrixCursor c = new MatrixCursor(cols);
			for (String[] p : PEOPLE) {
				Object[] row = new Object[cols.length];
				for (int i = 0; i < cols.length; i++) {
					row[i] = cols[i].equals(ContactsContract.Contacts._ID) ? p[0]
							: cols[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? p[1]
							: cols[i].equals(ContactsContract.CommonDataKinds.Email.DATA) ? p[2] : null;
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
