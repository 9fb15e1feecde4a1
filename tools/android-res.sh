#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): Maven puts no AAR on a class path and
# has no Android resource tool, so this script
#  1. unpacks each AAR (copied to target/aar-files by maven-dependency-plugin) and its classes.jar (and libs/*.jar)
#     into target/classes (those Robolectric brings into test-classes),
#  2. copies each AAR's res/ with the two rewrites Debian's aapt needs,
#  3. runs aapt once over the app's and every library's res: the resource apk Robolectric loads, and
#     R classes for the app and for every library package (their code reads its R ids at run time).
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
res_out=$target/aar-res
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/android" "$res_out"

stamp=$target/android/.stamp
if [[ -f $stamp && -z $(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/pom.xml" "$0" -newer "$stamp" -print -quit) ]]; then
  exit 0
fi

packages=()
res_args=()
rm -rf "$aars" && mkdir -p "$aars"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name/
  unzip -q -o "$aar" -d "$dir"
  dest=$target/classes
  [[ $name == monitor || $name == espresso-idling-resource ]] && dest=$target/test-classes
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$dest"
  done
  if [[ -d ${dir}res && -n $(ls -A "${dir}res") ]]; then
    rm -rf "${res_out:?}/$name"
    cp -r "${dir}res" "$res_out/$name"
    # aapt of Debian knows neither <id name="x"/> in values nor the API 31 attribute android:lStar
    find "$res_out/$name" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res_args+=(-S "$res_out/$name")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)")
  fi
done

# the framework-res of Debian (API 29) has no foregroundServiceType "microphone" (API 30); Robolectric reads
# the manifest itself, so only aapt's copy drops the flag
sed 's/"microphone|/"/' "$base/src/main/AndroidManifest.xml" > "$target/android/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$target/android/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  --custom-package com.brariza.compose --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/android/resources.ap_"
touch "$stamp"
