#!/usr/bin/env bash
# Android step of the Maven build (run by maven-antrun-plugin in generate-sources): AAR classes, aapt, Robolectric config.
#
# Input : target/aar-files/{main,test}/*.aar   (copied there by maven-dependency-plugin:copy-dependencies)
#         src/main/AndroidManifest.xml, src/main/res, optional src/test/AndroidManifest.xml
# Output: target/aar/{main,test}/<artifactId>-<version>/   each AAR unpacked
#         target/classes, target/test-classes             + classes of main / test-only AARs (classes.jar, libs/*.jar)
#         target/generated-sources/aapt/**/R.java     R classes of every library package (not the app's:
#                                                     the app's R.java is committed in src/main/java)
#         target/android/AndroidManifest.xml          app manifest + <application> children of test manifests
#         target/android/resources.ap_                resource APK (resources.arsc + binary manifest)
#         target/test-classes/com/android/tools/test_config.properties   tells Robolectric where those are
set -euo pipefail

BASEDIR=${1:?basedir}
TARGET=${2:?build directory}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

# ---- unpack AARs; their classes go where Maven already looks: the main / test output directories -----
rm -rf "$TARGET/aar"
for scope in main test; do
  case $scope in main) classes=$TARGET/classes ;; test) classes=$TARGET/test-classes ;; esac
  mkdir -p "$TARGET/aar/$scope" "$classes"
  for aar in "$TARGET/aar-files/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    dir=$TARGET/aar/$scope/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
  done
done

OUT=$TARGET/android
GEN=$TARGET/generated-sources/aapt
rm -rf "$OUT" "$GEN"
mkdir -p "$OUT/assets" "$OUT/lib-res" "$GEN" "$TARGET/test-classes/com/android/tools"

# ---- merged manifest: app manifest + <application> children of test manifests ----------------------
# (src/test/AndroidManifest.xml and the AARs in target/aar/test, e.g. ui-test-manifest's ComponentActivity)
extra_app_children() {
  # print the lines between the <application ...> start tag (which may span lines) and </application>
  awk '/<application([[:space:]]|>|$)/ { instart = 1 }
       instart { if ($0 ~ />/) { instart = 0; inapp = ($0 !~ /\/>[[:space:]]*$/) } ; next }
       /<\/application>/ { inapp = 0 }
       inapp' "$1"
}
{
  for m in "$BASEDIR/src/test/AndroidManifest.xml" "$TARGET"/aar/test/*/AndroidManifest.xml; do
    [ -f "$m" ] && extra_app_children "$m"
  done
} > "$OUT/test-application-children.xml"
awk -v extra="$OUT/test-application-children.xml" '
  /<\/application>/ { while ((getline l < extra) > 0) print l }
  { print }' "$BASEDIR/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"

# ---- library resources -------------------------------------------------------------------------------
# Copy each AAR's res/ (priority: main libraries, then test libraries) and adapt it to aapt 1:
#  - drop references to framework attributes newer than Debian's framework-res.apk (API 29)
#  - aapt 1 rejects <id name="x"/> in values files: rewrite it as <item type="id" name="x"/>
UNKNOWN_ATTRS='lStar'
res_args=()
packages=()
for lib in "$TARGET"/aar/main/* "$TARGET"/aar/test/*; do
  [ -d "$lib" ] || continue
  name=$(basename "$lib")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
    cp -r "$lib/res" "$OUT/lib-res/$name"
    { grep -rlE "android:($UNKNOWN_ATTRS)\b" "$OUT/lib-res/$name" || true; } | while read -r f; do
      sed -i -E "/<attr name=\"android:($UNKNOWN_ATTRS)\"\/>/d; s/ android:($UNKNOWN_ATTRS)=\"[^\"]*\"//g" "$f"
    done
    { grep -rlE '<id name=' "$OUT/lib-res/$name" || true; } | while read -r f; do
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
    done
    res_args+=(-S "$OUT/lib-res/$name")
  fi
  # a library needs an R class when its R.txt lists any symbol
  if [ -n "$pkg" ] && [ -s "$lib/R.txt" ]; then packages+=("$pkg"); fi
done
extra_packages=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

app_res=()
[ -d "$BASEDIR/src/main/res" ] && app_res=(-S "$BASEDIR/src/main/res")
# Robolectric reads the app's assets from the resource APK
[ -d "$BASEDIR/src/main/assets" ] && app_res+=(-A "$BASEDIR/src/main/assets")

"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M "$OUT/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${app_res[@]}" "${res_args[@]}" \
  --extra-packages "$extra_packages" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"

# The app's own R class is committed (src/main/java/com/garnovio/app/R.java, ids pinned by res/values/public.xml).
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$OUT/AndroidManifest.xml" | head -1)
app_r="$GEN/${app_pkg//.//}/R.java"
if [ -f "$BASEDIR/src/main/java/${app_pkg//.//}/R.java" ]; then rm -f "$app_r"; fi

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_resources=$BASEDIR/src/main/res
android_merged_assets=$BASEDIR/src/main/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$app_pkg
EOF
echo "prepare-android: $(printf '%s\n' "${packages[@]}" | sort -u | wc -l) library R packages, resource apk $OUT/resources.ap_"
