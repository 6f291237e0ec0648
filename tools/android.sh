#!/bin/sh
# Android build steps Maven has no plugin for here. Usage: tools/android.sh <target dir>
# - unpacks the AARs that maven-dependency-plugin copied to <target>/aar/{main,test} and puts their classes.jar
#   on the class paths (main into classes, test into test-classes);
# - runs Debian's aapt over the manifest, src/main/res and every library's res/: R for the app and each library
#   package, and <target>/app.ap_, the resource package Robolectric loads (test_config.properties points at it);
# - builds the native library TXDTool into <target>/native.
set -e
cd "$(dirname "$0")/.."
T=$(mkdir -p "$1" && cd "$1" && pwd)
X=$T/aar/x
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=""
pkgs=""
for f in "$T"/aar/main/*.aar; do
    d=$X/$(basename "$f" .aar)
    if [ ! -d "$d" ]; then
        unzip -qo "$f" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'; fi
    fi
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
for f in "$T"/aar/test/*.aar; do
    d=$X/$(basename "$f" .aar)
    if [ ! -d "$d" ]; then
        unzip -qo "$f" -d "$d"
        unzip -qo "$d/classes.jar" -d "$T/test-classes" -x 'META-INF/*'
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "${pkgs#:}" -F "$T/app.ap_"
printf 'android_resource_apk=%s\nandroid_custom_package=com.ixrorix.txdw\n' "$T/app.ap_" \
    > "$T/test-classes/com/android/tools/test_config.properties"
if [ -f src/main/cpp/build.sh ]; then sh src/main/cpp/build.sh "$T/native"; fi
