#!/bin/sh
# Makes what Maven cannot: unpacks each AAR's classes into the class folders, then links the app's
# res and every AAR's res with aapt into target/resources.ap_ (Robolectric reads it) and compiles
# the libraries' R classes. R.java in src/main/java stays the app's one R class.
# Usage: android-resources.sh <target folder> <framework-res.apk>
set -e
target=$1; framework=$2; work=$target/aar/res; packages=""; resdirs=""
rm -rf "$work" "$target/r"; mkdir -p "$work" "$target/r" "$target/classes" "$target/test-classes"
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar); into=$target/classes
  case $aar in */aar/test/*) into=$target/test-classes;; esac
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$work/$name" 2>/dev/null || true
  [ -f "$work/$name/classes.jar" ] && unzip -qo "$work/$name/classes.jar" -d "$into"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)"
  [ -d "$work/$name/res" ] && resdirs="$resdirs -S $work/$name/res"
done
# aapt1 knows API 29's framework: it rejects android:lStar and the short <id name="x"/> form.
find "$work" -name '*.xml' -path '*/res/*' -exec sed -i -e '/android:lStar/d' \
  -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
# dataExtractionRules (API 31) is unknown to aapt1: it links a copy of the manifest without it.
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -M "$work/AndroidManifest.xml" \
  -S src/main/res $resdirs -A src/main/assets -I "$framework" -F "$target/resources.ap_" -J "$target/r"
rm "$target/r/com/zenretec/magicaldance/R.java"
# androidx.core reads the framework attribute's index under its own name.
sed -i 's/\(public static final int ColorStateListItem\)_lStar = \([0-9]*\);/&\n        \1_android_lStar = \2;/' "$target/r/androidx/core/R.java"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zenretec.magicaldance\n' \
  "$PWD/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
