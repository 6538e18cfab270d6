#!/usr/bin/env bash
# Android glue for the Maven build, run in generate-sources after the dependency plugin copied
# the AARs to target/aars/main (runtime) and target/aars/test (test scope):
#  1. unzips each AAR and its classes.jar into target/classes or target/test-classes;
#  2. runs Debian's aapt (v1) on src/main/res and every main AAR's res/: R.java for this package
#     and each AAR package, and target/resources.ap_, which Robolectric loads;
#  3. writes Robolectric's com/android/tools/test_config.properties.
# Usage: android-res.sh <project.basedir> <project.build.directory>
set -euo pipefail
BASEDIR=$1
TARGET=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
GEN=$TARGET/generated-sources/r
CFG=$TARGET/test-classes/com/android/tools
APK=$TARGET/resources.ap_

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

unpack_aars() { # $1 = folder of *.aar, $2 = classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    rm -rf "${aar%.aar}"
    unzip -qqo "$aar" -d "${aar%.aar}"
    [ -f "${aar%.aar}/classes.jar" ] && unzip -qqo "${aar%.aar}/classes.jar" -x 'META-INF/*' -d "$2" 2>/dev/null || true
  done
}
unpack_aars "$TARGET/aars/main" "$TARGET/classes"
unpack_aars "$TARGET/aars/test" "$TARGET/test-classes"

RES_ARGS=(-S "$BASEDIR/src/main/res")
PKGS=()
for d in "$TARGET"/aars/main/*/; do
  PKGS+=("$(manifest_package "$d/AndroidManifest.xml")")
  if [ -d "$d/res" ]; then
    # aapt v1 knows <item type="id" name=".."/>, not aapt2's short <id name=".."/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
done

rm -rf "$GEN"; mkdir -p "$GEN" "$CFG"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK" "${RES_ARGS[@]}" \
  -J "$GEN" --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)" -F "$APK"

echo "android_resource_apk=$APK" > "$CFG/test_config.properties"
