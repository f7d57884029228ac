#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin would: puts the classes of every AAR where
# javac, kotlinc and surefire see them, links the app's and the libraries' resources with aapt into
# one resource apk, writes R classes for the libraries (the app's R.java is in src/main), zips the
# bundled hybrid pages into assets and tells Robolectric where all of it is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/assets" "$T/classes/com/android/tools"
res=(); pkgs=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's framework-res.apk is API 29's: leave out what names newer platform attributes.
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)' -exec rm -rf {} +
    grep -rlE 'android:(lStar|windowSplashScreen|windowLayoutInDisplayCutoutMode|fontVariationSettings|ttcIndex|dialogCornerRadius|textFontWeight|fontProviderSystemFontFamily)' "$d/res" \
      | xargs -r sed -i -E '/android:(lStar|windowSplashScreen|fontVariationSettings|ttcIndex|textFontWeight|fontProviderSystemFontFamily)/d' || true
    aapt2 compile --dir "$d/res" -o "$d/res.zip"
    res+=(-R "$d/res.zip")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
(cd src/main/hybridApp && zip -q -r -X "../../../$T/assets/hybridApp.zip" .)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 compile --dir src/main/res -o "$T/aar/app-res.zip"
# API 29 knows no microphone service type; Robolectric reads the manifest itself, not this copy.
sed 's/ android:foregroundServiceType="[a-z]*"//' src/main/AndroidManifest.xml > "$T/aar/AndroidManifest.xml"
aapt2 link --auto-add-overlay --non-final-ids --manifest "$T/aar/AndroidManifest.xml" -I "$FRAMEWORK" "${res[@]}" \
  -R "$T/aar/app-res.zip" -A "$T/assets" -o "$T/resources.ap_" --java "$T/generated-sources/r" --extra-packages "$extra"
rm -f "$T/generated-sources/r/com/elsario/zoomrx/R.java"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.elsario.zoomrx
PROPS
