#!/usr/bin/env bash
# Puts the AARs' classes on Maven's class paths, runs aapt for the R classes and the resource
# table, and writes Robolectric's test config. Maven runs it in generate-sources, after
# maven-dependency-plugin has listed the AARs in target/aar-runtime.txt and target/aar-test.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
SPLASH=node_modules/react-native-splash-screen/android/src/main

rm -rf "$T/aars" "$T/aar-res" "$T/generated-sources/r" "$T/ids-res"
mkdir -p "$T/aars" "$T/aar-res" "$T/generated-sources/r" "$T/ids-res/values" "$T/classes" "$T/test-classes" "$T/assets"

# Our own packages get R classes; androidx.cardview never (its R.java is committed).
packages="com.lanvelin com.jalbetor org.devio.rn.splashscreen"
resdirs=()

unpack() { # $1 = aar, $2 = class output dir
  local aar=$1 out=$2 name dir pkg
  name=$(basename "$aar" .aar)
  dir=$T/aars/$name
  [ -d "$dir" ] && return 0
  mkdir -p "$dir"
  unzip -q -o "$aar" -x 'jni/*' 'prefab/*' 'assets/*' -d "$dir" 2>/dev/null
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out" 2>/dev/null
  done
  [ "$out" = "$T/classes" ] || return 0
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # A library whose classes read its own R (shipped by no AAR) needs aapt to make it.
  if [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && [ -f "$dir/classes.jar" ] &&
     { unzip -p "$dir/classes.jar" || true; } | grep -aq "${pkg//.//}/R\\$"; then
    packages="$packages $pkg"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    resdirs+=("$T/aar-res/$name")
  fi
}

IFS=: read -r -a runtime_aars <<<"$(cat "$T/aar-runtime.txt")"
IFS=: read -r -a test_aars <<<"$(cat "$T/aar-test.txt")"
for aar in "${runtime_aars[@]}"; do [ -n "$aar" ] && unpack "$aar" "$T/classes"; done
for aar in "${test_aars[@]}"; do [ -n "$aar" ] && unpack "$aar" "$T/test-classes"; done

# The splash library's res, less its self-alias of launch_screen (it would hide the app's layout).
cp -r "$SPLASH/res" "$T/aar-res/splash"
rm -f "$T/aar-res/splash/values/refs.xml"

# aapt 1 can't read some newer forms: rewrite them in the copies.
find "$T/aar-res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr[^>]*name="android:[^"]*")[^>]*format="[^"]*"#\1#g' \
  -e 's#(<attr[^>]*)format="[^"]*"([^>]*name="android:[^"]*")#\1\2#g'
# Every @+id used anywhere is declared up front (material refers to ids before declaring them).
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$T/aar-res" 2>/dev/null | sed 's#@+id/##' | sort -u |
    sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} >"$T/ids-res/values/ids.xml"

args=()
for d in src/main/res "$T/aar-res/splash" "${resdirs[@]}" "$T/ids-res"; do args+=(-S "$d"); done
extra=$(echo $packages | tr ' ' '\n' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${args[@]}" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat >"$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.seltaria.driver
EOF
