#!/bin/sh
# Build step (not a stand-in): pins every resource id to the value that the committed R.java holds,
# then packs src/main/res with aapt into target/resources.ap_ for Robolectric.
# $1 = the framework-res.apk that aapt links against.
set -e
R=src/main/java/com/obdenia/luckybingo/R.java
mkdir -p target/pins/values
awk -v res=src/main/res '
/static final class/ { type = $5; next }
/=0x7f/ {
	line = $0; sub(/.*int /, "", line); split(line, kv, "=");
	name = kv[1]; id = kv[2]; sub(/;.*/, "", id);
	if (type == "id") { print "<item type=\"id\" name=\"" name "\"/>"; print "<public type=\"id\" name=\"" name "\" id=\"" id "\"/>"; next }
	if (type == "string" || type == "color" || type == "style" || type == "plurals") {
		cmd = "grep -rlqs \"<" type " name=\\\"" name "\\\"\" " res "/values*"; if (system(cmd) != 0) next
	} else {
		cmd = "ls " res "/" type "*/" name ".* >/dev/null 2>&1"; if (system(cmd) != 0) next
	}
	print "<public type=\"" type "\" name=\"" name "\" id=\"" id "\"/>"
}' $R > target/pins.body
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat target/pins.body; echo '</resources>'; } > target/pins/values/public.xml
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -S target/pins --auto-add-overlay -I "$1" -F target/resources.ap_
