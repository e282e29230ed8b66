#!/usr/bin/env bash
# Puts the AARs (support library, Fresco) on the class path and compiles the resources into R with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
resources=()
n=0
for aar in $(tr ':' ' ' < "$out/aars.txt"); do
    n=$((n + 1))
    unzip -qo "$aar" -d "$out/aar/$n"
    for jar in "$out/aar/$n/classes.jar" "$out/aar/$n"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'; fi
    done
    if [ -n "$(ls -A "$out/aar/$n/res" 2>/dev/null)" ]; then resources+=(-S "$out/aar/$n/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resources[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:com.facebook.drawee \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.studio.mobile\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$out/resources.ap_" \
    > "$out/test-classes/com/android/tools/test_config.properties"
