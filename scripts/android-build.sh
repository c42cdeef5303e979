#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the support library AARs' classes on the class
# path, makes R and the resource APK with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
out=$1; framework=$2
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res_args=()
for aar in "$out"/aars/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
  -I "$framework" --custom-package com.dorvodex.carkit \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.dorvodex.carkit
PROPS
