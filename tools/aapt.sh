#!/usr/bin/env bash
# Joins the AARs (copied to target/aar/ by Maven, unpacked here) to the build: their classes go onto the class path
# (target/classes), their res/ to Debian's aapt, which writes R.java for the app, app.resids and each
# library package, and the resource APK that Robolectric loads (pointed at by test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools src/main/assets
res=(-S src/main/res)
pkgs=(app.resids)
for a in $t/aar/*.aar; do
  d=$t/aar/$(basename "$a" .aar)/
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*' 'module-info.class' >/dev/null 2>&1 || true
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    # aapt 10 knows the framework's attributes up to API 29: drop what it rejects.
    rm -rf "$d"res/*-v3[0-9]*
    # and takes an id or an android: attribute only in its own older forms.
    find "$d"res -name '*.xml' -exec sed -i -e '/android:lStar/d; /<macro /d' \
      -e 's/<id name=/<item type="id" name=/; s/"@id\//"@+id\//g; s/<attr format="[^"]*" name="android:/<attr name="android:/' {} +
    res+=(-S "${d}res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# core's classes read the styleable index of android:lStar, whose line was dropped: give them app:lStar's.
find $t/generated-sources/r -name R.java -exec sed -i \
  's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$t/resources.ap_
android_custom_package=kjv.bible.with.concordance
P
