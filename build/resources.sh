#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths, and runs Debian's aapt over
# the app's res/ and the AARs' res/: R classes for all of them, the binary resources, and Robolectric's
# test_config.properties that points at both.
set -e
out=${1:-target}
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/generated-sources/r" "$out/aar-test-classes"
mkdir -p "$out/aar" "$out/generated-sources/r" "$out/classes" "$out/aar-test-classes" "$out/test-classes/com/android/tools"
args=() packages=()
for aar in "$out"/aars/main/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$out/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$out"/aars/test/*.aar; do
  [ -f "$out/aars/main/$(basename "$aar")" ] && continue
  dir="$out/aar/test-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$out/aar-test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${args[@]}" ${extra:+--extra-packages "$extra"} \
  -J "$out/generated-sources/r" -F "$out/meet.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$out" && pwd)/meet.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=cn.allezo.meet
PROPS
