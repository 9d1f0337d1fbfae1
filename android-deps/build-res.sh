#!/usr/bin/env bash
# Build step of android-deps: unpacks the AARs, puts their classes on this module's output, merges assets,
# runs Debian's aapt over the app's res and the AARs' res, compiles the R classes and writes Robolectric's test config.
set -euo pipefail
root=$(cd "$1" && pwd); T=$(pwd)/target; fw=$2
rm -rf "$T/aars" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/assets" "$T/r-classes"
cp -r "$root/src/main/assets/." "$T/assets/" 2>/dev/null || true
res=(); pk=com.jalrilin.ducommcore:com.sellaro.library
for a in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$a" .aar)"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"; fi
done
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 29 -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res[@]}" -A "$T/assets" -I "$fw" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$pk"
find "$T/generated-sources/r" -name R.java > "$T/r-files.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-files.txt"
mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=net.brivonor.dial
CFG
