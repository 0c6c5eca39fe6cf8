#!/bin/bash
# Unpacks the AARs into the class path and compiles the app's resources with aapt v1
# into the R classes and the resource package that Robolectric reads.
set -e
T=${1:-target}
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
S=""; PK=""
for f in "$T"/aar/*.aar; do d=${f%.aar}; mkdir -p "$d" && unzip -q -o "$f" -d "$d"; done
sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' "$T"/aar/*/res/values/values.xml 2>/dev/null || true
for d in "$T"/aar/*/; do
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d "$T/classes"
  [ -d "$d/res" ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && PK="$PK:$p"
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res $S \
  --extra-packages "${PK#:}:com.github.omadahealth.lollipin.lib" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
# javac skips src/main/java/androidx/cardview/R.java (aapt2 numbering) by name, and with it this generated one
javac -nowarn --release 17 -d "$T/classes" "$T/generated-sources/r/androidx/cardview/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  "$(realpath "$T/resources.ap_")" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" > "$T/test-classes/com/android/tools/test_config.properties"
