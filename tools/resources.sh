#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, test-only ones into
# target/test-classes), compiles all resources with Debian's aapt into target/resources.ap_ with the
# libraries' R classes, and writes Robolectric's test_config.properties. Called by pom.xml.
set -euo pipefail
cap=$1
t=target
rm -rf $t/aar-unpacked $t/generated-sources/aapt $t/assets
mkdir -p $t/aar-unpacked $t/generated-sources/aapt $t/assets $t/classes $t/test-classes/com/android/tools
res=() extra=com.getcapacitor.android
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  out=$t/classes
  [ -e "$t/aar/main/$name.aar" ] || out=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ -e "$t/aar/main/$name.aar" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt (v1) reads neither <id name="x"/> nor the API-31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#android:lStar#android_lStar#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    extra+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
cp -r "$cap/assets/." $t/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
  -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt \
  --extra-packages "$extra" -F $t/resources.ap_
# The app's own R.java is committed with the ids that res/values/public.xml pins.
rm -f $t/generated-sources/aapt/com/belnoria/app/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.belnoria.app
PROPS
