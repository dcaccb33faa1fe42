#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in
# target/aars, puts their classes on the class path, compiles all resources with Debian's aapt
# (R classes for the app and every library, and the resource APK with the assets), and writes the
# config through which Robolectric finds the manifest and that APK.
set -euo pipefail
base=$1
t=$base/target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/assets/bin/armeabi-v7a" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for scope in compile test; do
    dest=$t/classes
    [ "$scope" = test ] && dest=$t/test-classes
    for aar in "$t/aars/$scope"/*.aar; do
        d=$t/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            # aapt v1 reads neither the short <id name="x"/> form nor android:lStar (API 31).
            find "$d/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
                -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
            res+=(-S "$d/res")
        fi
        if [ -s "$d/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$t/assets/"
# The isodrive stand-in goes where IsoDriveManager extracts the tool from, for the ABI Robolectric reports.
cp "$base/stubs/isodrive" "$t/assets/bin/armeabi-v7a/isodrive"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res[@]}" \
    -A "$t/assets" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/aapt" \
    -F "$t/app.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=sh.sar.isodroid
PROPS
