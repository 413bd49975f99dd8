// Stand-in for Google's GCM service on the phone: it answers the app's REGISTER and UNREGISTER service intents
// (com.google.android.c2dm.intent.*) with the ordered REGISTRATION broadcast to the app, as GCM does.
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.UUID;

/** GCM's registration service. */
final class Gcm {

	private Gcm() {
	}

	/**
	 * Answers a REGISTER intent with a new registration_id, an UNREGISTER intent with unregistered; false for
	 * any other intent.
	 */
	static boolean answer(Application app, Intent intent) {
		boolean register = "com.google.android.c2dm.intent.REGISTER".equals(intent.getAction());
		if (!register && !"com.google.android.c2dm.intent.UNREGISTER".equals(intent.getAction())) {
			return false;
		}
		Intent r = new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName());
		if (register) {
			r.putExtra("registration_id", "gcm-" + UUID.randomUUID());
		} else {
			r.putExtra("unregistered", app.getPackageName());
		}
		Phone.out("→ GCM: " + Phone.describe(r));
		// the receiver asks its sender for GCM's SEND permission; here the sender is this process
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		app.sendOrderedBroadcast(r, null);
		return true;
	}
}
