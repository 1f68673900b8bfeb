#!/usr/bin/env bash
# Plain-Maven Android build step (run by exec-maven-plugin in generate-sources):
#  1. unpack the AARs that maven-dependency-plugin copied to target/aar/{main,test}
#  2. extract their classes.jar / libs/*.jar into target/classes (main) or target/test-classes (test-only)
#  3. aapt: R.java for the app package + every AAR package, and the binary resource APK for Robolectric
# Usage: android-build.sh <basedir> <build-dir> <app-package>
set -euo pipefail
BASEDIR=$1 BUILD=$2 APP_PKG=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$BUILD/generated-sources/r
APK=$BUILD/resources.ap_

command -v "$AAPT" >/dev/null || { echo "aapt not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES (apt-get install android-framework-res)" >&2; exit 1; }

extract() { # extract <zip> <dest-dir> [entries...]
  local zip=$1 dest=$2; shift 2
  mkdir -p "$dest"
  (cd "$dest" && jar xf "$zip" "$@")
}

rm -rf "$BUILD/aars"
for scope in main test; do
  classes=$BUILD/classes; [ $scope = test ] && classes=$BUILD/test-classes
  mkdir -p "$classes"
  for aar in "$BUILD"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$BUILD/aars/$scope/$(basename "$aar" .aar)
    rm -rf "$dir"; extract "$aar" "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && extract "$j" "$classes"
    done
  done
done
rm -rf "$BUILD/classes/META-INF" "$BUILD/test-classes/META-INF" # AAR metadata; not needed on a JVM

# aapt (v1) does not know aapt2's <id name="x"/> shorthand used by newer AARs: rewrite it.
find "$BUILD"/aars/main -path '*/res/values*' -name '*.xml' -print0 |
  xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

args=(-S "$BASEDIR/src/main/res")
assets=(-A "$BASEDIR/src/main/assets")
pkgs=()
for dir in "$BUILD"/aars/main/*/; do
  [ -d "$dir" ] || continue
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$APK"
echo "aapt: R.java for $APP_PKG:$extra -> $GEN ; resources -> $APK"
