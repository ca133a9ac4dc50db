#!/usr/bin/env bash
# Prepares the Android parts of a Maven build without Gradle or the Android SDK.
#   $1 = project base directory. Expects target/aars/main/*.aar and target/aars/test/*.aar
#   (maven-dependency-plugin copy-dependencies with includeTypes=aar, scopes runtime and test).
# - unzips each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs) or
#   target/test-classes (test-only AARs), where kotlinc, javac and surefire see them;
# - runs Debian's aapt over src/main/res plus every AAR's res: R.java for the app and for each
#   AAR package (target/generated-sources/r) and the resource APK target/resources.ap_;
# - writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
base=$(cd "$1" && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
manifest="$base/src/main/AndroidManifest.xml"
x="$t/aar-x"
command -v aapt >/dev/null || { echo "aar-prep: aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$x" "$t/generated-sources/r"
mkdir -p "$x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
pkgs=()
res=()
n_main=0
n_test=0
shopt -s nullglob
for aar in "$t"/aars/test/*.aar; do
  name=$(basename "$aar")
  if [ -f "$t/aars/main/$name" ]; then dest="$t/classes"; n_main=$((n_main + 1)); else dest="$t/test-classes"; n_test=$((n_test + 1)); fi
  d="$x/${name%.aar}"
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class' 'META-INF/versions/*'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) lacks aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    # framework-res.apk is API 29: drop references to newer framework attributes
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E '/<attr name="android:(lStar)"[[:space:]]*\/>/d' {} +
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
appres=()
[ -d "$base/src/main/res" ] && appres=(-S "$base/src/main/res")
# framework-res.apk is API 29: it has no names for API 34's foreground service types, so the copy of
# the manifest that aapt reads leaves that attribute out (Robolectric reads the manifest itself)
sed -E 's#android:foregroundServiceType="[^"]*"##' "$manifest" > "$x/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$x/AndroidManifest.xml" "${appres[@]}" "${res[@]}" -I "$fw" \
  -J "$t/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$t/resources.ap_"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS
echo "aar-prep: $n_main main + $n_test test AARs; R for $pkg and ${#pkgs[@]} AAR packages"
