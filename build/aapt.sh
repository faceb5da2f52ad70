#!/usr/bin/env bash
# Unpacks the AndroidX AARs onto the class paths and compiles the manifest and every res/ folder
# with Debian's aapt into R (final ids) and the resource file that Robolectric reads. Robolectric
# gets its android-all jar from target/robolectric, without the few org.apache.http classes that
# would hide those of httpclient (which the app uses as a device's legacy Apache client).
set -euo pipefail
T="$1"; M2="$2"; ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar/x"
RES=(); PKGS=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar); x="$T/aar/x/$name"
  if [ ! -d "$x" ] || [ "$aar" -nt "$x" ]; then
    rm -rf "$x"; mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    dest="$T/test-classes"; [ -f "$T/aar/main/$name.aar" ] && dest="$T/classes"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'; done
    [ -d "$x/res" ] && find "$x/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
  if [ -f "$T/aar/main/$name.aar" ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    RES+=(-S "$x/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
ALL=android-all-15-robolectric-14663667-2.jar
if [ ! -f "$T/robolectric/$ALL" ]; then
  mkdir -p "$T/robolectric"
  cp "$M2/org/robolectric/android-all/15-robolectric-14663667-2/$ALL" "$T/robolectric/$ALL.tmp"
  zip -q -d "$T/robolectric/$ALL.tmp" 'org/apache/http/*'
  mv "$T/robolectric/$ALL.tmp" "$T/robolectric/$ALL"
fi
ASSETS=(); [ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES[@]}" \
  "${ASSETS[@]}" -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.valrebex
PROPS
