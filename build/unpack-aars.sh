#!/usr/bin/env bash
# Unzips each AAR copied to $1/aar into $1/unpacked/<name>, makes its resources readable by
# Debian's aapt 1, and unzips its classes into $1/classes (the module's own jar), where the first of two equal
# names stays: the compose shims of org.jetbrains.compose carry empty module files under androidx' names.
set -euo pipefail
target=$1
mkdir -p "$target/unpacked" "$target/classes"
shopt -s nullglob
for aar in "$target"/aar/*.aar; do
  dir="$target/unpacked/$(basename "$aar" .aar)"
  [ -d "$dir" ] && continue
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  # aapt 1 reads neither aapt2's <id name="x"/> nor the API 31 attribute android:lStar.
  for values in "$dir"/res/values*/*.xml; do
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\s*\/>/d' "$values"
  done
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    unzip -q -n "$jar" -x 'META-INF/MANIFEST.MF' -d "$target/classes"
  done
done
