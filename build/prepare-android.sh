#!/usr/bin/env bash
# Does what the Android build tools would, for Maven (pom.xml runs it in generate-sources):
# unpacks the support library's AARs onto the class path, compiles the AIDL interface with aidl,
# links src/main/res and the AARs' resources with aapt into R classes and a resources apk, and
# tells Robolectric where that apk and the manifest are (com/android/tools/test_config.properties).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" \
         "$target/generated-sources/aidl" "$target/generated-sources/r" "$target/unpacked"

res_args=()
for aar in "$target"/aars/*.aar; do
    dir="$target/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res_args+=(-S "$dir/res")
done
for aar in "$target"/test-aars/*.aar; do
    unzip -q -o -p "$aar" classes.jar > "$target/unpacked/test-classes.jar"
    unzip -q -o "$target/unpacked/test-classes.jar" -d "$target/test-classes"
done

printf 'parcelable android.os.Bundle;\nparcelable android.bluetooth.BluetoothDevice;\n' > "$target/unpacked/framework.aidl"
aidl --lang=java -p"$target/unpacked/framework.aidl" -I"$base/src/main/aidl" -o"$target/generated-sources/aidl" \
    "$base/src/main/aidl/com/tallelor/bluetoothtracker/service/ITrackerService.aidl"

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.tallelor.headsettrackr
EOF
