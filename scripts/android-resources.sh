#!/usr/bin/env bash
# pom (antrun, generate-sources): AARs in <build dir>/aar/<scope>/ -> classes, aapt R + resource APK, Robolectric config
set -euo pipefail
APP_ID="${1:?usage: android-resources.sh <applicationId> [java.home] [build dir]}"
JAVAC="${2:+$2/bin/}javac"
BASE="$(cd "$(dirname "$0")/.." && pwd)"; T="${3:-$BASE/target}"
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
for t in aapt unzip; do command -v $t >/dev/null || { echo "no $t: apt-get install aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FRAMEWORK" ] || { echo "no $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$T/aar-unpacked" "$T/android" "$T/generated-sources/aapt"
mkdir -p "$T/aar-unpacked" "$T/android" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S "$BASE/src/main/res"); pkgs=()
for dir in "$T"/aar/*/; do
  scope="$(basename "$dir")"; dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for aar in "$dir"*.aar; do
    [ -e "$aar" ] || continue
    u="$T/aar-unpacked/$(basename "$aar" .aar)"; unzip -q -o "$aar" -d "$u"
    for j in "$u"/classes.jar "$u"/libs/*.jar; do  # META-INF kept: kotlinc needs *.kotlin_module
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
    [ "$scope" = test ] && continue
    if [ -d "$u/res" ]; then  # aapt 1 lacks AAPT2's <id name="x"/> shorthand
      find "$u/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$u/res")
    fi
    if [ -s "$u/R.txt" ]; then pkgs+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$u/AndroidManifest.xml" | head -1)"); fi
  done
done
cp "$BASE/src/main/AndroidManifest.xml" "$T/android/AndroidManifest.xml"
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/android/AndroidManifest.xml" \
  "${res[@]}" "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/aapt" \
  -F "$T/android/resources.apk" ${extra:+--extra-packages "$extra"} 2>&1 \
  | { grep -v -E 'entry count inconsistent|beyond type entryCount' || true; }
"$JAVAC" -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/aapt" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/android/AndroidManifest.xml
android_resource_apk=$T/android/resources.apk
android_custom_package=$APP_ID
PROPS
echo "android-resources: ${#pkgs[@]} AAR R packages, $(find "$T/generated-sources/aapt" -name R.java | wc -l) R classes"
