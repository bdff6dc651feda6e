#!/usr/bin/env bash
# Run by Maven in generate-sources. Unzips the support library AARs that Maven copied into
# target/aars (target/aars-test for the test-only ones), puts their classes on the class path,
# then lets aapt make R for the app and every library package, and the binary resources
# (target/resources.ap_) that Robolectric loads through test_config.properties.
set -e
cd "$(dirname "$0")"
base=$(pwd)
t=$base/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
paquetes=()
for aar in "$t"/aars/*.aar "$t"/aars-test/*.aar; do
    [ -f "$aar" ] || continue
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    clases=$t/classes
    case "$aar" in */aars-test/*) clases=$t/test-classes ;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$clases"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
        paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
    "${res[@]}" --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
# The app's own Manifest.java already names its permissions; aapt's copy would be a duplicate.
rm -f "$t/generated-sources/r/com/alsarix/androidappconductorsono/Manifest.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.alsarix.androidappconductorsono
EOF
