#!/usr/bin/env bash
# Compile app + AAR resources with Debian's aapt (v1) into a resource apk, R.java per package,
# and com/android/tools/test_config.properties for Robolectric binary resources mode.
set -euo pipefail
T="$1"                                  # ${project.build.directory}
JAR="${2:-jar}"                         # ${java.home}/bin/jar
# explode AARs: target/aar/<name>/..., classes.jar + libs/*.jar into target/classes or target/test-classes
explode() {  # $1 = dir of .aar files, $2 = class output dir
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aar/$(basename "$f" .aar)"
    if [ -d "$d" ]; then continue; fi      # test graph repeats the main graph
    mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$f")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && "$JAR" xf "$j"); fi
    done
  done
}
rm -rf "$T/aar"
explode "$T/aar-files/main" "$T/classes"
AAR_MAIN_LIST=$(ls "$T/aar")
explode "$T/aar-files/test" "$T/test-classes"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
AAR="$T/aar"; WORK="$T/aapt"; GEN="$T/generated-sources/aapt"; CFG="$T/generated-test-resources/aapt/com/android/tools"
rm -rf "$WORK" "$GEN"; mkdir -p "$WORK/res" "$GEN" "$CFG"
S=(-S "$BASE/src/main/res"); PKGS=()
for n in $AAR_MAIN_LIST; do
  d="$AAR/$n"
  if [ -s "$d/R.txt" ]; then   # library has resources -> its classes read <pkg>.R at run time
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$WORK/res/$n"
    S+=(-S "$WORK/res/$n")
  fi
done
# Workaround: android:lStar (API 31) is unknown to framework-res API 29; drop it from the styleable.
grep -rl 'name="android:lStar"' "$WORK/res" | xargs -r sed -i '/<attr name="android:lStar"\/>/d' || true
# aapt v1 does not know the <id name="x"/> shorthand used by newer AARs.
grep -rlE '<id name="[^"]+"\s*/>' "$WORK/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true
PKGS+=(io.dcloud.uni_modules.xwq_mlkit_scan_code uni.plugin.upgrateapp)   # the scan plug-in and the upgrade screen read their own R
EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  "${S[@]}" --extra-packages "$EXTRA" \
  -J "$GEN" -F "$WORK/resources.ap_"
set +x
# lStar workaround part 2: androidx.core code reads R.styleable.ColorStateListItem_android_lStar;
# alias it to the app-namespace lStar index so hasValue() just sees "unset".
for f in $(grep -rl 'ColorStateListItem_lStar' "$GEN"); do
  grep -q 'ColorStateListItem_android_lStar' "$f" && continue
  sed -i -E 's/^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/' "$f"
done
# hand-written R for the app package wins over the generated one
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
if [ -f "$BASE/src/main/java/${APP_PKG//.//}/R.java" ]; then
  mv "$GEN/${APP_PKG//.//}/R.java" "$WORK/generated-app-R.java.txt"
fi
cat > "$CFG/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$WORK/resources.ap_
android_custom_package=$APP_PKG
P
