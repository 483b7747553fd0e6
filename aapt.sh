#!/usr/bin/env bash
# Generates R.java and the resource package from src/main/res and the AARs' res, unpacks the AARs' classes.
set -euo pipefail
target=$1 framework=$2
cd "$(dirname "$0")"
res=(-S src/main/res) pkgs=()
mkdir -p "$target/classes" "$target/generated-sources/r"
for file in "$target"/aar/*.aar; do
  name=$(basename "$file" .aar) aar="$target/aar/$(basename "$file" .aar)"
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ "$name" = androidx.test.monitor ] && continue
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes" -x "META-INF/*" || [ $? = 11 ]
  if [ -d "$aar/res" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
pkgs+=(com.bright.common)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$framework" \
  -J "$target/generated-sources/r" ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
CONF
