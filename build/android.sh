#!/bin/sh
# Does for Maven what Android's own build would: puts each AAR's classes on the class path, links
# the app's, Capacitor's and the AARs' resources with aapt into a resource apk and the libraries'
# R classes, and tells Robolectric where the apk, manifest and assets are.
set -e
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res="-S src/main/res -S $cap/res"
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  dir=$t/aar-res/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" classes.jar AndroidManifest.xml "res/*" -d "$dir" 2>/dev/null || true
  # The AARs that Robolectric brings serve the tests only.
  case "$aar" in */monitor-*|*/espresso-*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $classes -x "META-INF/*" 2>/dev/null || true
  if [ -d "$dir/res" ]; then
    # Debian's aapt rejects the <id name="x"/> shorthand.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages $packages \
  -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$cap/assets
END
