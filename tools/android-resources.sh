#!/usr/bin/env bash
# generate-sources step: explode target/aar/{main,test}/*.aar, classes -> target/{classes,test-classes},
# aapt: app res + all library res -> target/resources.ap_ + R.java (app and library packages).
# Args: project dir, build dir, app package, framework-res.apk
set -euo pipefail
BASE=$1 TARGET=$2 PKG=$3 FRAMEWORK=$4
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
EXPLODED=$TARGET/aar/exploded GEN=$TARGET/generated-sources/r APK=$TARGET/resources.ap_ STAMP=$TARGET/android-resources.stamp

state=$( { ls "$TARGET/aar/main" "$TARGET/aar/test"; md5sum "$0"; echo "$PKG $FRAMEWORK";
           find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$BASE/src/main/assets" \
             -type f -printf '%P %s %T@\n' 2>/dev/null | sort || true; } | md5sum)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$state" ] && [ -f "$APK" ] && [ -d "$TARGET/classes/androidx" ]; then
  echo "android resources up to date"; exit 0
fi
rm -rf "$EXPLODED" "$GEN" "$APK" "$STAMP"
mkdir -p "$EXPLODED" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

explode() { # $1 dir of .aar files, $2 classes dir; prints the exploded dirs
  local aar dir j
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$EXPLODED/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
    for j in "$dir"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$2"; done
    echo "$dir"
  done
}
MAIN_DIRS=$(explode "$TARGET/aar/main" "$TARGET/classes")
explode "$TARGET/aar/test" "$TARGET/test-classes" >/dev/null

RES_ARGS=() PACKAGES=()
for dir in $MAIN_DIRS; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ]; then
    # aapt2-era res -> aapt v1: <id name=x/>, format= on android: attrs in styleables, forward @id/ refs
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:([^"]+)"#<attr name="android:\1"#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
    RES_ARGS+=(-S "$dir/res"); PACKAGES+=("$pkg")
  elif [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -a "${pkg//.//}/R\\\$" >/dev/null; then
    PACKAGES+=("$pkg")   # no res/ but its classes use its own R
  fi
done
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" -I "$FRAMEWORK" \
  -J "$GEN" --custom-package "$PKG" --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" -F "$APK"
echo "$state" > "$STAMP"
echo "aapt: $APK, R.java for $PKG + ${#PACKAGES[@]} library packages"
