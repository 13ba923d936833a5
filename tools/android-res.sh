#!/bin/bash
# Unpacks the support library AARs and links the app's resources with Debian's aapt.
# Called by Maven in generate-sources (see pom.xml); run from the project root.
set -e
T=$(realpath -m "${1:-target}")
rm -rf "$T/aar-x" "$T/extlibs" "$T/aar-classes" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/extlibs" "$T/aar-classes" "$T/generated-sources/r"
RES_ARGS=()
PACKAGES=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    cp "$dir/classes.jar" "$T/extlibs/$name.jar"
    (cd "$T/aar-classes" && unzip -q -o "../aar-x/$name/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ])
  fi
  case "$name" in androidx.test*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PACKAGES+=("$pkg")
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# Robolectric reads the linked resources through its test config (binary resources, the default mode)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.velvavo.lgusndapplroffln
CONF
