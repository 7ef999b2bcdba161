#!/usr/bin/env bash
# Generates R (the app's and every library package's) and the binary resources with Debian's aapt 1.
# Arguments: the app's src/main, the folder of unpacked AARs, the framework apk, the build folder.
set -euo pipefail
main=$1 libs=$2 framework=$3 target=$4
args=() packages=()
for dir in "$libs"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages+=("$package")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -I "$framework" \
  -S "$main/res" "${args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
