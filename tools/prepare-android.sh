#!/bin/bash
# Unpacks AARs copied by maven-dependency-plugin, puts their classes.jar on the
# class path (target/classes for compile-scope AARs, target/test-classes for
# test-only AARs), and runs Debian's aapt over the app res + AAR res.
set -euo pipefail
BASE=${1:?basedir}; T=${2:?builddir}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-unpacked
# unzip exits 11 when nothing matched (e.g. an empty classes.jar): not an error
uz() { unzip -qo "$@" || [ $? -eq 11 ]; }
rm -rf "$X"; mkdir -p "$X/main" "$X/test" "$T/classes" "$T/test-classes"

for a in "$T"/aars/main/*.aar; do
  n=$(basename "$a" .aar); mkdir -p "$X/main/$n"; unzip -qo "$a" -d "$X/main/$n"
  uz "$X/main/$n/classes.jar" -d "$T/classes" -x 'META-INF/*'
  for j in "$X/main/$n"/libs/*.jar; do [ -f "$j" ] && uz "$j" -d "$T/classes" -x 'META-INF/*'; done
done
for a in "$T"/aars/test/*.aar; do
  n=$(basename "$a" .aar); [ -e "$T/aars/main/$n.aar" ] && continue
  mkdir -p "$X/test/$n"; unzip -qo "$a" -d "$X/test/$n"
  uz "$X/test/$n/classes.jar" -d "$T/test-classes" -x 'META-INF/*'
done

# aapt: app res first (highest priority), then every AAR res dir
S_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$X"/main/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${S_ARGS[@]}" \
  -I "$FRAMEWORK" --extra-packages "$EXTRA" \
  -J "$GEN" -F "$T/resources.ap_"
# aapt writes Manifest.java when the manifest declares <permission>; the app
# has a hand-written com.elsario.amaliadart.Manifest, so drop aapt's copy.
rm -f "$GEN"/com/elsario/amaliadart/Manifest.java

# Robolectric "build system API" config (binary resources)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.elsario.amaliadart
PROPS
