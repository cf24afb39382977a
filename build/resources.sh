#!/bin/bash
# Compiles src/main/res with the resources of the unpacked AARs into <build dir>/resources.ap_ and R classes.
# Usage: resources.sh FRAMEWORK_RES_APK [BUILD_DIR]   (OUT=dir writes R and the apk elsewhere, reusing BUILD_DIR's AARs)
set -e
cd "$(dirname "$0")/.."
build=$(realpath -m "${2:-target}")
out=$(realpath -m "${OUT:-$build}")
res=(-S src/main/res); pkgs=()
[ -n "$OUT" ] || for a in "$build"/aar/*.aar; do rm -rf "${a%.aar}"; unzip -q -o "$a" -d "${a%.aar}"; done
for d in "$build"/aar/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I "$1" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ai.fenrinia.myzenia
P
