#!/usr/bin/env bash
# Compiles res/ with Debian's aapt into R and the resource package Robolectric loads, and puts the
# support library AARs' classes on the class path (Maven puts no AAR there).
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p $B/classes $B/test-classes/com/android/tools $B/generated-sources/r
unjar() { mkdir -p "$2" && (cd "$2" && jar xf "$1"); }
for a in $B/aar/*/*.aar; do [ -f "$a" ] && unjar "$a" "${a%.aar}"; done
RES=(-S src/main/res); PKGS=()
for d in $B/aar/main/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unjar "$j" $B/classes; done
  if [ -n "$(find "$d"res -type f 2>/dev/null | head -1)" ]; then
    RES+=(-S "$d"res)
    PKGS+=("$(tr '\n' ' ' < "$d"AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
  fi
done
for d in $B/aar/test/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unjar "$j" $B/test-classes; done
done
EXTRA=(); [ ${#PKGS[@]} -gt 0 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
  -I $FW -J $B/generated-sources/r -F $B/resources.ap_ "${EXTRA[@]}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$B/resources.ap_" > $B/test-classes/com/android/tools/test_config.properties
