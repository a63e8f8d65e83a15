#!/usr/bin/env bash
# Android steps of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied into target/aar, makes R with Debian's
# aapt, writes BuildConfig, and tells Robolectric where the compiled resources are.
# Argument 1: "true" builds the coach (pro) app.
set -euo pipefail
cd "$(dirname "$0")/.."
PRO_APP="${1:-false}"
T=target
PKG=com.v1.v1golf2.library
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-x
res_args=()
packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*' || true
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*' || true; done
    if [ -d "$dir/res" ]; then
      # Debian's aapt reads neither <id name="x"/> nor the API 31 attribute android:lStar.
      for f in $(grep -rl --include=*.xml -e '<id ' -e 'android:lStar' "$dir/res" || true); do
        sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
               -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' \
               -e 's/"android:lStar"/"android_lStar"/g' -e 's/android:lStar=/android_lStar=/g' "$f"
      done
    fi
    touch "$dir"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" --custom-package $PKG --extra-packages "$extra" -I $FRAMEWORK \
  -J $T/generated-sources/r -F $T/resources.ap_

bash tools/native-build.sh

DEBUG=false
# The coach app asks the legacy services: the JSON API's pro-app check carries no lock flag, so
# only the legacy check can lock an unlicensed coach out.
JSON_API=true
[ "$PRO_APP" = "true" ] && JSON_API=false
cat > $T/generated-sources/r/com/v1/v1golf2/library/BuildConfig.java <<EOF
package $PKG;

public final class BuildConfig {
  public static final boolean DEBUG = $DEBUG;
  public static final String APPLICATION_ID = "com.v1.v1golf2";
  public static final boolean PRO_APP = $PRO_APP;
  // Not final: a coach app test switches it as the coach build sets it.
  public static boolean useJsonApi = $JSON_API;
  public static final boolean useScopedStorage = true;
}
EOF

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=$PKG
EOF
