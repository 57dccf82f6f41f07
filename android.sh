#!/usr/bin/env bash
# Build glue that Maven has no plugin for: unpacks the AARs that Maven copied to target/aar (their
# classes into target/classes), links their resources with Capacitor's and the app's by Debian's
# aapt into target/resources.apk and the library R classes, and points Robolectric at them.
set -euo pipefail
shopt -s nullglob
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do unzip -qo "$jar" -d "$t/classes"; done
    if [ -d "$dir/res" ]; then
        # aapt v1 takes ids only as <item type="id"> and knows no API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
        res+=(-S "$dir/res")
    fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
rm -rf "$t/r" && mkdir -p "$t/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" -F "$t/resources.apk"
# R.java in src/main/java is the app's R.
rm -r "$t/r/io/cylafen/qitrader"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=io.cylafen.qitrader
PROPERTIES
